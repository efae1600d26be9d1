package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.Core;

/**
 * Stand-in for Helpshift's support screens: it shows no screen; it keeps the language, the user
 * and the last screen asked for, and an unread count that a run sets.
 */
public class Support {
    private static final Support instance = new Support();
    public static String sdkLanguage;
    public static String userIdentifier;
    public static String shownScreen;
    public static Activity shownActivity;
    public static ApiConfig shownConfig;
    private static int notificationCount;

    public static class EnableContactUs {
        public static final Integer AFTER_VIEWING_FAQS = 2;
    }

    public static Support getInstance() {
        return instance;
    }

    public static void setSDKLanguage(String language) {
        sdkLanguage = language;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        show("conversation", activity, config);
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show("faqs", activity, config);
    }

    private static void show(String screen, Activity activity, ApiConfig config) {
        shownScreen = screen;
        shownActivity = activity;
        shownConfig = config;
    }

    /** The unread count that the Helpshift server would report. */
    public static void setNotificationCount(int count) {
        notificationCount = count;
    }

    /** The cached unread count. */
    public static Integer getNotificationCount() {
        return notificationCount;
    }

    /** Answers the server's count through success, or calls failure while Helpshift is not installed. */
    public static void getNotificationCount(Handler success, Handler failure) {
        if (!Core.isInstalled()) {
            failure.sendMessage(failure.obtainMessage());
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("value", notificationCount);
        bundle.putBoolean("cache", false);
        Message message = success.obtainMessage();
        message.obj = bundle;
        success.sendMessage(message);
    }
}
