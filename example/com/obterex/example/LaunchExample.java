/*
 * Drives the launch activity through its Android lifecycle under Robolectric, then calls the SDK
 * the way game scripts would. It sets the user and game id, prints an error text, opens a support
 * conversation, and runs a payment from set-up to purchase against a local PaymentServer. Payment
 * results arrive through the ObterexPayment delegate, which counts them in answers. waitFor turns
 * the main looper until the count and the helper's readiness show that each step has finished. The
 * user and game id must be set before the support calls, which read them from ContextUtils.
 */
package com.obterex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.PlayStore;
import com.helpshift.support.Support;
import com.obterex.launchactivity.DDUnityLaunchActivity;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.helpshift.ObterexHelpshift;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.server.PaymentServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part: Android launches the game screen, the game's scripts call the SDK.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    /**
     * Counts delegate answers, one per callback. waitFor compares it with 0 and then 1 to tell the
     * set-up answer from the purchase answer, and it is atomic so increments from any thread are
     * counted.
     */
    private static final AtomicInteger answers = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The "unity" extra becomes the player's command line, as the print below shows for
        // -force-gles.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DDUnityLaunchActivity.class)
                .putExtra("unity", "-force-gles");
        // Create, start, resume and visible run the lifecycle up to a shown window, so the player
        // exists and can take focus.
        ActivityController<DDUnityLaunchActivity> controller =
                Robolectric.buildActivity(DDUnityLaunchActivity.class, launcher).create().start().resume().visible();
        DDUnityLaunchActivity activity = controller.get();
        // The activity's content view holds the UnityPlayer as its first child.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("launched " + activity.getClass().getSimpleName() + ", player made with unity=\""
                + player.commandLine + "\", focused=" + player.isFocused());

        ContextUtils.setCurrentUser(new UserInfo("u1001", true, "2", "s1", "hero-7", "Hero", "15"));
        ContextUtils.setGameId("1001");
        // getLocalizedErrorMsg reads the text from the current activity's string resources, so
        // this needs the activity launched above.
        System.out.println("error 3104: " + ObterexError.fromCode(3104).getLocalizedErrorMsg());

        ObterexHelpshift helpshift = ObterexHelpshift.getInstance();
        // Helpshift set-up needs app id, key and domain, and the user set above becomes its user
        // identifier.
        helpshift.initialize(new JSONObject().put("helpshift_app_id", "app_1001").put("helpshift_app_key", "key")
                .put("helpshift_domain", "support.example.com"));
        helpshift.showConversation();
        System.out.println("support: " + Support.shownScreen + " in " + Support.sdkLanguage + " for "
                + Support.userIdentifier + ", tags " + Arrays.toString(Support.shownConfig.customMetadata.tags));

        PaymentServer server = new PaymentServer();
        // The product is given as JSON, where 990000 micros is a price of 0.99 in USD.
        PlayStore.addProduct("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        // The delegate is set before the helper starts, so every answer has a receiver and bumps
        // the counter.
        ObterexPayment.getInstance().setDelegate(new ObterexPayment.Delegate() {
            public void onInitializeSuccess(JSONArray products) { answer("payment ready: " + products); }
            public void onInitializeError(ObterexError error) { answer("payment set-up failed: " + error.toJsonString()); }
            public void onPurchaseSuccess(String productId, String throughCargo) { answer("bought " + productId); }
            public void onPurchaseError(ObterexError error) { answer("buy failed: " + error.getErrorMsg() + " " + error.getProductId()); }
            public void onCheckOnGoingSubScriptOrder(JSONArray orders) { answer("ongoing orders: " + orders); }
        });
        ObterexGoogleiabHelper payment = ObterexGoogleiabHelper.getInstance();
        payment.initialize(new JSONObject().put("payment_app_id", "pay_1001").put("payment_server_url", server.url()));
        payment.startHelper(Arrays.asList("gems_100"));
        // Waits for the set-up answer, success or error, and for the helper to accept purchases
        // before buying.
        waitFor(() -> answers.get() > 0 && payment.canMakePurchases());
        payment.buy("gems_100", "order-1");
        // One more answer means the purchase either succeeded or failed.
        waitFor(() -> answers.get() > 1);

        // Pause comes before stop and destroy so the player is told each step in turn, and calls
        // lists them at the end.
        controller.pause();
        controller.stop().destroy();
        server.stop();
        System.out.println("player was told: " + player.calls);
    }

    private static void answer(String line) {
        System.out.println(line);
        answers.incrementAndGet();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each round
     * so posted callbacks run. It returns quietly when time runs out, so a step that never answers
     * shows only as missing output.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
