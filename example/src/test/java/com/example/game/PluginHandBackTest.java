/*
 * Robolectric tests that drive SkyPayActivity through its private handlers and accessors, then
 * check what reached the game's recording handler or the activity's state. Each test gets a fresh
 * TestGame and pay screen, and waits until a plugin instance exists. Messages are either
 * dispatched synchronously or sent and then delivered by idling the main looper, so assertions
 * read game.merchant only after the handlers have run. tearDown stops the local update server that
 * the constructor started.
 */
package com.example.game;

import static com.example.game.TestGame.field;
import static com.example.game.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mellario.pay.PluginInstaller;
import com.mellario.pay.sdk.SkyPayActivity;
import com.mellario.pay.v1.check.SkyPayCheck;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginHandBackTest {

    TestGame game;
    SkyPayActivity pay;

    @Before
    public void setUp() throws Exception {
        game = new TestGame();
        pay = game.pay().get();
        // waitFor idles the main looper between polls and gives up after 500 polls of 20 ms
        // without failing, so a plugin that never loads only shows up later as a failed assertion.
        waitFor(() -> SkyPayActivity.getPluginInstance(pay) != null);
    }

    @After
    public void tearDown() {
        // Each TestGame starts its own server on a fresh port, so each one must be stopped here.
        game.server.stop();
    }

    @Test
    public void errorHandlerReloadsThePlugin() throws Exception {
        Object before = SkyPayActivity.getPluginInstance(pay);
        // errorHandler is private, so it is read by reflection; message what 0 with obj "extra" is
        // the input under test.
        Handler error = (Handler) field(pay, "errorHandler");
        error.sendMessage(error.obtainMessage(0, "extra"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(SkyPayActivity.getPluginInstance(pay));
        // A different, non-null object proves that a new plugin instance replaced the old one, not
        // that the old one survived.
        assertNotSame(before, SkyPayActivity.getPluginInstance(pay));
    }

    @Test
    public void refusedAppUiRetryIsHandedToThePlugin() throws Exception {
        Handler initPay = (Handler) field(pay, "initPayHandler");
        // The recorded string has the form that the plugin's loadApkResultCallBack builds, with
        // 510 as its result code, which is why arg1 shows up as pay_status.
        initPay.sendMessage(initPay.obtainMessage(500, 510, 1,
                new String[] { "com.mellario.appui", ".sdk.SkyPayPluginServer", "startAppUI", "t" }));
        // The handoff is not finished after one idle, so this polls until the merchant list is
        // non-empty.
        waitFor(() -> !game.merchant.isEmpty());
        assertEquals("[1000:msg_code=100&pay_status=510]", game.merchant.toString());
    }

    @Test
    public void checkRequestSetsStateAndForceReloadsTheCheckPlugin() throws Exception {
        // SkyPayCheck.check posts arg2 102 while this static flag is set and 101 otherwise.
        SkyPayCheck.setPaid(true);
        Handler initPay = (Handler) field(pay, "initPayHandler");
        String apk = PluginInstaller.getLocalApkPath(pay);
        String[] params = { apk, SkyPayCheck.class.getName(), "check", "t" };
        // dispatchMessage runs the handler on this thread at once, so the loaded-plugins map can
        // be inspected straight after.
        initPay.dispatchMessage(initPay.obtainMessage(500, 511, 0, params));
        Object first = checkPlugin(apk);
        initPay.dispatchMessage(initPay.obtainMessage(500, 511, 0, params));
        // With arg2 0, a repeated request reuses the object already loaded for that apk path.
        assertSame(first, checkPlugin(apk));
        // Only arg2 differs from the previous call, so the reload and state 1 asserted below
        // follow from the nonzero arg2.
        initPay.dispatchMessage(initPay.obtainMessage(500, 511, 5, params));
        assertEquals(1, SkyPayActivity.getState(pay));
        assertNotSame(first, checkPlugin(apk));

        // Clearing the static flag keeps later tests unpaid. The expected 102 shows that the check
        // answered while the flag was still set.
        SkyPayCheck.setPaid(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SkyPayActivity.getState(pay));
        assertEquals("1000:msg_code=100&pay_status=102", game.merchant.get(0));
    }

    /**
     * Reads the private loadedPlugins map, keyed by apk path, and calls getPluginObject
     * reflectively. If no entry exists, the next line throws a NullPointerException.
     */
    private Object checkPlugin(String apk) throws Exception {
        Object info = ((Map<?, ?>) field(SkyPayActivity.getPluginManager(pay), "loadedPlugins")).get(apk);
        Method getter = info.getClass().getMethod("getPluginObject");
        getter.setAccessible(true);
        return getter.invoke(info);
    }

    @Test
    public void buttonsInAppUiStateGoToThePlugin() {
        // The buttons' effect depends on the state set just before each click: state 1 gives
        // pay_status 210 on confirm, and state 3 gives 211 on cancel.
        SkyPayActivity.setState(pay, 1);
        SkyPayActivity.getConfirmButton(pay).performClick();
        SkyPayActivity.setState(pay, 3);
        SkyPayActivity.getCancelButton(pay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1000:msg_code=100&pay_status=210, 1000:msg_code=100&pay_status=211]",
                game.merchant.toString());
        assertEquals(0, SkyPayActivity.getState(pay));
    }

    @Test
    public void statusDialogShowsOnlyTheButtonsItNames() {
        // A null label hides its button, and a non-null label becomes that button's text.
        SkyPayActivity.showDialogFor(pay, "hint", null, "back");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hint", SkyPayActivity.getHintTextView(pay).getText().toString());
        assertEquals(View.GONE, SkyPayActivity.getConfirmButton(pay).getVisibility());
        assertEquals("back", SkyPayActivity.getCancelButton(pay).getText().toString());

        SkyPayActivity.showDialogFor(pay, "hint", "ok", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, SkyPayActivity.getConfirmButton(pay).getVisibility());
        assertEquals(View.GONE, SkyPayActivity.getCancelButton(pay).getVisibility());
    }
}
