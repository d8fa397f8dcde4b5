/*
 * Builds the environment each test needs before the SDK runs. The constructor must come first: it
 * fakes disk stats, starts an UpdateServer serving the plugin apk, routes all HTTP through it as a
 * proxy, and resets the SkyPayServer singleton. pay() then inits the SDK with the recording
 * handler, signs an order and opens the SkyPayActivity that the SDK requested. field and waitFor
 * are static reflection and polling helpers.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mellario.pay.PayUtil;
import com.mellario.pay.sdk.SkyPayActivity;
import com.mellario.pay.sdk.SkyPayServer;
import com.mellario.pay.sdk.SkyPaySignerInfo;
import com.mellario.stubs.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** What the game sets up around the SDK: free space, the update server as proxy, its handler. */
public class TestGame {

    /**
     * Holds each merchant message as "what:obj" in arrival order. Tests read it while handler
     * callbacks append to it.
     */
    public final List<String> merchant = Collections.synchronizedList(new ArrayList<String>());

    public final Handler handler = recorder(merchant);

    public final UpdateServer server;

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public TestGame() throws IOException {
        // Robolectric reports StatFs for the data directory from this registration; the counts are
        // total, free and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // The path is resolved against the working directory, and the server takes the version
        // from the "_v1" in the file name.
        server = new UpdateServer(new File("target/assets/com.mellario.pay_v1.apk"));
        // The proxy properties are JVM-wide, so each new TestGame redirects traffic to its own
        // server's port.
        useProxy(server.getPort());
        PayUtil.enabled = false;
        // Dropping the singleton makes the next getInstance build a fresh server with no handler,
        // as ServerInitTest checks.
        SkyPayServer.getInstance().uninit();
    }

    /** A handler on the main looper that notes each message as "what:obj". */
    public static Handler recorder(List<String> into) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                into.add(msg.what + ":" + msg.obj);
            }
        };
    }

    public static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // An empty list removes the default exemptions for local hosts, so every HTTP request goes
        // through the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    public static String order() {
        SkyPaySignerInfo info = new SkyPaySignerInfo();
        info.setMerchantPasswd("secret");
        info.setMerchantId("10001");
        info.setAppId("7001");
        info.setNotifyAddress("http://game.example/notify");
        info.setAppName("Game");
        info.setPrice("600");
        info.setOrderId("order-1");
        // The orientation pair is appended after signing, so it lies outside the signed query.
        return SkyPayServer.getInstance().getSignOrderString(info) + "&orientation=0";
    }

    /** Inits the SDK, starts a payment and opens the pay screen that it asked for. */
    public ActivityController<SkyPayActivity> pay() {
        SkyPayServer.getInstance().init(handler);
        SkyPayServer.getInstance().startActivityAndPay(activity, order());
        // The intent the SDK started from the plain activity is captured by Robolectric and reused
        // to build the pay screen; setup runs it through create, start and resume.
        return Robolectric.buildActivity(SkyPayActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field inherited from a superclass
        // throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so a true condition returns at once.
        // Otherwise the loop gives up after about ten seconds without throwing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
