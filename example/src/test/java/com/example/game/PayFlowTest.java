/*
 * End-to-end Robolectric tests of the pay-screen flow through SkyPayServer and SkyPayActivity,
 * each with a new TestGame whose local server is stopped afterwards. They cover the order of
 * startActivityAndPay's return codes, the plugin download and the merchant's result, a failed
 * download, no network with settings and a retry, the exit broadcast, and the encrypted report
 * sent when the plugin check refuses. Asynchronous steps are awaited with waitFor, and results
 * reach the merchant handler as strings collected in game.merchant.
 */
package com.example.game;

import static com.example.game.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.mellario.pay.PayUtil;
import com.mellario.pay.app.PayApplication;
import com.mellario.pay.sdk.SkyPayActivity;
import com.mellario.pay.sdk.SkyPayServer;
import com.mellario.payment.android.util.DataProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    TestGame game;

    @Before
    public void setUp() throws Exception {
        game = new TestGame();
    }

    @After
    public void tearDown() {
        game.server.stop();
    }

    @Test
    public void startActivityAndPayRefusesUntilReady() {
        SkyPayServer server = SkyPayServer.getInstance();
        // The checks come in precedence order: not initialized fails with a toast, no
        // init(handler) gives UNINIT, a null order fails, a valid order succeeds and marks the
        // status paying, and a second call while paying is refused.
        PayApplication.initialized = false;
        assertEquals(SkyPayServer.PAY_RETURN_FAILED, server.startActivityAndPay(game.activity, "o"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        PayApplication.initialized = true;
        assertEquals(SkyPayServer.PAY_RETURN_UNINIT_ERROR, server.startActivityAndPay(game.activity, "o"));
        server.init(game.handler);
        assertEquals(SkyPayServer.PAY_RETURN_FAILED, server.startActivityAndPay(game.activity, null));
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.startActivityAndPay(game.activity, "o"));
        assertEquals(SkyPayServer.PAY_STATUS_IS_PAYING, server.getmPayStatus());
        // A successful call launches SkyPayActivity from the game activity.
        assertEquals(SkyPayActivity.class.getName(),
                shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SkyPayServer.PAY_RETURN_PAYING_ERROR, server.startActivityAndPay(game.activity, "o"));
    }

    @Test
    public void payScreenDownloadsThePluginAndPassesItsResultToTheMerchant() throws Exception {
        // The layout's left padding must equal one ninth of the display width under integer
        // division.
        RuntimeEnvironment.setQualifiers("xhdpi");
        SkyPayActivity pay = game.pay().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pay.getRequestedOrientation());
        assertEquals(pay.getWindowManager().getDefaultDisplay().getWidth() / 9,
                pay.findViewById(PayUtil.getResourceId(pay, "R.id.main_sky_pay_ll")).getPaddingLeft());
        waitFor(() -> SkyPayActivity.getPluginInstance(pay) != null);
        // Once the plugin loads, the bar reads 100 and is hidden, and the plugin's screen shows
        // the amount 600.
        assertEquals(100, SkyPayActivity.getProgressBar(pay).getProgress());
        assertEquals(View.GONE, SkyPayActivity.getProgressBar(pay).getVisibility());
        assertEquals("支付金额：600", SkyPayActivity.getHintTextView(pay).getText().toString());

        SkyPayActivity.getConfirmButton(pay).performClick();
        waitFor(() -> !game.merchant.isEmpty());
        // Confirm passes the plugin's result to the merchant as code 1000 with msg_code=100 and
        // pay_status=101, and the screen finishes.
        assertEquals("[1000:msg_code=100&pay_status=101]", game.merchant.toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void downloadFailureShowsTheErrorAndConfirmTellsTheMerchant() throws Exception {
        // Stopping the server first makes the version request fail, which leads to the
        // download-error status.
        game.server.stop();
        SkyPayActivity pay = game.pay().get();
        waitFor(() -> SkyPayActivity.getServer(pay).getmPayStatus() == SkyPayServer.PAY_STATUS_DOWNLOAD_APK_ERROR);
        assertEquals(SkyPayServer.PAY_STATUS_DOWNLOAD_APK_ERROR, SkyPayActivity.getServer(pay).getmPayStatus());
        // Only a confirm button is offered, and pressing it reports msg_code=101 with
        // error_code=202.
        assertEquals("获取更新信息失败，请稍后再试！", SkyPayActivity.getHintTextView(pay).getText().toString());
        assertEquals("确定", SkyPayActivity.getConfirmButton(pay).getText().toString());
        assertEquals(View.GONE, SkyPayActivity.getCancelButton(pay).getVisibility());

        SkyPayActivity.getConfirmButton(pay).performClick();
        waitFor(() -> !game.merchant.isEmpty());
        assertEquals("[1000:msg_code=101&error_code=202]", game.merchant.toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void noNetworkOffersSettingsAndRetriesOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the screen opens in the no-network state with exit and settings
        // buttons.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SkyPayActivity> controller = game.pay();
        SkyPayActivity pay = controller.get();
        assertEquals(SkyPayServer.PAY_STATUS_NETWORK_NOT_AVAIL, SkyPayActivity.getServer(pay).getmPayStatus());
        assertEquals("当前无网络连接，请您设置网络后重试！", SkyPayActivity.getHintTextView(pay).getText().toString());
        assertEquals("退出", SkyPayActivity.getConfirmButton(pay).getText().toString());
        assertEquals("设置网络", SkyPayActivity.getCancelButton(pay).getText().toString());

        // The settings button starts the system settings activity through the application context.
        SkyPayActivity.getCancelButton(pay).performClick();
        assertEquals("com.android.settings.Settings", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        // After a pause and resume, restoring the network lets the plugin load and the status
        // become paying.
        controller.pause().resume();
        shadowOf(cm).setActiveNetworkInfo(online);
        waitFor(() -> SkyPayActivity.getPluginInstance(pay) != null);
        assertEquals(SkyPayServer.PAY_STATUS_IS_PAYING, SkyPayActivity.getServer(pay).getmPayStatus());
    }

    @Test
    public void noNetworkExitTellsTheMerchant() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SkyPayActivity pay = game.pay().get();
        // Exit from the no-network state reports error_code=200 and finishes the screen.
        SkyPayActivity.getConfirmButton(pay).performClick();
        waitFor(() -> !game.merchant.isEmpty());
        assertEquals("[1000:msg_code=101&error_code=200]", game.merchant.toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void exitBroadcastClosesThePayScreen() {
        SkyPayActivity pay = game.pay().get();
        // Idling the main looper delivers the broadcast before the assertion.
        pay.sendBroadcast(new Intent("exit_ation_sdk"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void gateRefusalIsReportedEncrypted() throws Exception {
        // Opening the pay screen is enough: the local plugin is refused and a report is posted to
        // the server.
        game.pay();
        waitFor(() -> !game.server.reports.isEmpty());
        // Reports are checked after decryptText. Each starts with the order, uplaodSrc=sdk and
        // errCode=10, the same code the gate throws in PluginGateTest, includes the game's package
        // name, and ends with paySdkVersion=8002.
        String report = DataProcess.decryptText(game.server.reports.get(0));
        assertTrue(report, report.startsWith(TestGame.order() + "&uplaodSrc=sdk&errCode=10&errMsg="));
        assertTrue(report, report.contains("&packageName=com.example.game&"));
        assertTrue(report, report.endsWith("&paySdkVersion=8002"));
    }
}
