/*
 * Supplies the language tag for the SDK and holds a settable backup config endpoint, which is
 * empty until set.
 */
package com.obterex.sdk.utils;

import com.obterex.sdk.ObterexSdk;

import java.util.Locale;

public class RuntimeConstantsUtils {
    private static String configEndpointBackup = "";

    /** The game's language code, else the device's language tag. */
    public static String getLanguageTag() {
        String code = ObterexSdk.getGameLanguageCode();
        // The two forms differ: a game code looks like zh_TW, while a device tag looks like en-US.
        return code != null ? code : Locale.getDefault().toLanguageTag();
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    public static void setConfigEndpointBackup(String endpoint) {
        configEndpointBackup = endpoint;
    }
}
