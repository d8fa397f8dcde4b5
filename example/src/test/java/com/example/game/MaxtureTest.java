/*
 * Tests the channel-routing SDK: MaxturePayActivity as a launcher trampoline, the MaxturePayEnv
 * and MaxturePaySDK singletons reading configuration once, the ability string, how startPay picks
 * a channel, exitApp, and the PayXmlInfo pay table. The channel classes in com.mellario.stubs log
 * each call in PayChannel.calls, which most assertions compare. Before each test, setUp nulls both
 * singletons by reflection and clears that log, so each test starts as a fresh process would.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mellario.pay.maxture.MaxturePayActivity;
import com.mellario.pay.maxture.MaxturePayEnv;
import com.mellario.pay.maxture.MaxturePaySDK;
import com.mellario.pay.maxture.tools.PayXmlInfo;
import com.mellario.stubs.PayChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxtureTest {

    static final String UNI = "com.mellario.stubs.UniPayChannel";
    static final String CM = "com.mellario.stubs.CmPayChannel";

    /**
     * A plain activity passed to the SDK as the game's activity and context.
     */
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    List<String> results = new ArrayList<String>();
    /**
     * The recorder adds each channel answer to results; answers are posted to the main looper, so
     * the looper must be idled before results is read.
     */
    Handler handler = TestGame.recorder(results);

    /** A new process: the SDK's singletons start empty. */
    @Before
    public void setUp() throws Exception {
        for (Class<?> cls : new Class<?>[] { MaxturePayEnv.class, MaxturePaySDK.class }) {
            // Nulling these static holders makes the next getInstance build a new object.
            Field instance = cls.getDeclaredField(cls == MaxturePayEnv.class ? "mPayEnv" : "mPaySDK");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PayChannel.calls.clear();
    }

    @Test
    public void mainLaunchStartsTheGamesLauncherOtherIntentsOnlyFinish() {
        // An action other than MAIN starts nothing and finishes at once.
        MaxturePayActivity other = Robolectric.buildActivity(MaxturePayActivity.class, new Intent("other")).setup().get();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());

        // MAIN starts the launcher activity named in the configuration, in package
        // com.example.game, finishes, and initializes the configured channel exactly once.
        MaxturePayActivity main = Robolectric.buildActivity(MaxturePayActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.game.GameActivity", next.getComponent().getClassName());
        assertEquals("com.example.game", next.getComponent().getPackageName());
        assertTrue(main.isFinishing());
        assertEquals("[UniPayChannel.initPay]", PayChannel.calls.toString());
    }

    @Test
    public void envIsReadOnceWhicheverSideStartsFirst() throws Exception {
        // initEnv runs twice and the SDK is then created, yet initPay is logged once, so the
        // environment is read and the channel is initialized a single time.
        MaxturePayEnv env = MaxturePayEnv.getInstance(game);
        env.initEnv();
        env.initEnv();
        assertEquals(UNI, env.getPayCls());
        assertEquals("com.example.game.GameActivity", env.getLanucherActivity());
        MaxturePaySDK sdk = MaxturePaySDK.getInstance(game);
        assertEquals("[UniPayChannel.initPay]", PayChannel.calls.toString());

        // The reset here clears the log, and starting from the SDK side this time gives the same
        // single initPay, the same pay class and the same instance on every later getInstance.
        setUp();
        sdk = MaxturePaySDK.getInstance(game);
        assertSame(sdk, MaxturePaySDK.getInstance(game));
        assertEquals(UNI, MaxturePayEnv.getInstance(game).getPayCls());
        assertEquals("[UniPayChannel.initPay]", PayChannel.calls.toString());
    }

    @Test
    public void initMaxturePayInitsTheNamedChannelAndReadsThePayTable() {
        // Naming CM explicitly initializes that channel and reads the pay table as a side effect,
        // which yields app id 7001.
        MaxturePaySDK.getInstance(game).initMaxturePay(game, CM);
        assertTrue(PayChannel.calls.contains("CmPayChannel.initPay"));
        assertEquals("7001", PayXmlInfo.getSkyAppId());
    }

    /**
     * The strings are aligned from the left and OR-ed position by position: 1,0,1 against 0,1,1,0
     * gives 1,1,1,0, and the longer length is kept.
     */
    @Test
    public void abilityIsTheDigitwiseOrOfTheChannels() throws Exception {
        // "101" and "0110"; a commented-out line and a blank one in maxturepay.cfg are skipped
        assertEquals("1110", MaxturePaySDK.getInstance(game).getMaxtureAbility(game));
    }

    @Test
    public void startPayRoutesByFixedClassThenOperatorThenPayPoint() throws Exception {
        MaxturePaySDK sdk = MaxturePaySDK.getInstance(game);
        // An empty pay point and a null handler both return false before any channel is called, so
        // log entry 1 is the first startPay.
        assertFalse(sdk.startPay(game, "", handler));
        assertFalse(sdk.startPay(game, "1", null));
        // With the configured fixed class in place, point 3 goes straight to UniPayChannel.
        assertTrue(sdk.startPay(game, "3", handler));
        assertEquals("UniPayChannel.startPay 3", PayChannel.calls.get(1));

        // Clearing fixPayCls by reflection makes routing depend on the subscriber id.
        Field fixed = MaxturePayEnv.class.getDeclaredField("fixPayCls");
        fixed.setAccessible(true);
        fixed.set(MaxturePayEnv.getInstance(game), null);
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefix 46001 routes to UniPayChannel and 46000 to CmPayChannel. The short id 4600
        // matches neither, so the pay point decides, and it sends 0000#3 to CmPayChannel.
        shadowOf(tm).setSubscriberId("460011234567890");
        sdk.startPay(game, "0000#3", handler);
        shadowOf(tm).setSubscriberId("460001234567890");
        sdk.startPay(game, "0000#2", handler);
        shadowOf(tm).setSubscriberId("4600");
        sdk.startPay(game, "0000#3", handler);
        // Point 9 has no route, so startPay returns false and no channel call is logged.
        assertFalse(sdk.startPay(game, "9", handler));
        assertEquals("[UniPayChannel.initPay, UniPayChannel.startPay 3, UniPayChannel.startPay 0000#3, "
                + "CmPayChannel.startPay 0000#2, CmPayChannel.startPay 0000#3]", PayChannel.calls.toString());

        // Idling delivers the posted answers; the third is CmPayChannel's answer for 0000#2, code
        // 0, with payCode 1234, the CM point for 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:channel=CmPayChannel&payCode=1234&pay_status=unpaid", results.get(2));
    }

    @Test
    public void exitGoesThroughTheChannelOrStraightToTheGame() {
        int[] exits = { 0 };
        MaxturePaySDK sdk = MaxturePaySDK.getInstance(game);
        // CM goes through CmPayChannel.exitApp and still reaches the callback, while an unknown
        // class name calls the callback directly, so the count is 2.
        sdk.exitApp(game, CM, () -> exits[0]++);
        sdk.exitApp(game, "unknown", () -> exits[0]++);
        assertEquals(2, exits[0]);
        assertEquals("CmPayChannel.exitApp", PayChannel.calls.get(PayChannel.calls.size() - 1));
    }

    @Test
    public void payTableIsReadOnceAndPairsEntriesByPosition() {
        // Clearing inited lets parseAppInfo run again; it returns true when it parses and false
        // once the table is already read.
        PayXmlInfo.inited = false;
        assertTrue(PayXmlInfo.parseAppInfo(game));
        assertFalse(PayXmlInfo.parseAppInfo(game));
        assertEquals("Game", PayXmlInfo.getUniAppName());
        assertEquals("90001", PayXmlInfo.getUniAppId());
        assertEquals("70001", PayXmlInfo.getUniCpId());
        assertEquals("50001", PayXmlInfo.getUniChannelId());
        // Entries are paired by position, so point 1 gets 001 and point 12 gets 012; point 3 has
        // no Uni code and point 9 is not in the table at all.
        assertEquals("001", PayXmlInfo.getUniPayCode("1"));
        assertEquals("012", PayXmlInfo.getUniPayCode("12"));
        assertNull(PayXmlInfo.getUniPayCode("3"));
        assertNull(PayXmlInfo.getUniPayCode("9"));
        assertEquals("Shield", PayXmlInfo.getUniPropName("12"));
        // CM points come from their own list: 1 gives 007, 2 gives 1234 and 3 gives 005.
        assertEquals("007", PayXmlInfo.getCmPayPoint("1"));
        assertEquals("1234", PayXmlInfo.getCmPayPoint("2"));
        assertEquals("005", PayXmlInfo.getCmPayPoint("3"));
    }
}
