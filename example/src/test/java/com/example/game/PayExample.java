package com.example.game;

import static com.example.game.TestGame.waitFor;

import com.mellario.pay.sdk.SkyPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a game does with the SDK, run on Robolectric:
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
}
