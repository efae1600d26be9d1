/*
 * Connects the game to Google Play Billing and carries each purchase from the purchase UI through
 * server verification to consumption or acknowledgement. The single static instance is configured
 * by initialize, gets its delegate from ObterexPayment, and is started by startHelper, which
 * connects a BillingClient and loads SKU details for the game's product ids as both in-app and
 * subscription types. buy launches the purchase flow, and onPurchasesUpdated receives the result.
 * sendRequest posts the signed purchase to the payment server and, once it is verified,
 * consumePurchase either consumes it or acknowledges it. A local database keeps each purchase's
 * through-cargo, keyed first by SKU and then by purchase token, so that purchases finished later
 * or found at launch by checkOngoingPurchases are still reported with their cargo. Much of the
 * work runs on new threads and billing callbacks that share the instance fields, and results reach
 * the game through delegate callbacks.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.dynamicproxy.AopProcesser;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener because startHelper registers this same instance as the
 * BillingClient listener, so every purchase-flow result lands in onPurchasesUpdated.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    /**
     * Assigned in the static block near the end of the class and returned by getInstance; the
     * public API is used through this one object.
     */
    private static final ObterexGoogleiabHelper instance;
    /**
     * Static and shared by every path. startHelper replaces it, and onUserLogout and onDestroy set
     * it to null, so billing paths test it for null and isReady before calling into it.
     */
    private static BillingClient billingClient;
    /**
     * Pass-through value of the latest accepted buy. It becomes the fallback cargo when the
     * database has none for a purchase, and it is attached to purchase errors.
     */
    private static String throughCargo;
    /**
     * Upper bound on verification posts per purchase in sendRequest: the counter goes 0→1, 1→2 and
     * 2→3 on three posts, and a fourth entry finds 3 and reports FailedToConnectPaymentServer.
     */
    private static final int RESEND_TIME = 3;
    /**
     * Ids passed to startHelper. The same list is queried once as INAPP and once as SUBS, and
     * requestSKUDetails refuses to run when it is null or empty.
     */
    private List<String> mProductIdsFormGame = null;
    /**
     * Read by isNonConsumpProduct: a verified INAPP purchase whose id is listed here is
     * acknowledged rather than consumed, so the player keeps it.
     */
    private List<String> mNonConsumpProductIdsFormGame = null; // 用户非消耗商品ids
    /**
     * Keyed by SKU id and filled by both detail queries. buy rejects ids missing from it, and
     * sendRequest and the social log read prices from it.
     */
    private HashMap<String, SkuDetails> skuDetails; // skudetails map
    /**
     * Keyed by the Purchase object; sendRequest reads and bumps the count before each post and
     * removes it when the limit is hit or a response arrives.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>(); // resend request counter map
    private JSONArray mProductIds = null; // 支付成功多产品列表 for initsuccess，包括普通，订阅商品
    /**
     * Product of the latest buy that passed validation. Error paths whose callback carries no
     * purchase, such as a cancelled flow, use it as the product id.
     */
    private String mBuyProductid = null;
    /**
     * Filled from currency_white_list in initialize. When it is non-empty, a detail query whose
     * first product uses another currency clears isInValideCount.
     */
    ArrayList<String> currencyWhiteList = null; //支持货币白名单
    /**
     * Entries have the form uid=productId from test_nonconsume_cannel; a match for the current
     * user makes that product be consumed even if it is listed as non-consumable.
     */
    ArrayList<String> testNonConsumeCannelList = null; //测试帐号用户作非消耗商品取消订阅测试临时存储。
    /**
     * Set from send_facebook_purchase in initialize; when true, a successful consume or
     * acknowledge also calls sendPurchaseLogToFacebook.
     */
    private boolean isFacebookPurchase = false;
    /**
     * Starts true; requestDetailFromType sets it false on a currency outside the white list, and
     * nothing in this class sets it back, so buy keeps refusing.
     */
    private boolean isInValideCount = true; // 是否有效货币

    /**
     * Set true only in the connection-setup callback after an OK result; buy requires it,
     * canMakePurchases returns it, and logout or destroy clears it.
     */
    private boolean helperStarted;
    /**
     * Resolved lazily in startHelper from ObterexPayment; every result of init, purchase and
     * launch checks is reported through it.
     */
    private ObterexPayment.Delegate delegate;
    /**
     * Counts successful SKU detail responses. The second one (INAPP plus SUBS) fires
     * onInitializeSuccess, after which the counter is swapped for a fresh zero.
     */
    private AtomicInteger initResponseCounter = new AtomicInteger(0); // 支付初始化完毕inapp+subs同时完毕
    /**
     * Both come from initialize; paymentServerUrl may later be replaced by the backup URL when the
     * ping there reports no connection.
     */
    private String paymentAppId;
    private String paymentServerUrl;
    /**
     * Server id from the three-argument buy, posted as appservid; the public buy passes null,
     * which leaves the parameter out.
     */
    private  String requestServerId;
    /**
     * Keyed by purchase token, filled in onPurchasesUpdated and emptied entry by entry when
     * consumption or acknowledgement succeeds.
     */
    private HashMap<String, Purchase> purchaseingList; // billing pay success , but not request payment server.

    /**
     * Created fresh by onCheckOnGoingSubscriptOrders. Only the SUBS branch of
     * checkOngoingPurchases increments it, and the ongoing-orders report fires only while it is
     * above zero.
     */
    private AtomicInteger mAtomicInteger;

    /**
     * Reset to null by onCheckOnGoingSubscriptOrders and recreated on demand; each entry holds
     * product_id, create_ts and product_type ("sub" or "nonconsume").
     */
    private JSONArray onGoingOrders = null; // 用户未完成订阅or非消耗支付
    /**
     * ApiAnnotation of each public API method, looked up by reflection on the first call and
     * reused on later calls.
     */
    private static Annotation startHelperAnnotation;
    private static Annotation setNonConsumpProductIdsAnnotation;
    private static Annotation buyAnnotation;
    private static Annotation paymentServerApiAnnotation;
    private static Annotation onCheckOnGoingSubscriptOrdersAnnotation;

    /**
     * Static join-point descriptions built in the first static block; each public API method binds
     * one to its arguments and hands it to AopProcesser.ApiAnnotationBefore before running its own
     * body.
     */
    private static JoinPoint.StaticPart startHelperJoinPoint;
    private static JoinPoint.StaticPart setNonConsumpProductIdsJoinPoint;
    private static JoinPoint.StaticPart buyJoinPoint;
    private static JoinPoint.StaticPart paymentServerApiJoinPoint;
    private static JoinPoint.StaticPart onCheckOnGoingSubscriptOrdersJoinPoint;

    /**
     * Pairs an amount with its currency code.
     */
    private class SKU {
        double amount;
        String currencyCode;

        SKU(double amount, String currencyCode) {
            this.amount = amount;
            this.currencyCode = currencyCode;
        }
    }

    static {
        // Each makeSJP call describes one API method by its name, declaring class, parameter types
        // and names, and void return, matching the getDeclaredMethod lookups below.
        Factory factory = new Factory("ObterexGoogleiabHelper.java", ObterexGoogleiabHelper.class);
        startHelperJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "startHelper", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper", "java.util.List", "productIds", "", "void"), 192);
        setNonConsumpProductIdsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNonConsumpProductIds", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper", "java.util.List", "productIds", "", "void"), 229);
        buyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buy", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper", "java.lang.String:java.lang.String", "productId:throughCargo", "", "void"), 610);
        paymentServerApiJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "paymentServerApi", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper", "int:java.lang.String", "type:purchaseDataJson", "", "void"), 723);
        onCheckOnGoingSubscriptOrdersJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCheckOnGoingSubscriptOrders", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper", "", "", "", "void"), 1095);
    }

    /**
     * Passing null means that, once connected, requestSKUDetails reports InitGoogleIabFailed with
     * "productids is null" instead of loading products.
     */
    @Deprecated
    public void startHelper() {
        startHelper(null);
    }

    /**
     * Starts billing. It stores the product ids, resolves the delegate, checks the network and
     * Play services, builds a new BillingClient and connects it. The outcome comes later as
     * onInitializeSuccess or onInitializeError. initialize must already have run so that
     * sendRequest has payment server settings.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void startHelper(List<String > productIds) {
        try {
            // Binds the static join point to this call's argument so the aspect sees the actual
            // product ids.
            JoinPoint joinPoint = Factory.makeJP(startHelperJoinPoint, this, this, productIds);
            AopProcesser aspect = AopProcesser.aspectOf();
            Annotation annotation = startHelperAnnotation;
            // Fetched once by reflection on the exact signature startHelper(List); renaming or
            // changing parameters would make getDeclaredMethod throw NoSuchMethodException.
            if (annotation == null) {
                annotation = ObterexGoogleiabHelper.class.getDeclaredMethod("startHelper", List.class).getAnnotation(ApiAnnotation.class);
                startHelperAnnotation = annotation;
            }
            // Runs before the body; anything it throws reaches the catch below and is passed up
            // unchanged by rethrow.
            aspect.ApiAnnotationBefore(joinPoint, (ApiAnnotation) annotation);
            mProductIdsFormGame = productIds;
            // Used both for the Play services check and as the context for the BillingClient
            // builder.
            final Activity activity = ContextUtils.getCurrentActivity();
            // The delegate is fetched lazily from ObterexPayment. Without one, every callback
            // would fail, so startHelper throws IllegalArgumentException instead.
            if (delegate == null) {
                // A delegate set earlier is kept; only a null field triggers another lookup.
                delegate = ObterexPayment.getInstance().getDelegate();
            }
            if (delegate == null) {
                String message = "place call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);";
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, message);
                // The exception is caught by the catch below and rethrown unchanged, so the caller
                // receives the IllegalArgumentException itself.
                throw new IllegalArgumentException(message);
            }

            /* 当无网络连接，返回失败 */
            if (!SystemUtil.isNetworkConnected()) {
                // Ends without building a client, so no connection attempt is made and
                // helperStarted keeps its previous value.
                delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
                return;
            }

            /* 确保当前设备支持GooglePlay服务 */
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // Any ConnectionResult other than SUCCESS, for example missing, outdated or disabled
            // services, ends initialization with GoogleIabConnectionFailed carrying the message as
            // extra.
            int code = googleApiAvailability.isGooglePlayServicesAvailable(activity);
            if (code != ConnectionResult.SUCCESS) {
                String message = "google service is not availability";
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, message);
                ObterexError obterexError = ObterexError.GoogleIabConnectionFailed;
                obterexError.setExtra(message);
                delegate.onInitializeError(obterexError);
                return;
            }

            /* 创建googlebillingclient */
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            // The client was just built with this helper as purchase listener and with pending
            // purchases enabled, which the billing library needs before build;
            // connectedGoogleService connects it and starts the SKU queries.
            connectedGoogleService();
        } catch (Throwable t) {
            // rethrow returns nothing; it throws the original Throwable, checked or not, and the
            // throw keyword only satisfies the compiler.
            throw rethrow(t);
        }
    }

    // 设置非消耗商品
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> productIds) {
        // Replaces the non-consumable id list. It is read when a verified purchase is finished
        // (consume or acknowledge) and by onCheckOnGoingSubscriptOrders to decide whether INAPP
        // purchases are checked too. Calling it before startHelper or buy makes the choice apply
        // to their purchases.
        try {
            JoinPoint joinPoint = Factory.makeJP(setNonConsumpProductIdsJoinPoint, this, this, productIds);
            AopProcesser aspect = AopProcesser.aspectOf();
            Annotation annotation = setNonConsumpProductIdsAnnotation;
            if (annotation == null) {
                annotation = ObterexGoogleiabHelper.class.getDeclaredMethod("setNonConsumpProductIds", List.class).getAnnotation(ApiAnnotation.class);
                setNonConsumpProductIdsAnnotation = annotation;
            }
            aspect.ApiAnnotationBefore(joinPoint, (ApiAnnotation) annotation);
            // clear empties the list object the game passed on the earlier call, so a caller still
            // holding that list sees it empty afterwards.
            if (mNonConsumpProductIdsFormGame != null) {
                mNonConsumpProductIdsFormGame.clear();
                mNonConsumpProductIdsFormGame = null;
            }
            mNonConsumpProductIdsFormGame = productIds;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /* 比较某个PRODUCTID是否在非消耗的ID中 */
    private boolean isNonConsumpProduct(String productid) {
        // Linear scan with exact string equality; a null or empty list yields false, so every
        // INAPP product then counts as consumable.
        if(mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() > 0) {
            for(String nonconusmeproductid : mNonConsumpProductIdsFormGame) {
                if(nonconusmeproductid.equals(productid)) {
                    return true;
                }
            }
        }
        return false;
    }
    /* 判断是不是测试付费帐号测试取消非消耗商品带订阅情况 */
    private boolean isTestNonConsumpCancelProduct(String  productid) {
        // Each entry is split on "=", so "u1=gem_pack" matches only when the current user's uid is
        // u1 and productid is gem_pack; an absent or empty list yields false.
        if (testNonConsumeCannelList != null && testNonConsumeCannelList.size() > 0) {
            String currentUid = ContextUtils.getCurrentUser().getUid();
            for (String userproductid : testNonConsumeCannelList) {
                String splits[] = userproductid.split("=");
                if (splits[0].equals(currentUid) && splits[1].equals(productid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 连接GooglePlay服务
     */
    private void connectedGoogleService() {
        // With a ready client it goes straight to requestSKUDetails and leaves helperStarted as it
        // is. Otherwise startConnection runs from a new thread, and the listener either starts the
        // SKU queries and sets helperStarted or reports onInitializeError.
        if(billingClient == null) {
            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[diandian error] google iab connect error:billingClient is null");
            return;
        }
        if (billingClient.isReady()) {
            requestSKUDetails();
        } else {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                int code = billingResult.getResponseCode();
                                if (code == BillingClient.BillingResponseCode.OK) {
                                    // requestSKUDetails only starts a thread, so helperStarted
                                    // becomes true before the detail responses arrive.
                                    requestSKUDetails();
                                    helperStarted = true;
                                } else {
                                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service connection failed:" + billingResult.getDebugMessage() + "(" + code + ")");
                                    // The error carries the library's debug message with the
                                    // numeric code in parentheses, which keeps the exact reason
                                    // visible to the game.
                                    delegate.onInitializeError(ObterexError.createNewError(billingResult.getDebugMessage() + "(" + code + ")"));
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service connection failed onBillingServiceDisconnected");
                                // No reconnect is attempted here; a later startHelper call builds
                                // a new client and connects again.
                                delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
                            }
                        });
                    }
                }).start();
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[diandian error] google iab connect error:" + e.getMessage());
                delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * sku详细信息放在Map中，初始化支付并且查询未消耗成功
     */
    private void requestSKUDetails() {
        // Checks its two preconditions, non-empty product ids and a ready client, reporting
        // InitGoogleIabFailed with a reason for each. It then runs both type queries from one new
        // thread.
        ObterexError initfail = ObterexError.InitGoogleIabFailed; // 初始化失败错误信息
        if(mProductIdsFormGame == null || mProductIdsFormGame.size() <= 0) {
            initfail.setExtra("productids is null");
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google billing connection failed onBillingServiceDisconnected：" + initfail.toJsonString());
            delegate.onInitializeError(initfail);
            return;
        }
        if (billingClient == null || !billingClient.isReady()) {
            initfail.setExtra("billingClient is null");
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google billing connection failed onBillingServiceDisconnected：" + initfail.toJsonString());
            delegate.onInitializeError(initfail);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before both queries so the success callback lists only products from
                // this round; both callbacks append to the same array.
                mProductIds = new JSONArray();
                // The same id list is sent for both types; each query yields details only for ids
                // of its own type, so the two responses together cover the catalogue.
                requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.INAPP);
                requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.SUBS);
            }
        }).start();
    }

    /**
     * Query google play by sku type.
     * @param skuType
     */
    private void requestDetailFromType(List<String>itemList, final String skuType) {
        // Queries details for one SKU type. On success each result is stored in skuDetails and its
        // JSON appended to mProductIds. Init success fires when both types have answered OK, and
        // each OK response also starts a launch-time scan of that type's purchases. A failed
        // response reports onInitializeError with the response code.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(itemList).setType(skuType);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                // An OK response with an empty list still counts toward the two responses needed
                // for initialization success.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    if (skuDetails == null) {
                        skuDetails = new HashMap<>();
                    }
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("Retrieved %s products information, responseCode %d\n  count: %s",
                            skuType.equals(BillingClient.SkuType.INAPP) ? "in-app" : "subscription", responseCode, skuDetailsList.size()));
                    /* 比较是否有效货币 */
                    if (currencyWhiteList != null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                        /* 获取第一个即可 */
                        String lastCurrency = skuDetailsList.get(0).getPriceCurrencyCode();
                        // Only the first product's currency is compared; a mismatch in either
                        // query blocks all later buys through isInValideCount.
                        if (!currencyWhiteList.contains(lastCurrency)) {
                            isInValideCount = false;
                        }
                    }
                    for (SkuDetails details : skuDetailsList) {
                        // Later responses overwrite details for the same SKU id, so a repeated
                        // startHelper refreshes prices.
                        skuDetails.put(details.getSku(), details);
                        try {
                            JSONObject detail = new JSONObject(details.getOriginalJson());
                            // A detail whose JSON fails to parse is left out of mProductIds but
                            // stays in skuDetails and can still be bought.
                            mProductIds.put(detail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, mProductIds.toString());
                    // Example: INAPP answers OK first (counter 1), then SUBS answers OK (counter
                    // 2), so onInitializeSuccess gets both types in one array. After the counter
                    // check, each OK response also scans its type for unfinished purchases with
                    // isFromCheck false.
                    if (initResponseCounter.incrementAndGet() >= 2) { // 因为subs&inapp商品类型都在querask里面，所以当均为OK时才初始化成功
                        delegate.onInitializeSuccess(mProductIds);
                        initResponseCounter = new AtomicInteger(0);
                    }
                    /* 查询是否有没有完成的订单 */
                    checkOngoingPurchases(skuType, false);
                } else {
                    // Reports through onInitializeError; the counter is not incremented, so
                    // success is not reported from this response.
                    ObterexError error =  ObterexError.InitGoogleIabFailed;
                    error.setExtra(String.format("request sdkDetails error,responseCode:%d", responseCode));
                    delegate.onInitializeError(error);
                }
            }
        });
    }

    /**
     * Check ongoing purchases at app launch
     * @param skuType
     * @param isFromCheck for sub
     */
    private void checkOngoingPurchases(final String skuType, final boolean isFromCheck) {
        // Scans owned purchases of one type. Purchases still needing work are re-sent for
        // verification. When isFromCheck is true, acknowledged subscriptions and acknowledged
        // non-consumables are collected into onGoingOrders and reported to the delegate. A client
        // that is not ready ends the scan silently.
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // queryPurchases answers synchronously, so it runs on its own thread rather than
                // the caller's.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
                if (onGoingOrders == null) {
                    onGoingOrders = new JSONArray();
                }
                List<Purchase> list = purchasesResult.getPurchasesList();
                if(list != null && list.size() > 0) {// 有未完成的订单
                    /* 针对订阅商品特殊处理，包含非消耗商品不为空并且不为空 */
                    if (skuType.equals(BillingClient.SkuType.SUBS)) {
                        for (Purchase purchase : list) {
                            // Only already acknowledged subscriptions are collected;
                            // unacknowledged ones are handled by the loop below.
                            if (purchase.isAcknowledged()) { // 表示为未完成订阅订单，回调onCheckOnGoingSubScriptOrder
                                JSONObject suborder = new JSONObject();
                                try {
                                    suborder.put("product_id", purchase.getSku());
                                    suborder.put("create_ts", purchase.getPurchaseTime());
                                    suborder.put("product_type", "sub");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                onGoingOrders.put(suborder);
                            }
                        }
                        /* 去除非消耗非空并且当前时间为游戏启动首次拉取未处理订单,先回调sub，再回调nonconsume */
                        if ((mNonConsumpProductIdsFormGame == null || mNonConsumpProductIdsFormGame.size() <= 0) && isFromCheck && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                            // Taken only for a launch check while the counter is already above
                            // zero and no non-consumable ids are set; it reports at once and skips
                            // the per-purchase loop.
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onGoingOrders:" + onGoingOrders.toString());
                            delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                            return;
                        } else {
                            if (mAtomicInteger != null) {
                                // Marks that the SUBS scan has found purchases, which lets the
                                // report at the end of this or the INAPP scan go out.
                                mAtomicInteger.incrementAndGet();
                            }
                        }
                    }
                    for (final Purchase purchase : list) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "UNFINISH SKU:" + purchase.toString());
                        String sku = purchase.getSku();
                        // Details decide the route: a purchase whose SKU is not in skuDetails
                        // falls to the generic branch below.
                        SkuDetails details = skuDetails.get(sku);
                        if (details != null && details.getType().equals(BillingClient.SkuType.INAPP)) {
                            // An acknowledged INAPP purchase is treated as an owned non-consumable
                            // and only listed; a test-cancel match or an unacknowledged one is
                            // sent for verification, which leads to consume or acknowledge.
                            if(purchase.isAcknowledged() && !isTestNonConsumpCancelProduct(sku)) {
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "UNCONSUME SKU:" + purchase.toString());
                                try {
                                    JSONObject noncousumsku = new JSONObject();
                                    noncousumsku.put("product_id", purchase.getSku());
                                    noncousumsku.put("create_ts", purchase.getPurchaseTime());
                                    noncousumsku.put("product_type", "nonconsume");
                                    onGoingOrders.put(noncousumsku);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                // isNeedCallback true means a verified purchase is deleted from
                                // the database and then consumed or acknowledged, as after a live
                                // purchase.
                                sendRequest(purchase, true);
                            }
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            // Subscriptions and SKUs without details are re-sent only when bought
                            // but not yet acknowledged; pending or finished ones are skipped.
                            sendRequest(purchase, true);
                        }
                    }
                    // This report runs on the UI thread of the current activity, while the reports
                    // at the early return above and in the no-purchase branch run on this worker
                    // thread.
                    if (isFromCheck && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                        ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /* nonconsume */
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onGoingOrders:" + onGoingOrders.toString());
                                delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                            }
                        });
                    }
                } else {
                    // No purchases of this type; a launch check still reports what is collected
                    // when the counter is above zero.
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "NOT UNFINISH SKU");
                    if (isFromCheck && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                        delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                    }
                }
            }
        }).start();
    }

    /**
     * Receives each purchase-flow result. For OK with purchases, every purchase is cached by token
     * and its cargo record is bound to the token in the database. It is then sent for verification
     * and, after that, consumption. Cancellation and other codes report onPurchaseError using the
     * latest buy's product id and cargo.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        ObterexError fe;
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {// 点点需要返回支付给应用
            if (purchaseingList == null) { // for netwotk error purchase cache
                purchaseingList = new HashMap<>();
            }
            for (Purchase purchase : purchases) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "PAYSECCESS:" + purchase.toString());
                // Cached before verification so the entry survives a failed post; consumeInApp and
                // consumeSubscription remove it after success.
                purchaseingList.put(purchase.getPurchaseToken(), purchase);
                List<PayThroughCargo> list = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
                if (list != null && list.size() > 0) { // 多个没处理中订单（只有支付成功未处理），只更新最新一条
                    PayThroughCargo p = list.get(0);
                    // With several records for this SKU only the first gets the token, which lets
                    // sendRequest find its cargo by token and makes later buys of this SKU see it
                    // as in progress.
                    p.setPurchase_token(purchase.getPurchaseToken()); // 会绑定特定的数据表
                    ObterexDBInstance.getInstance().addPayThroughCargo(p);
                } else {
                    PayThroughCargo p = new PayThroughCargo();
                    p.setPurchase_token(purchase.getPurchaseToken());
                    p.setSku_id(purchase.getSku());
                    // No record existed for this purchase, for example when buy was called with
                    // empty cargo, so the cargo of the latest buy is stored with it.
                    p.setThrough_cargo(throughCargo);
                    ObterexDBInstance.getInstance().addPayThroughCargo(p);
                }
                sendRequest(purchase, true);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancellation reports GoogleIabUserCanceled with no payment log, unlike the failure
            // branch below.
            fe = ObterexError.GoogleIabUserCanceled;
            fe.setProductId(mBuyProductid);
            fe.setThroughCargo(throughCargo);
            delegate.onPurchaseError(fe);
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google billing USER_CANCELED");
            ObterexDBInstance.getInstance().deletePayThroughCargoByToken("");
        } else {
            fe = ObterexError.GoogleIabFailedToBuy;
            fe.setProductId(mBuyProductid);
            fe.setThroughCargo(throughCargo);
            // The three common codes become readable extras; any other code is kept as
            // "errorcode:" followed by its number.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                fe.setExtra("ITEM_ALREADY_OWNED");
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                fe.setExtra("ITEM_UNAVAILABLE");
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                fe.setExtra("ITEM_NOT_OWNED");
            } else {
                fe.setExtra("errorcode:" + responseCode);
            }
            delegate.onPurchaseError(fe);
            JSONObject error_json = new JSONObject();
            try {
                error_json.put("error_original", "google");
                error_json.put("errorMessage", fe.toJsonString());
                error_json.put("type", "googleiap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The failure is also logged as a payment with an empty order id, null data and this
            // error JSON marked as a google error.
            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, error_json);
        }
    }

    /**
     * 发起购买。
     *
     * @param productId
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void buy(String productId, String throughCargo) {
        // Public purchase entry. After the API hook it checks, in this order, a ready client, the
        // currency flag and helperStarted, reporting each failure through onPurchaseError with
        // product id and cargo. It then calls the three-argument buy with no server id.
        try {
            JoinPoint joinPoint = Factory.makeJP(buyJoinPoint, this, this, productId, throughCargo);
            AopProcesser aspect = AopProcesser.aspectOf();
            Annotation annotation = buyAnnotation;
            if (annotation == null) {
                annotation = ObterexGoogleiabHelper.class.getDeclaredMethod("buy", String.class, String.class).getAnnotation(ApiAnnotation.class);
                buyAnnotation = annotation;
            }
            aspect.ApiAnnotationBefore(joinPoint, (ApiAnnotation) annotation);
            // Built before the client check so the not-ready failure carries this purchase's
            // product id and cargo.
            ObterexError error = ObterexError.InitGoogleIabFailed;
            error.setProductId(productId);
            error.setThroughCargo(throughCargo);
            if (billingClient == null || !billingClient.isReady()) {
                delegate.onPurchaseError(error);
                return;
            }
            if (!isInValideCount) {
                ObterexError fe = ObterexError.UnsuccessfulPaymentCurrencyUnAvailable;
                fe.setProductId(productId);
                fe.setThroughCargo(throughCargo);
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google billing fail:" + fe.toJsonString());
                delegate.onPurchaseError(fe);
                return;
            }
            if (!helperStarted) {
                ObterexError fe = ObterexError.GoogleIabFailedToBuy;
                fe.setProductId(productId);
                fe.setThroughCargo(throughCargo);
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google billing fail:" + fe.toJsonString());
                delegate.onPurchaseError(fe);
                return;
            }
            // A null server id means sendRequest leaves out appservid for this purchase.
            buy(productId, null, throughCargo);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }


    /**
     * Validates that SKU details are loaded and include productId. It then records the state later
     * callbacks read, reserves the cargo in the database and launches the purchase UI on a new
     * thread. The result does not come back from this method; it arrives in onPurchasesUpdated.
     */
    public  void buy(String productId, String requestServerId , final String throughCargo) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId,requestServerId, throughCargo));

        ObterexError error = ObterexError.InitGoogleIabFailed;
        if (skuDetails == null || skuDetails.size() <= 0) {
            ObterexError fe = ObterexError.GoogleIabFailedToBuy;
            fe.setProductId(productId);
            fe.setThroughCargo(throughCargo);
            fe.setExtra("request skudetail list is empty");
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google billing fail:" + fe.toJsonString());
            delegate.onPurchaseError(fe);
            return;
        }

        if (skuDetails.get(productId) == null) {
            ObterexError fe = ObterexError.GoogleIabFailedToBuy;
            fe.setProductId(productId);
            fe.setThroughCargo(throughCargo);
            fe.setExtra("request productid is not in productids,please check productid params");
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google billing fail:" + fe.toJsonString());
            delegate.onPurchaseError(fe);
            return;
        }
        // Set only after both SKU checks pass, so a rejected buy leaves the previous server id,
        // product id and cargo in place.
        this.requestServerId = requestServerId;
        mBuyProductid = productId;
        ObterexGoogleiabHelper.throughCargo = throughCargo;
        error.setProductId(productId);
        error.setThroughCargo(throughCargo);
        if (billingClient == null || !billingClient.isReady()) {
            delegate.onPurchaseError(error);
            return;
        }

        // Empty cargo skips all database work, and onPurchasesUpdated later creates the record
        // with whatever cargo is current.
        if (!TextUtils.isEmpty(throughCargo)) {
            // 查询本地DB里面是否有记录
            List<PayThroughCargo> payThroughList = ObterexDBInstance.getInstance().getThroughCargoBySKU(productId);
            // Token-less records are deleted as the loop goes on, but the first record holding a
            // token ends the method, even after earlier deletions.
            if (payThroughList != null && payThroughList.size() > 0) {
                for (PayThroughCargo p : payThroughList) {
                    // 若客户端记录了订单正在支付（即发起支付到支付服务器验证未完成时候玩家再次购买应拦截。之前的订单等待GP的callback进行处理）
                    if (!TextUtils.isEmpty(p.getPurchase_token())) {
                        ObterexError fe = ObterexError.GoogleIabAlreadyOwned;
                        fe.setProductId(productId);
                        fe.setThroughCargo(throughCargo);
                        delegate.onPurchaseError(fe);
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with GoogleIabAlreadyOwned PayThroughCargo= " +  p.toString());
                        return;
                    } else {
                        // 若客户端能查到记录，但是却没有存储过purchase token，那么客户端应该有异常。清理掉旧有sku下所有关联的数据（最新的数据应该在当前购买成功后插入进来）；
                        // 只需要删除旧数据，因为只是记录throughCargo，所以不会出现多个一样的purchaseToken旧数据。
                        ObterexDBInstance.getInstance().deletePayThroughCargoByObject(p);
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with clear PayThroughCargo= " +  p.toString());
                    }
                }
            }
            // 客户端没有记录的正常购买流程，插入记录。
            PayThroughCargo payThroughCargo = new PayThroughCargo();
            payThroughCargo.setSku_id(productId);
            payThroughCargo.setThrough_cargo(throughCargo);
            ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
        }
        // productId is read from skuDetails again on the new thread, and the flow is launched on
        // whatever activity is current at that moment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetail = skuDetails.get(productId);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail)
                        .build();
                billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);
            }
        }).start();
    }

    /**
     * Verifies a purchase the caller supplies as JSON. The signature field is taken out, the
     * remaining JSON becomes a Purchase, and the whole is posted with isNeedCallback false, so a
     * verified purchase is neither consumed nor reported to the delegate.
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void paymentServerApi(int type, String purchaseDataJson) {
        try {
            JoinPoint joinPoint = Factory.makeJP(paymentServerApiJoinPoint, this, this, Conversions.intObject(type), purchaseDataJson);
            AopProcesser aspect = AopProcesser.aspectOf();
            Annotation annotation = paymentServerApiAnnotation;
            if (annotation == null) {
                annotation = ObterexGoogleiabHelper.class.getDeclaredMethod("paymentServerApi", int.class, String.class).getAnnotation(ApiAnnotation.class);
                paymentServerApiAnnotation = annotation;
            }
            aspect.ApiAnnotationBefore(joinPoint, (ApiAnnotation) annotation);
            String productType = type == 0 ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
            JSONObject jsonPurchaseInfo;
            try {
                jsonPurchaseInfo = new JSONObject(purchaseDataJson);
                // getString throws JSONException when signature is absent; the inner catch prints
                // it and nothing is sent.
                String signatureStr = jsonPurchaseInfo.getString("signature");
                if(jsonPurchaseInfo.has("signature")) {
                    jsonPurchaseInfo.remove("signature");
                    // signature and type are removed before the JSON is rebuilt, so the signed
                    // data posted is the JSON without those two keys.
                    jsonPurchaseInfo.remove("type");
                    String jsonPurchaseInfoStr = jsonPurchaseInfo.toString();
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "jsonPurchaseInfo:" + jsonPurchaseInfoStr);
                }
                sendRequest(new Purchase(jsonPurchaseInfo.toString(), signatureStr), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * 发送支付验证请求至点点支付服务器
     *
     * @param purchase
     */
    private void sendRequest(final Purchase purchase, final boolean isNeedCallback) {
        // Posts a purchase to the payment server for verification. Status 1 with isNeedCallback
        // true deletes the token's database record and goes on to consumePurchase; any other
        // status reports UnsuccessfulPaymentResponsedata. Network errors and unparsable replies
        // call this method again, bounded through resendCounter by RESEND_TIME.
        int counter = 0;
        if(resendCounter.containsKey(purchase)) {
            counter = resendCounter.get(purchase);
        }

        // If still cannot connect to payment server after three retries, fail the purchase.
        if (counter == RESEND_TIME) {
            // The limit clears the purchase's counter before reporting, so a later call for the
            // same purchase starts again from zero.
            ObterexError fe = ObterexError.FailedToConnectPaymentServer;
            fe.setProductId(purchase.getSku());
            fe.setThroughCargo(throughCargo);
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed:" + fe.toJsonString());
            resendCounter.remove(purchase);
            if (delegate != null) {
                delegate.onPurchaseError(fe);
            }
            return;
        }

        // Stored before the post, so the retry from the error listener sees the higher count.
        counter++;
        resendCounter.put(purchase, counter);
        String productId = purchase.getSku();
        String  signature = purchase.getSignature();
        String  orderJson = purchase.getOriginalJson();
        String through_Cargo = throughCargo;
        // Cargo lookup order: the record bound to this purchase token, else the first record for
        // the SKU, else the static cargo of the latest buy; an empty stored value also falls back
        // to the static cargo.
        List<PayThroughCargo> payThroughCargos = ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        if (payThroughCargos != null && payThroughCargos.size() > 0) {
            through_Cargo = payThroughCargos.get(0).getThrough_cargo();
            if (TextUtils.isEmpty(through_Cargo)) {
                through_Cargo = throughCargo; // 还原reset
            }
        } else {
            List<PayThroughCargo> throughCargoBySKU = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (throughCargoBySKU != null && throughCargoBySKU.size() > 0) {
                through_Cargo = throughCargoBySKU.get(0).getThrough_cargo();
                if (TextUtils.isEmpty(through_Cargo)) {
                    through_Cargo = throughCargo;
                }
            }
        }

        // through_cargo and appservid are sent only when present, and amount and currency_code
        // only when the SKU's details are loaded.
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", paymentAppId);
        params.put("uid", ContextUtils.getCurrentUser().getUid());
        params.put("product_id", productId);
        params.put("signature", signature);
        params.put("signed_data", orderJson);
        if (!TextUtils.isEmpty(through_Cargo)) {
            params.put("through_cargo", through_Cargo);
        }
        if (requestServerId != null) {
            params.put("appservid",requestServerId);
        }
        /* 比较货币金额 在inapp subs都存在 */
        if (skuDetails.containsKey(productId)) {
            Double amount = Double.valueOf(skuDetails.get(productId).getPriceAmountMicros());
            String currenyCode = skuDetails.get(productId).getPriceCurrencyCode();
            // Example: priceAmountMicros 4990000 divided by 1000000 gives 4.99, posted as "4.99"
            // with the details' currency code.
            params.put("amount", String.valueOf(amount / 1000000));
            params.put("currency_code", currenyCode);
        }
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Buy sendRequest parameters = " + params.toString());
        // A new Volley queue is built per request on the current activity's context.
        RequestQueue queue = Volley.newRequestQueue(ContextUtils.getCurrentActivity());
        String service = paymentServerUrl;
        // A fresh id and start time per post tag this attempt in the monitoring traces sent from
        // both listeners.
        String request_id = UUID.randomUUID().toString();
        final String finalThrough_Cargo = through_Cargo;
        long requestStartTimeStamp = System.currentTimeMillis();
        ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without an integer status, or a status-1 reply without a data
                    // object, throws JSONException and is handled like a failed post.
                    int status = response.getInt("status");
                    //校验成功
                    if (status == 1) {
                        JSONObject data = response.getJSONObject("data");
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Request sent, try to consume purchase");
                        if (isNeedCallback) {
                            // The record is deleted before consuming, so a later buy of this SKU
                            // is no longer blocked as already owned.
                            ObterexDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken()); // 删除当前操作purchasetoken对应cargo
                            consumePurchase(purchase, data, finalThrough_Cargo);
                        }
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google iab Failed to send request from dd payment server ,sku:%s--orderid:%s---through_cargo:%s",purchase.getSku(),purchase.getOrderId(),finalThrough_Cargo));
                        ObterexError fe = ObterexError.UnsuccessfulPaymentResponsedata;
                        fe.setProductId(purchase.getSku());
                        fe.setThroughCargo(finalThrough_Cargo);
                        if (delegate != null) {
                            delegate.onPurchaseError(fe);
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed, try to re-send");
                    e.printStackTrace();
                    sendRequest(purchase, isNeedCallback);
                } finally {
                    // Runs after every parsed or unparsable response, so only error responses
                    // build the count up toward RESEND_TIME.
                    resendCounter.remove(purchase);
                    /* rum */
                    long requestEndTimeStamp = System.currentTimeMillis();
                    // Duration is the millisecond difference cast to int; response.length() counts
                    // the reply's top-level keys and is reported as the size.
                    int duration = (int) (requestEndTimeStamp - requestStartTimeStamp);
                    int responseSize = response.length();
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", service, "success", duration, 0, responseSize, "", request_id, "sdk", requestStartTimeStamp, requestEndTimeStamp);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed, try to re-send");
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Send request failed:" + error.getMessage());
                // Re-sent before the trace is recorded; the counter is not cleared here, so
                // repeated errors reach the RESEND_TIME limit.
                sendRequest(purchase, isNeedCallback);
                /* rum */
                long requestEndTimeStamp = System.currentTimeMillis();
                int duration = (int) (requestEndTimeStamp - requestStartTimeStamp);
                ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", service, "failure", duration, 0, 0, "", request_id, "sdk",requestStartTimeStamp , requestEndTimeStamp);
            }
        });
        queue.add(request);
    }

    /**
     * Consume purchase.
     *
     * @param purchase
     * @param purchaseData
     */
    private void consumePurchase(final Purchase purchase, final JSONObject purchaseData, final String throughCargo) {
        // Chooses how a verified purchase is finished, on a new thread: consumable INAPP products
        // and test-cancel matches are consumed, and everything else (subscriptions and
        // non-consumable INAPP) is acknowledged. A client that is not ready reports
        // GoogleIabFailedToBuy instead.
        if (billingClient == null || !billingClient.isReady()) {
            ObterexError fe = ObterexError.GoogleIabFailedToBuy;
            fe.setProductId(purchase.getSku());
            fe.setThroughCargo(throughCargo);
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "consumePurchase failed:" + fe.toJsonString());
            delegate.onPurchaseError(fe);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String productId = purchase.getSku();
                // 普通消耗型商品
                if (skuDetails.get(productId).getType().equals(BillingClient.SkuType.INAPP) && !isNonConsumpProduct(productId)) {
                    // Consuming makes the product buyable again; the delegate learns of success
                    // only from the consume callback.
                    consumeInApp(purchase, purchaseData, throughCargo);
                    return;
                }

                // 取消订阅测试用。
                if (isTestNonConsumpCancelProduct(productId)) {
                    // A test account listed for this product consumes even a non-consumable, so it
                    // can be bought again.
                    consumeInApp(purchase, purchaseData, throughCargo);
                    return;
                }

                // 订阅型商品or非订阅型商品
                consumeSubscription(purchase, purchaseData, throughCargo);
            }
        }).start();
    }
    /* 发送开启facebookPurchase的log */
    private void sendPurchaseLogToFacebook(String sku) {
        // Converts micros to units as in sendRequest; callers check skuDetails.containsKey for the
        // SKU first.
        Double amount = Double.valueOf(skuDetails.get(sku).getPriceAmountMicros());
        String currenyCode = skuDetails.get(sku).getPriceCurrencyCode();
        try {
            // Called by reflection with amount, currency and an empty map; if the class or method
            // is absent, the exception is caught and only logged.
            ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.social.facebook.ObterexFacebookHelper", "logPurchase", new Class[]{String.class, String.class, HashMap.class}, new Object[]{String.valueOf(amount / 1000000), currenyCode, new HashMap()});
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("facebook LogPurchase amount:%s,currencyCode:%s,sku:%s", String.valueOf(amount / 1000000), currenyCode, sku));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("ObterexFacebookHelper module not support(%s)", e.fillInStackTrace()));
        }
    }

    /**
     * Consume in app purchase.
     *
     * @param purchase
     * @param purchaseData
     */
    private void consumeInApp(final Purchase purchase,final JSONObject purchaseData,final String throughCargo) {
        // Consumes a verified purchase by token with the cargo as developer payload. On OK it
        // reports onPurchaseSuccess, logs the payment, optionally logs to the social helper and
        // clears the pending entry; otherwise it reports and logs a failure.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "consumeInApp:" + purchase.getSku());
        final String productId = purchase.getSku();
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(throughCargo).build(); // 添加透传参数
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, final String purchaseToken) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    // Success order matters: the delegate is told first, then the payment log gets
                    // the server's data marked as googleiap.
                    delegate.onPurchaseSuccess(productId, throughCargo);
                    /* 设置支付类型表示为googleiap支付 */
                    try {
                        purchaseData.put("type", "googleiap");
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, purchaseData, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isFacebookPurchase && skuDetails.containsKey(purchase.getSku())) {
                        sendPurchaseLogToFacebook(productId);
                    }

                    // Uses the token returned by the consume callback to drop the entry cached in
                    // onPurchasesUpdated.
                    if (purchaseingList != null && purchaseingList.size() > 0 && purchaseingList.containsKey(purchaseToken)) {
                        purchaseingList.remove(purchaseToken); // testlog : 测试删除未处理订单
                    }

                } else {
                    // The error carries the consume code as extra and mBuyProductid, the product
                    // of the latest buy call.
                    ObterexError fe = ObterexError.GoogleIabFailedToBuy;
                    fe.setExtra("consume fail:" + code);
                    fe.setProductId(mBuyProductid);
                    fe.setThroughCargo(throughCargo);
                    delegate.onPurchaseError(fe);
                    JSONObject errorjson = new JSONObject();
                    try {
                        errorjson.put("error_original", "google");
                        errorjson.put("errorMessage", fe.toJsonString());
                        errorjson.put("type", "googleiap");
                        errorjson.put("throughCargo", throughCargo);
                        ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, errorjson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Consume subscription purchase.
     *
     * @param purchase
     * @param purchaseData
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject purchaseData,final String throughCargo) {
        // Acknowledges a verified purchase so the player keeps it, with the same success and
        // failure reporting as consumeInApp.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "consumeSubscription:" + purchase.getSku());
        final String productId = purchase.getSku();
        final String pToken = purchase.getPurchaseToken();
        // Only a purchased, not yet acknowledged purchase is acknowledged; a pending or already
        // acknowledged one passes with no delegate call.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            // Grant entitlement to the user.
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(pToken);
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int code = billingResult.getResponseCode();
                    if (code == BillingClient.BillingResponseCode.OK) {
                        delegate.onPurchaseSuccess(productId, throughCargo);
                        /* 设置支付类型表示为googleiap支付 */
                        try {
                            purchaseData.put("type", "googleiap");
                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, purchaseData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isFacebookPurchase && skuDetails.containsKey(purchase.getSku())) {
                            sendPurchaseLogToFacebook(productId);
                        }
                        /* testlog：测试处理未消耗订单 */
                        if (purchaseingList != null && purchaseingList.size() > 0 && purchaseingList.containsKey(pToken)) {
                            // pToken comes from the purchase itself, since the acknowledge
                            // callback returns no token.
                            purchaseingList.remove(pToken);
                        }

                    } else {
                        // Unlike consumeInApp, the error's product id here is the purchase's own
                        // SKU.
                        ObterexError fe = ObterexError.GoogleIabFailedToBuy;
                        fe.setExtra("consume fail:" + code);
                        fe.setProductId(purchase.getSku());
                        fe.setThroughCargo(throughCargo);
                        delegate.onPurchaseError(fe);
                        JSONObject errorjson = new JSONObject();
                        try {
                            errorjson.put("error_original", "google");
                            errorjson.put("errorMessage", fe.toJsonString());
                            errorjson.put("type", "googleiap");
                            errorjson.put("throughCargo", throughCargo);
                            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, errorjson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
    /* 由sdk发起查询 订阅 非消耗是否存在onGoingOrders*/
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        // Starts a fresh ongoing-orders check. It clears onGoingOrders and the counter, then scans
        // SUBS and, when a non-consumable list exists, INAPP as well, each on its own thread.
        // Collected orders reach the delegate through onCheckOnGoingSubScriptOrder.
        try {
            JoinPoint joinPoint = Factory.makeJP(onCheckOnGoingSubscriptOrdersJoinPoint, this, this);
            AopProcesser aspect = AopProcesser.aspectOf();
            Annotation annotation = onCheckOnGoingSubscriptOrdersAnnotation;
            if (annotation == null) {
                annotation = ObterexGoogleiabHelper.class.getDeclaredMethod("onCheckOnGoingSubscriptOrders", new Class[0]).getAnnotation(ApiAnnotation.class);
                onCheckOnGoingSubscriptOrdersAnnotation = annotation;
            }
            aspect.ApiAnnotationBefore(joinPoint, (ApiAnnotation) annotation);
            // Dropping the old array means entries from earlier checks are not reported again;
            // checkOngoingPurchases recreates it.
            onGoingOrders = null;
            /* 如果非消耗列表存在，同时查询订阅和非消耗商品 */
            if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0) {
                // Any non-null non-consumable list, even an empty one, selects the two-scan
                // branch, since size() >= 0 holds for every list.
                mAtomicInteger = new AtomicInteger(0); // 原子计数
                checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
                checkOngoingPurchases(BillingClient.SkuType.INAPP, true);
            } else {
                mAtomicInteger = new AtomicInteger(0); // 原子计数
                checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Ends the connection only when the client is ready; afterwards helperStarted is false and the
     * client null, so buy fails until startHelper runs again.
     */
    @Override
    public void onUserLogout() {
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                billingClient = null;
            }
        }
    }

    /**
     * Same teardown as onUserLogout; a client that is not ready is left untouched and
     * helperStarted keeps its value.
     */
    @Override
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                billingClient = null;
            }
        }
    }

    /**
     * Returns the one instance created when the class is loaded.
     */
    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    static {
        // Static blocks run in textual order, so the join points in the first block exist before
        // this instance is created.
        instance = new ObterexGoogleiabHelper();
    }

    /**
     * True from a successful connection setup until logout or destroy.
     */
    @Override
    public boolean canMakePurchases() {
        return helperStarted;
    }

    /**
     * Reads payment settings under this instance's lock. payment_app_id and payment_server_url are
     * required: getString throws JSONException when either is missing, which propagates before
     * helperInitialized is set. The optional keys tune currencies, test accounts, the backup URL
     * and the social purchase log.
     */
    @Override
    public void initialize(JSONObject params) throws Exception {
        synchronized(this) {
            paymentAppId = params.getString("payment_app_id");
            paymentServerUrl = params.getString("payment_server_url");
            int i = 0;
            String paymentServerUrlBackUp = null;
            /* 支付货币白名单, 如果存在白名单，不存在则不验证是否为白名单货币 */
            if (params.has("currency_white_list")) {
                // A missing key or an empty array leaves currencyWhiteList unchanged, so no
                // currency check happens when none was set before.
                JSONArray whiteList = params.getJSONArray("currency_white_list");
                if (whiteList != null && whiteList.length() > 0) {
                    currencyWhiteList = new ArrayList<>(whiteList.length());
                    for (int j = 0; j < whiteList.length(); j++) {
                        currencyWhiteList.add(whiteList.getString(j));
                    }
                }
            }
            // Reuses i, declared above, as the index; each call builds a new list holding every
            // entry of the array.
            if (params.has("test_nonconsume_cannel")) {
                JSONArray orignal = params.getJSONArray("test_nonconsume_cannel");
                testNonConsumeCannelList = new ArrayList<>();
                while (i  < orignal.length()) {
                    testNonConsumeCannelList.add(orignal.getString(i));
                    i++;
                }
            }
            if (params.has("payment_server_url_backup")) {
                paymentServerUrlBackUp = params.getString("payment_server_url_backup");
            }
            if (params.has("send_facebook_purchase")) {
                isFacebookPurchase = params.getBoolean("send_facebook_purchase");
            }
            // The payment host is probed only when a backup config endpoint is configured.
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                String[] urls = paymentServerUrl.split("/");
                if (urls.length > 0) {
                    final String finalPaymentServerUrlBackUp = paymentServerUrlBackUp;
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isConnected) {
                            if (!isConnected) {
                                // A not-connected result switches all later verification posts to
                                // the backup URL, which is null if payment_server_url_backup was
                                // absent.
                                paymentServerUrl = finalPaymentServerUrlBackUp;
                            }
                        }
                    }, urls[2]);
                }
            }
            // Inherited from BasePaymentHelper and set last, so an exception earlier in this
            // method leaves it unchanged.
            helperInitialized = true;
        }
    }

    /* 不经包装地重新抛出已检查异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter T does no check at run time, so the original Throwable,
        // checked or not, leaves unchanged; the RuntimeException return type lets callers write
        // throw rethrow(t).
        throw (T) thrown;
    }

}
