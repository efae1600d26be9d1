/*
 * Holds the game's chosen language for the whole process and writes payment events to the log.
 */
package com.obterex.sdk;

import com.obterex.sdk.utils.LogUtil;

import org.json.JSONObject;

public class ObterexSdk {
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();
    /**
     * Static and shared by all callers; null means none chosen, and RuntimeConstantsUtils then
     * falls back to the device locale.
     */
    private static ObterexLanguage gameLanguage;

    public enum ObterexLanguage {
        /**
         * Codes use an underscore, as in zh_CN, unlike hyphenated device tags such as en-US.
         */
        SimplifiedChinese("zh_CN"),
        TraditionalChinese("zh_TW");

        private final String code;

        ObterexLanguage(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** null until the game's language is set. */
    public static String getGameLanguageCode() {
        return gameLanguage == null ? null : gameLanguage.getCode();
    }

    public static void setGameLanguage(ObterexLanguage language) {
        gameLanguage = language;
    }

    /** Writes the payment event: the purchase data on success, the error otherwise. */
    public static void logPayment(String sku, String orderId, String throughCargo, JSONObject purchaseData, JSONObject errorJson) {
        // A non-null errorJson alone picks the error level; purchaseData is printed either way, as
        // null when missing.
        LogUtil.terminal(errorJson == null ? LogUtil.LogType.d : LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG,
                String.format("payment sku:%s orderId:%s throughCargo:%s data:%s error:%s", sku, orderId, throughCargo, purchaseData, errorJson));
    }
}
