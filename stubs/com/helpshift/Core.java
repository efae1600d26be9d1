package com.helpshift;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

/**
 * Stand-in for Helpshift's core: the Helpshift service is not rebuilt; it keeps what it was
 * handed so that a run can see it.
 */
public class Core {
    public static Support provider;
    public static String appId;
    public static InstallConfig installConfig;
    public static String deviceToken;
    public static Bundle lastPush;

    public static void init(Support support) {
        provider = support;
    }

    public static void install(Application application, String apiKey, String domain, String appId,
                               InstallConfig config) throws InstallException {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            throw new InstallException("app id, api key and domain are required");
        }
        Core.appId = appId;
        installConfig = config;
    }

    public static boolean isInstalled() {
        return appId != null;
    }

    public static void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    /**
     * Only stores the bundle, while Helpshift's handlePush shows the push's notification.
     */
    public static void handlePush(Context context, Bundle bundle) {
        lastPush = bundle;
    }
}
