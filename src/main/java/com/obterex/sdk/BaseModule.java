/*
 * Base of SDK modules: subclasses parse their config in initialize, and by default no login is
 * required while logout and destroy do nothing.
 */
package com.obterex.sdk;

import org.json.JSONObject;

/**
 * A module of the SDK, set up from its part of the game's config.
 */
public abstract class BaseModule {
    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onUserLogout() {
    }

    public void onDestroy() {
    }
}
