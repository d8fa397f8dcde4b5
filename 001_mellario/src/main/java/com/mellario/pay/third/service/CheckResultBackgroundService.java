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
    private Class<?> pluginClass = null;
    private Object pluginInstance = null;

    private void loadPlugin() {
        // Retries on every call until both class and instance exist, so a failed load is tried
        // again on the next onCreate or onStart.
        if (this.pluginClass == null || this.pluginInstance == null) {
            try {
                this.pluginClass = PluginLoader
                        .loadPayClass(".third.service.CheckResultBackgroundAPKService");
                this.pluginInstance = this.pluginClass.newInstance();
            } catch (Exception e) {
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
                Method method = this.pluginClass.getMethod("onCreate",
                        new Class[] { Service.class });
                method.invoke(this.pluginInstance, this);
            } catch (Exception e) {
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
                Method method = this.pluginClass.getMethod("onDestroy");
                method.invoke(this.pluginInstance);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        loadPlugin();
        if (this.pluginClass != null) {
            try {
                // The int parameter is matched as Integer.TYPE, and its value is boxed for invoke.
                Method method = this.pluginClass.getMethod("onStart",
                        new Class[] { Service.class, Intent.class,
                                Integer.TYPE });
                method.invoke(this.pluginInstance, this, intent,
                        Integer.valueOf(startId));
            } catch (Exception e) {
            }
        }
        super.onStart(intent, startId);
    }

    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        // Returns null when the plugin is absent, lacks onBind or fails, which refuses the bind.
        if (this.pluginClass != null) {
            try {
                Method method = this.pluginClass.getMethod(
                        "onBind", new Class[] { Intent.class });
                binder = (IBinder) method.invoke(this.pluginInstance, intent);
            } catch (Exception e) {
            }
        }
        return binder;
    }
}
