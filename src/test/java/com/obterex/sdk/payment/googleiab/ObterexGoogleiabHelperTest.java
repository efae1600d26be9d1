/*
 * Drives the Google in-app billing helper end to end against the in-memory PlayStore and a local
 * PaymentServer, turning every payment delegate callback into a string in one shared Recorder.
 * Each test begins in setUp, which opens an activity, sets the current user, deletes stored
 * through-cargo rows for the three products, refills the store and initializes the helper with the
 * live server's URL. start() then waits for a fresh initSuccess. Purchases are paid for only
 * through buyPaid. Work that finishes on other threads is awaited by polling the recorder while
 * idling the main looper. Assertions read both the recorded events and the JSON bodies the server
 * received.
 */
package com.obterex.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.obterex.launchactivity.DDUnityLaunchActivity;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.server.PaymentServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs in name order: the currency refusal, which the helper keeps for good, comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabHelperTest {
    /** The helper keeps the first delegate that it finds, so every test shares this one. */
    private static final Recorder recorder = new Recorder();
    /**
     * The helper is a singleton, so whatever one test leaves in it carries over unless setUp
     * resets it, as it does for the non-consumable list and the config.
     */
    private final ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
    /**
     * setUp puts these on sale as two inapp products and one subscription. startHelper is given
     * this same list, so a buy of any other SKU is refused.
     */
    private final List<String> products = Arrays.asList("gems_100", "no_ads", "vip_month");
    private DDUnityLaunchActivity activity;
    private PaymentServer server;

    /**
     * Each callback becomes one "kind:detail" string, so a test can match an exact outcome with
     * has() or count a kind with count(). The lock guards the list because callbacks may arrive on
     * the billing thread while the test thread reads it.
     */
    static class Recorder implements ObterexPayment.Delegate {
        final List<String> events = new ArrayList<>();

        synchronized void add(String event) { events.add(event); }
        synchronized boolean has(String event) { return events.contains(event); }
        /**
         * Counts by prefix. For example, after the two refused rebuys in
         * buyErrorsForRefusalsCancelAndServerAnswers,
         * count("error:GoogleIabAlreadyOwned:gems_100") is 2.
         */
        synchronized int count(String prefix) {
            int n = 0;
            for (String e : events) n += e.startsWith(prefix) ? 1 : 0;
            return n;
        }

        public void onInitializeSuccess(JSONArray list) { add("initSuccess:" + list); }
        public void onInitializeError(ObterexError error) { add("initError:" + error.name()); }
        public void onPurchaseSuccess(String productId, String throughCargo) { add("success:" + productId + ":" + throughCargo); }
        public void onPurchaseError(ObterexError error) { add("error:" + error.name() + ":" + error.getProductId()); }
        public void onCheckOnGoingSubScriptOrder(JSONArray orders) { add("ongoing:" + orders); }
    }

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper on each pass so that posted
     * callbacks run. The condition is checked before the first sleep, so one that already holds
     * returns at once. On timeout the failure message lists the events seen, which shows where the
     * flow stopped.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out; events: " + recorder.events);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private JSONObject config(String serverUrl) throws JSONException {
        return new JSONObject().put("payment_app_id", "pay_1").put("payment_server_url", serverUrl);
    }

    private void start() throws InterruptedException {
        // The count is taken before the call because the recorder keeps earlier initSuccess events
        // within a test. This way a second start() waits for its own report rather than an old
        // one.
        int before = recorder.count("initSuccess");
        helper.startHelper(products);
        // The wait also requires canMakePurchases, so the test goes on only once the helper says
        // it can buy.
        await(() -> recorder.count("initSuccess") > before && helper.canMakePurchases());
    }

    private void buyPaid(String productId, String cargo) {
        // This arms only the very next flow. A plain helper.buy leaves the flow unpaid, and the
        // store then answers USER_CANCELED.
        PlayStore.setNextFlowPaid();
        helper.buy(productId, cargo);
    }

    /**
     * Binds an ephemeral port and closes it on return. The result is a URL where nothing listens,
     * so posts to it fail to connect.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/pay";
        }
    }

    @Before
    public void setUp() throws Exception {
        // The activity is kept for its ConnectivityManager, which
        // setUpReportsProductsOnceOrTheFailure takes offline.
        activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        ContextUtils.setCurrentUser(new UserInfo("u42", false, null, "s7", "g9", "Hero", "12"));
        // Clears the backup config endpoint. Only the backup test sets it, and this reset stops
        // that value from reaching the tests after it.
        RuntimeConstantsUtils.setConfigEndpointBackup("");
        // Deletes every through-cargo row of the three SKUs, because several assertions count the
        // rows per SKU and need to start from none.
        for (String sku : products) {
            for (PayThroughCargo p : ObterexDBInstance.getInstance().getThroughCargoBySKU(sku)) {
                ObterexDBInstance.getInstance().deletePayThroughCargoByObject(p);
            }
        }
        PlayStore.reset();
        // Prices are in micros: 990000 becomes the amount "0.99" that
        // buyVerifiedByTheServerIsConsumed expects in the server post.
        PlayStore.addProduct("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        PlayStore.addProduct("{\"productId\":\"no_ads\",\"type\":\"inapp\",\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\"}");
        PlayStore.addProduct("{\"productId\":\"vip_month\",\"type\":\"subs\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
        server = new PaymentServer();
        // The delegate is set before the events are cleared, so any callback it gives during setup
        // is wiped too. Only the helper's own reports count.
        ObterexPayment.getInstance().setDelegate(recorder);
        synchronized (recorder) {
            recorder.events.clear();
        }
        // Undoes the no_ads non-consumable setting that
        // acknowledgedBuysAreReportedAsOngoingOrdersAndSetUpResendsUnfinished leaves in the
        // singleton.
        helper.setNonConsumpProductIds(null);
        // Every test gets a new server on a new port, so the helper must be pointed at it again.
        helper.initialize(config(server.url()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyVerifiedByTheServerIsConsumed() throws Exception {
        start();
        // Until setVerify(true) the server does not verify a purchase, as the unverified buy in
        // the next test shows.
        server.setVerify(true);
        buyPaid("gems_100", "cargo-1");
        await(() -> recorder.has("success:gems_100:cargo-1"));
        JSONObject posted = server.received().get(0);
        assertEquals("pay_1", posted.getString("appid"));
        assertEquals("u42", posted.getString("uid"));
        assertEquals("cargo-1", posted.getString("through_cargo"));
        assertEquals("0.99", posted.getString("amount"));
        assertEquals("USD", posted.getString("currency_code"));
        // An empty result means the helper deletes the stored through-cargo once the server
        // verifies and the purchase is consumed.
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoBySKU("gems_100").isEmpty());
    }

    @Test
    public void buyErrorsForRefusalsCancelAndServerAnswers() throws Exception {
        start();
        // An unknown SKU is refused at once, on the calling thread, so no await is needed.
        helper.buy("unknown", "c");
        assertTrue(recorder.has("error:GoogleIabFailedToBuy:unknown"));

        // No paid flow is armed, so the store answers USER_CANCELED.
        helper.buy("gems_100", "cancelled");
        // the record stored without a token goes after the callback, on the billing thread
        await(() -> recorder.has("error:GoogleIabUserCanceled:gems_100")
                && ObterexDBInstance.getInstance().getThroughCargoBySKU("gems_100").isEmpty());

        // The server does not verify here. The purchase stays owned in the store and its row stays
        // stored, which is why the next buy is ALREADY_OWNED.
        buyPaid("gems_100", "unverified");
        await(() -> recorder.has("error:UnsuccessfulPaymentResponsedata:gems_100"));
        helper.buy("gems_100", "second");
        assertTrue(recorder.has("error:GoogleIabAlreadyOwned:gems_100"));
        // a newer record without a token, left by a buy that never returned, goes; the paid one stays
        PayThroughCargo interrupted = new PayThroughCargo();
        interrupted.setSku_id("gems_100");
        interrupted.setThrough_cargo("interrupted");
        ObterexDBInstance.getInstance().addPayThroughCargo(interrupted);
        helper.buy("gems_100", "third");
        assertEquals(recorder.events.toString(), 2, recorder.count("error:GoogleIabAlreadyOwned:gems_100"));
        List<PayThroughCargo> left = ObterexDBInstance.getInstance().getThroughCargoBySKU("gems_100");
        assertEquals(1, left.size());
        assertEquals("unverified", left.get(0).getThrough_cargo());

        // Reinitializes with a dead URL. vip_month is unowned, so the flow is paid and only the
        // post to the server fails.
        helper.initialize(config(closedPortUrl()));
        buyPaid("vip_month", "unreachable");
        await(() -> recorder.has("error:FailedToConnectPaymentServer:vip_month"));
        assertFalse(recorder.has("success:vip_month:unreachable"));
    }

    @Test
    public void logoutAndDestroyEndBilling() throws Exception {
        start();
        // After logout the test expects canMakePurchases to be false and a buy to fail with
        // InitGoogleIabFailed.
        helper.onUserLogout();
        assertFalse(helper.canMakePurchases());
        helper.buy("gems_100", "after-logout");
        assertTrue(recorder.has("error:InitGoogleIabFailed:gems_100"));
        // A second start shows the helper can set up again after a logout, so the test can check
        // that onDestroy ends billing as well.
        start();
        helper.onDestroy();
        assertFalse(helper.canMakePurchases());
    }

    @Test
    public void acknowledgedBuysAreReportedAsOngoingOrdersAndSetUpResendsUnfinished() throws Exception {
        start();
        server.setVerify(true);
        // Marks no_ads as non-consumable, so it is acknowledged like the vip_month subscription
        // rather than consumed. The test expects both to show up as ongoing orders.
        helper.setNonConsumpProductIds(new ArrayList<>(Arrays.asList("no_ads")));
        buyPaid("vip_month", "sub");
        await(() -> recorder.has("success:vip_month:sub"));
        buyPaid("no_ads", "nonconsume");
        await(() -> recorder.has("success:no_ads:nonconsume"));
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoBySKU("no_ads").isEmpty());
        helper.onCheckOnGoingSubscriptOrders();
        await(() -> {
            synchronized (recorder) {
                String reports = recorder.events.toString();
                // The subscription must appear with its product id and create_ts, and the two
                // product types "sub" and "nonconsume" must both appear in the reports.
                return reports.contains("\"product_id\":\"vip_month\",\"create_ts\"") && reports.contains("\"product_type\":\"sub\"")
                        && reports.contains("\"product_type\":\"nonconsume\"");
            }
        });

        server.setVerify(false);
        // Leaves a paid but unverified gems_100 purchase owned, with its row still stored.
        buyPaid("gems_100", "unfinished");
        await(() -> recorder.has("error:UnsuccessfulPaymentResponsedata:gems_100"));
        server.setVerify(true);
        // A new setUp with the server now verifying is expected to resend that purchase and report
        // its success with the original cargo.
        start();
        await(() -> recorder.has("success:gems_100:unfinished"));
    }

    @Test
    public void purchaseDataIsPostedWithoutConsuming() throws Exception {
        start();
        server.setVerify(true);
        JSONObject purchase = new JSONObject().put("productId", "gems_100").put("purchaseToken", "tok-1").put("orderId", "GPA.1");
        String signedData = purchase.toString();
        // Type 1 posts a purchase given as JSON. The signature and type fields are added only for
        // the call, while signed_data must equal the JSON without them.
        helper.paymentServerApi(1, new JSONObject(signedData).put("signature", "sig-1").put("type", "inapp").toString());
        await(() -> !server.received().isEmpty());
        JSONObject posted = server.received().get(0);
        assertEquals("sig-1", posted.getString("signature"));
        assertEquals(signedData, posted.getString("signed_data"));
        // Idles the looper and waits 200 ms so that any success report would have arrived. None
        // may, because a post through this path reports nothing to the delegate.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(0, recorder.count("success"));
    }

    @Test
    public void setUpReportsProductsOnceOrTheFailure() throws Exception {
        start();
        assertEquals(1, recorder.count("initSuccess"));
        // Index 0 is the initSuccess, since setUp cleared the events and start() is the first call
        // to report.
        String reported = recorder.events.get(0);
        assertTrue(reported.contains("gems_100") && reported.contains("no_ads") && reported.contains("vip_month"));

        // An empty product list fails with InitGoogleIabFailed.
        helper.startHelper(new ArrayList<>());
        await(() -> recorder.has("initError:InitGoogleIabFailed"));
        // A failed store connection is reported as ErrorUnspecific.
        PlayStore.setConnectionResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        helper.startHelper(products);
        await(() -> recorder.has("initError:ErrorUnspecific"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the error comes back on the calling thread, before any connection
        // attempt, so no await is needed.
        helper.startHelper(products);
        assertTrue(recorder.has("initError:GoogleIabConnectionFailed"));
    }

    @Test
    public void setUpWithBackupEndpointUsesTheBackupUrlWhenTheServerIsDown() throws Exception {
        RuntimeConstantsUtils.setConfigEndpointBackup("https://config-backup.invalid");
        // The primary URL is dead and the backup is the live server, so a success can only come
        // through the backup.
        helper.initialize(config(closedPortUrl()).put("payment_server_url_backup", server.url()));
        start();
        server.setVerify(true);
        buyPaid("gems_100", "backup");
        await(() -> recorder.has("success:gems_100:backup"));
    }

    @Test
    public void whiteListRefusesPurchasesInOtherCurrencies() throws Exception {
        // The products are priced in USD and only EUR is allowed, so the helper refuses the buy
        // before any flow.
        helper.initialize(config(server.url()).put("currency_white_list", new JSONArray().put("EUR")));
        start();
        helper.buy("gems_100", "c");
        assertTrue(recorder.has("error:UnsuccessfulPaymentCurrencyUnAvailable:gems_100"));
    }
}
