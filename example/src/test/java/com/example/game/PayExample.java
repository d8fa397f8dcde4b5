package com.example.game;

import static com.example.game.TestGame.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mellario.pay.maxture.MaxturePayActivity;
import com.mellario.pay.maxture.MaxturePayEnv;
import com.mellario.pay.maxture.MaxturePaySDK;
import com.mellario.pay.sdk.SkyPayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What a game does with the SDK (001's pay screen, 002's pay channels), run on Robolectric:
 * mvn -q test -Dtest=PayExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void run() throws Exception {
        // the phone's free space, and the stand-in update server as the proxy (TestGame)
        TestGame game = new TestGame();
        System.out.println("order: " + TestGame.order());

        // init the SDK with the merchant's handler, start a payment, open the pay screen
        SkyPayActivity pay = game.pay().get();

        // the local plugin is refused, so it is downloaded, loaded and asked to pay
        waitFor(() -> SkyPayActivity.getPluginInstance(pay) != null);
        System.out.println("downloaded: " + SkyPayActivity.getProgressBar(pay).getProgress() + "%");
        System.out.println("plugin shows: " + SkyPayActivity.getHintTextView(pay).getText()
                + " [" + SkyPayActivity.getConfirmButton(pay).getText() + "]");

        SkyPayActivity.getConfirmButton(pay).performClick();
        waitFor(() -> !game.merchant.isEmpty());
        System.out.println("merchant received: " + game.merchant);
        game.server.stop();
    }

    @Test
    public void routeThroughPayChannels() {
        // the launcher trampoline starts the game's own activity
        MaxturePayActivity launcher = Robolectric.buildActivity(MaxturePayActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("launcher started: " + shadowOf(launcher).getNextStartedActivity().getComponent());

        MaxturePaySDK sdk = MaxturePaySDK.getInstance(activity);
        System.out.println("ability: " + sdk.getMaxtureAbility(activity));
        List<String> results = new ArrayList<String>();
        boolean routed = sdk.startPay(activity, "1", TestGame.recorder(results));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("startPay routed: " + routed + ", channel answered: " + results);
        sdk.exitApp(activity, MaxturePayEnv.getInstance(activity).getPayCls(),
                () -> System.out.println("game exits"));
    }
}
