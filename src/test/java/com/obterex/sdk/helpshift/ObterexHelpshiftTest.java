/*
 * Tests the Helpshift module by reading back what it handed to Core and Support: install settings,
 * language and user, conversation and FAQ configs with user metadata and tags, unread counts, and
 * push data. setUp launches an activity, sets the user and game id, clears the game language and
 * the last shown screen, and initializes the shared instance with no prefix, so every test starts
 * from the same state. The device locale is restored afterwards because one test changes it.
 */
package com.obterex.sdk.helpshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.helpshift.support.flows.ConversationFlow;
import com.helpshift.support.flows.Flow;
import com.obterex.launchactivity.DDUnityLaunchActivity;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObterexHelpshiftTest {
    /**
     * This is the shared instance, so its state carries across tests unless setUp resets it.
     */
    private final ObterexHelpshift helpshift = ObterexHelpshift.getInstance();
    private DDUnityLaunchActivity activity;
    private final Locale deviceLocale = Locale.getDefault();

    /**
     * All four keys are set, and only the prefix varies to test the form of the metadata.
     */
    private static JSONObject config(String prefix) throws JSONException {
        return new JSONObject().put("helpshift_app_id", "app_1").put("helpshift_app_key", "key_1")
                .put("helpshift_domain", "game.example.com").put("helpshift_prefix", prefix);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        ContextUtils.setCurrentUser(new UserInfo("u42", true, "3", "s7", "g9", "Hero", "12"));
        ContextUtils.setGameId("1001");
        // Cleared because an earlier initialize may have stored a language taken from the locale.
        ObterexSdk.setGameLanguage(null);
        // Cleared so a test can tell whether anything was shown.
        Support.shownScreen = null;
        helpshift.initialize(config(""));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void setUpInstallsHelpshiftWithLanguageAndUser() throws Exception {
        assertEquals("app_1", Core.appId);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Core.installConfig.screenOrientation);
        assertTrue(Core.installConfig.enableInAppNotification);
        // The device locale is English here, so the language is en.
        assertEquals("en", Support.sdkLanguage);
        assertEquals("u42", Support.userIdentifier);

        // A Traditional Chinese device locale makes initialize set the game language to zh_TW and
        // hand that value to Helpshift.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        helpshift.initialize(config(""));
        assertEquals("zh_TW", ObterexSdk.getGameLanguageCode());
        assertEquals("zh_TW", Support.sdkLanguage);

        try {
            // A config missing helpshift_domain must fail with JSONException rather than set up
            // without it.
            helpshift.initialize(new JSONObject().put("helpshift_app_id", "app_1").put("helpshift_app_key", "key_1"));
            fail("a config without helpshift_domain is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void conversationCarriesUserMetadataAndTagsWithAndWithoutPrefix() throws Exception {
        // A new instance that was never initialized must show nothing.
        new ObterexHelpshift().showConversation();
        assertNull(Support.shownScreen);

        helpshift.showConversation();
        assertEquals("conversation", Support.shownScreen);
        assertSame(activity, Support.shownActivity);
        // Without a prefix, values are used bare: Game ID is 1001 and Obterex ID is the uid.
        Map<String, Object> data = Support.shownConfig.customMetadata.data;
        assertEquals("1001", data.get("Game ID"));
        assertEquals("u42", data.get("Obterex ID"));
        assertEquals("s7", data.get("Game Server ID"));
        assertEquals("Hero", data.get("Game User Name"));
        // Tags are the language tag, Paid User for a paid user, and vip followed by the vip level,
        // giving vip3.
        assertArrayEquals(new String[]{"en-US", "Paid User", "vip3"}, Support.shownConfig.customMetadata.tags);

        // With prefix hs_, each value gains the prefix and, except for the uid, a word: hs_ + id +
        // 1001, hs_ + server + s7 and hs_ + user + g9.
        helpshift.initialize(config("hs_"));
        helpshift.showConversation();
        data = Support.shownConfig.customMetadata.data;
        assertEquals("hs_id1001", data.get("Game ID"));
        assertEquals("hs_u42", data.get("Obterex ID"));
        assertEquals("hs_servers7", data.get("Game Server ID"));
        assertEquals("hs_userg9", data.get("Game User ID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void faqsAreShownWithAContactUsFlowForEachCategory() {
        helpshift.showFAQs();
        assertEquals("faqs", Support.shownScreen);
        // Contact us is offered only after the user has looked at the FAQs.
        assertEquals(Support.EnableContactUs.AFTER_VIEWING_FAQS, Support.shownConfig.toMap().get("enableContactUs"));
        List<Flow> flows = Support.shownConfig.customContactUsFlows;
        String[] categories = activity.getResources().getStringArray(com.obterex.sdk.R.array.helpshift_categories);
        String[] tags = activity.getResources().getStringArray(com.obterex.sdk.R.array.helpshift_tags);
        // There is one flow per category, in the same order.
        assertEquals(categories.length, flows.size());
        for (int i = 0; i < categories.length; i++) {
            ConversationFlow flow = (ConversationFlow) flows.get(i);
            assertEquals(categories[i], flow.label);
            assertEquals(true, flow.config.get("requireEmail"));
            Map<String, Object> metadata = (Map<String, Object>) flow.config.get("hs-custom-metadata");
            assertEquals("u42", metadata.get("Obterex ID"));
            // Each flow's tags are the common tags plus the entry of helpshift_tags at the same
            // index, so the two arrays are paired by position.
            assertArrayEquals(new String[]{"en-US", "Paid User", "vip3", tags[i]}, (String[]) metadata.get("hs-tags"));
        }
    }

    @Test
    public void unreadCountComesFromTheServerOrElseTheCache() {
        // -1 marks a callback that never ran.
        final int[] counts = {-1, -1};
        helpshift.setDelegate(new ObterexHelpshift.Delegate() {
            public void unreadServerCount(int count) { counts[0] = count; }
            public void unreadCacheCount(int count) { counts[1] = count; }
        });
        // Sets the count that the server query answers with.
        Support.setNotificationCount(4);
        helpshift.RequestUnreadMessageCount(true);
        // Delivery is posted to the main looper, so the looper must run before the counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, counts[0]);
        // A server answer must not also call the cache callback.
        assertEquals(-1, counts[1]);

        Core.appId = null; // Helpshift not installed: the failure handler answers
        helpshift.RequestUnreadMessageCount(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The cache callback answers with 4, the count seen by the earlier request.
        assertEquals(4, counts[1]);
    }

    @Test
    public void pushTokenAndMessagesReachHelpshift() {
        Bundle token = new Bundle();
        token.putString("reg_id", "device-token");
        // The token is read from the reg_id key of the bundle.
        helpshift.registerDeviceToken(token);
        assertEquals("device-token", Core.deviceToken);
        Bundle push = new Bundle();
        push.putString("origin", "helpshift");
        helpshift.handlePush(activity, push);
        // The push bundle is passed on as the same object.
        assertSame(push, Core.lastPush);
    }
}
