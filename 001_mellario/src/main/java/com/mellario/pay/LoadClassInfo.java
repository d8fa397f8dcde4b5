/*
 * Holds one package's plugin state for PluginManager.runPlugin: the class loader made for it, the
 * class name it was set up for, and the loaded class and instance, so a later call can reuse them
 * instead of loading again.
 */
package com.mellario.pay;

import dalvik.system.DexClassLoader;

class LoadClassInfo {

	private DexClassLoader loader = null;
	private Class<?> pluginClass = null;
	private Object pluginObject = null;
	/**
	 * Names the class that pluginClass and pluginObject were meant for; runPlugin reuses those two
	 * only when this matches the requested class.
	 */
	private String className = null;

	public LoadClassInfo() {
		loader = null;
		pluginClass = null;
		pluginObject = null;
		className = null;
	}

	public DexClassLoader getLoader() {
		return loader;
	}
	public void setLoader(DexClassLoader loader) {
		this.loader = loader;
	}
	public Class<?> getPluginClass() {
		return pluginClass;
	}
	public void setPluginClass(Class<?> pluginClass) {
		this.pluginClass = pluginClass;
	}
	public Object getPluginObject() {
		return pluginObject;
	}
	public void setPluginObject(Object pluginObject) {
		this.pluginObject = pluginObject;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String loadClassName) {
		this.className = loadClassName;
	}
	@Override
	public String toString() {
		return "LoadClassInfo [skyPayLoadApkDcl=" + loader
				+ ", skyPayLoadApkClass=" + pluginClass
				+ ", skyPayLoadApkObj=" + pluginObject
				+ ", loadClassName=" + className + "]";
	}

}
