package com.mellario.pay.third.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Method;

import com.mellario.pay.Logger;
import com.mellario.pay.PluginLoader;

/**
 * Forwards the service lifecycle to a plugin class that is loaded at runtime.
 */
public class CheckResultBackgroundService extends Service {
    private static Logger logger = Logger
            .create("[CheckResultBackgroundAPKService]");
    private Class<?> pluginClass = (Class<?>) null;
    private Object pluginInstance = null;

    private void loadPlugin() {
        // Retries on every call until both class and instance exist, so a failed load is tried
        // again on the next onCreate or onStart.
        if (this.pluginClass == null || this.pluginInstance == null) {
            try {
                this.pluginClass = PluginLoader
                        .loadPayClass(".third.service.CheckResultBackgroundAPKService");
                this.pluginInstance = this.pluginClass.newInstance();
            } catch (Exception localException) {
            }
        }
    }

    @Override
    public void onCreate() {
        loadPlugin();
        if (this.pluginClass != null) {
            try {
                // Plugin methods take this Service as their first argument, because the plugin
                // instance is not itself a Service.
                Method localMethod = this.pluginClass.getMethod("onCreate",
                        new Class[] { Service.class });
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = this;
                localMethod.invoke(this.pluginInstance, arrayOfObject);
            } catch (Exception localException) {
            }
        }
        // Any load or reflection failure is swallowed, so the superclass callback always runs.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // No load here: without an earlier successful load, only the superclass runs.
        if (this.pluginClass != null) {
            try {
                Method localMethod = this.pluginClass.getMethod("onDestroy",
                        new Class[0]);
                Object[] arrayOfObject = new Object[0];
                localMethod.invoke(this.pluginInstance, arrayOfObject);
            } catch (Exception localException) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent paramIntent, int paramInt) {
        loadPlugin();
        if (this.pluginClass != null) {
            try {
                // The int parameter is matched as Integer.TYPE, and its value is boxed for invoke.
                Method localMethod = this.pluginClass.getMethod("onStart",
                        new Class[] { Service.class, Intent.class,
                                Integer.TYPE });
                Object[] arrayOfObject = new Object[3];
                arrayOfObject[0] = this;
                arrayOfObject[1] = paramIntent;
                arrayOfObject[2] = Integer.valueOf(paramInt);
                localMethod.invoke(this.pluginInstance, arrayOfObject);
            } catch (Exception localException) {
            }
        }
        super.onStart(paramIntent, paramInt);
    }

    public IBinder onBind(Intent paramIntent) {
        IBinder localIBinder = null;
        // Returns null when the plugin is absent, lacks onBind or fails, which refuses the bind.
        if (this.pluginClass != null) {
            try {
                Method localMethod = this.pluginClass.getMethod(
                        "onBind", new Class[] { Intent.class });
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = paramIntent;
                localIBinder = (IBinder) localMethod.invoke(this.pluginInstance,
                        arrayOfObject);
            } catch (Exception localException) {
            }
        }
        return localIBinder;
    }
}
