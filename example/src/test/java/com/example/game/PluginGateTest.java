/*
 * Tests the gate in front of the plugin. With PayUtil.enabled off, plugin calls on SkyPayServer
 * return fallback values, checkLocalApkVersion refuses and deletes the local APK, and
 * getLocalApkPath finds nothing. With the gate on, the installer keeps the highest-versioned APK
 * in the app's own files over one in shared storage. A last test checks that
 * CheckResultBackgroundService forwards its lifecycle to the loaded plugin's service.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mellario.pay.ApkSignatureChecker;
import com.mellario.pay.PayUtil;
import com.mellario.pay.PluginCheckException;
import com.mellario.pay.PluginInstaller;
import com.mellario.pay.PluginLoader;
import com.mellario.pay.sdk.SkyPayServer;
import com.mellario.pay.third.service.CheckResultBackgroundService;
import com.mellario.pay.v1.third.service.CheckResultBackgroundAPKService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginGateTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // enabled is static and one test turns it on, so it is reset before each test, before the
        // package is resolved.
        PayUtil.enabled = false;
        PluginLoader.resolvePayPackage(context);
    }

    @Test
    public void pluginCallsStayShutWhenTheGateRefuses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkyPayServer server = SkyPayServer.getInstance();
        // cancelPay and startUp must simply return; prefetchPriceInit gives -1, prefetchPriceGet
        // gives null, and the version falls back to 3001.
        server.cancelPay(activity, "sn");
        server.startUp(activity, "460001234567890");
        assertEquals(-1, server.prefetchPriceInit(activity, TestGame.order()));
        assertNull(server.prefetchPriceGet(activity));
        assertEquals("3001", server.getThirdPayVersion(activity));
    }

    @Test
    public void gateRefusesAndDeletesAnApkItCannotVerify() {
        // The check fails with code 10 and the APK is gone afterwards, so a refused file is
        // deleted; getValidLocalApk then finds nothing.
        PluginCheckException e = assertThrows(PluginCheckException.class, () -> ApkSignatureChecker.checkLocalApkVersion(context));
        assertEquals(10, e.getErrorCode());
        assertFalse(new File(context.getFilesDir(), "com.mellario.pay_v1.apk").exists());
        assertNull(ApkSignatureChecker.getValidLocalApk(context));
    }

    @Test
    public void installerPicksTheNewestOwnCopyAndPassesOverUnsignedSharedOnes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloaded = new File(PayUtil.getExternalStoragePath() + "Android/data/com.mellario.pay.app/plugins/");
        File own = context.getFilesDir();
        // Checked while the gate is still off, so no path is returned.
        assertNull(PluginInstaller.getLocalApkPath(context));
        PayUtil.enabled = true;

        // With v1 and v2 both present, v2 is chosen and v1 is deleted.
        touch(own, "com.mellario.pay_v1.apk");
        touch(own, "com.mellario.pay_v2.apk");
        assertEquals(own + "/com.mellario.pay_v2.apk", PluginInstaller.getLocalApkPath(context));
        assertFalse(new File(own, "com.mellario.pay_v1.apk").exists());

        // A newer v3 in shared storage does not replace the app's own v2, either for
        // getLocalApkPath or for getApkPath(context, true).
        touch(downloaded, "com.mellario.pay_v3.apk");
        assertEquals(own + "/com.mellario.pay_v2.apk", PluginInstaller.getLocalApkPath(context));
        assertEquals(own + "/com.mellario.pay_v2.apk", PluginInstaller.getApkPath(context, true));
    }

    /**
     * Creates any missing directories and an empty file; only the name matters for choosing a
     * path.
     */
    private static void touch(File dir, String name) throws Exception {
        dir.mkdirs();
        new File(dir, name).createNewFile();
    }

    @Test
    public void serviceForwardsItsLifecycleToThePlugin() {
        // The plugin is loaded first so the service has something to forward to, and the log is
        // cleared so that loading leaves no entries.
        PluginLoader.loadPayPlugin(context, new File(context.getFilesDir(), "com.mellario.pay_v1.apk").getPath(), true);
        CheckResultBackgroundAPKService.calls.clear();
        ServiceController<CheckResultBackgroundService> service =
                Robolectric.buildService(CheckResultBackgroundService.class).create().startCommand(0, 1);
        assertNotNull(service.get().onBind(new Intent()));
        service.destroy();
        // onStart receives the start id 1 that was passed to startCommand.
        assertEquals("[onCreate, onStart 1, onBind, onDestroy]", CheckResultBackgroundAPKService.calls.toString());
    }
}
