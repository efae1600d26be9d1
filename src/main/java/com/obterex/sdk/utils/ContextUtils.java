/*
 * Process-wide static holders without synchronization, each null until its setter runs. The launch
 * activity sets the activity, and the game sets the user and game id.
 */
package com.obterex.sdk.utils;

import android.app.Activity;

import com.obterex.sdk.internal.UserInfo;

/**
 * The running game activity, the logged-in user and the game's id.
 */
public class ContextUtils {
    private static Activity currentActivity;
    private static UserInfo currentUser;
    private static String gameId;

    /**
     * ObterexDBInstance and SystemUtil dereference this without a null check, so it must be set
     * before they run.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public static String getGameId() {
        return gameId;
    }

    public static void setGameId(String id) {
        gameId = id;
    }
}
