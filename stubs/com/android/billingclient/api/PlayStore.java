package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play store behind the billing client: the products on sale and the owned
 * purchases, kept in memory. A billing flow answers unpaid unless a test's own call set the next
 * one paid.
 */
public class PlayStore {
    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final Map<String, JSONObject> owned = new HashMap<>();
    private static boolean nextFlowPaid;
    private static int connectionResponse = BillingClient.BillingResponseCode.OK;
    private static KeyPair signingKey;

    /** Puts a product on sale, from its JSON (see SkuDetails). */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    /** The next billing flow is paid for; only a test calls this. */
    public static synchronized void setNextFlowPaid() {
        nextFlowPaid = true;
    }

    /** The code that startConnection answers, OK unless a test sets another. */
    public static synchronized void setConnectionResponse(int code) {
        connectionResponse = code;
    }

    /** Forgets products, purchases and settings. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        nextFlowPaid = false;
        connectionResponse = BillingClient.BillingResponseCode.OK;
    }

    static synchronized int connectionResponse() {
        return connectionResponse;
    }

    static synchronized List<SkuDetails> products(List<String> skus, String type) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(type)) {
                list.add(details);
            }
        }
        return list;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            SkuDetails details = products.get(json.optString("productId"));
            if (details != null && details.getType().equals(type)) {
                list.add(purchase(json));
            }
        }
        return list;
    }

    static synchronized boolean isOwned(String sku) {
        for (JSONObject json : owned.values()) {
            if (json.optString("productId").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** A new purchase of the product when the flow is paid for, else null. */
    static synchronized Purchase pay(SkuDetails details) {
        if (!nextFlowPaid) {
            return null;
        }
        nextFlowPaid = false;
        JSONObject json = new JSONObject();
        try {
            String token = UUID.randomUUID().toString();
            json.put("orderId", "GPA." + token.substring(0, 8));
            json.put("productId", details.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(json.optString("purchaseToken"), json);
        return purchase(json);
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        JSONObject json = owned.get(purchaseToken);
        if (json == null) {
            return false;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The purchase with its data signed by the store's own key. */
    private static Purchase purchase(JSONObject json) {
        try {
            // One RSA key is made per process. Real purchases are signed with the app's own
            // license key, so these signatures will not verify against the app's key.
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            String data = json.toString();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return new Purchase(data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
