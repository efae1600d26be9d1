/*
 * Tests ObterexError lookups and texts. Its constants are shared enum singletons whose extra,
 * product id and through cargo can be changed, so each test sets the fields it reads instead of
 * trusting earlier state.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.obterex.launchactivity.DDUnityLaunchActivity;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObterexErrorTest {

    @Test
    public void fromCodeTakesTheFirstDeclaredAndFallsBackToUnspecific() {
        assertSame(ObterexError.FailedToBindWithSocialID, ObterexError.fromCode(1124));
        assertSame(ObterexError.GoogleIabAlreadyOwned, ObterexError.fromCode(3106));
        // An unknown code, 7 here, must come back as ErrorUnspecific rather than null.
        assertSame(ObterexError.ErrorUnspecific, ObterexError.fromCode(7));
    }

    @Test
    public void errorMsgAppendsOnlyANonEmptyExtra() {
        ObterexError error = ObterexError.LoginFailed;
        // An empty extra adds nothing, while a non-empty one is joined after a comma, giving Login
        // failed,timeout.
        error.setExtra("");
        assertEquals("Login failed", error.getErrorMsg());
        error.setExtra("timeout");
        assertEquals("Login failed,timeout", error.getErrorMsg());
    }

    @Test
    public void localizedMsgReadsTheErrorStringsOfTheCurrentActivity() {
        // Launching an activity sets the ContextUtils activity that localized texts are read from.
        Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        // createNewError gives back the shared ErrorUnspecific with its message replaced by the
        // argument, while its localized text stays the resource string.
        ObterexError error = ObterexError.createNewError("helpshift");
        assertSame(ObterexError.ErrorUnspecific, error);
        assertEquals("helpshift", error.getErrorMsg());
        assertEquals("Unspecific error", error.getLocalizedErrorMsg());
        assertEquals("Failed to connect to config server", ObterexError.FailedToConnectToConfigServer.getLocalizedErrorMsg());
        // 105 has no string
        assertEquals("Reflection error", ObterexError.ReflectionError.getLocalizedErrorMsg());
        // Without an activity, the localized text falls back to the plain message.
        ContextUtils.setCurrentActivity(null);
        assertEquals("helpshift", error.getLocalizedErrorMsg());
    }

    @Test
    public void toJsonStringWritesOnlyTheOptionalFieldsThatAreSet() throws Exception {
        ObterexError error = ObterexError.WrongEmail;
        // Unlike getErrorMsg, the JSON keeps an empty extra as an empty string because it was set.
        error.setExtra("");
        error.setProductId("gem_100");
        error.setThroughCargo("order-1");
        JSONObject json = new JSONObject(error.toJsonString());
        assertEquals(1104, json.getInt("errorCode"));
        assertEquals("Invalid email", json.getString("errorMsg"));
        assertEquals("", json.getString("extra"));
        assertEquals("gem_100", json.getString("productid"));
        assertEquals("order-1", json.getString("through"));

        // Nothing is set on WrongPassword, so only errorCode and errorMsg appear.
        JSONObject bare = new JSONObject(ObterexError.WrongPassword.toJsonString());
        assertEquals(2, bare.length());
        assertFalse(bare.has("extra"));
    }
}
