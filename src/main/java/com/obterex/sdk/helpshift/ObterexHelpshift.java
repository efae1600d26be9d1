package com.obterex.sdk.helpshift;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.helpshift.support.flows.ConversationFlow;
import com.helpshift.support.flows.Flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ObterexHelpshift extends BaseModule {
    private static final String SERVER_COUNT = "server_count";
    private static final String LOG_TAG = ObterexHelpshift.class.getSimpleName();
    private static final ObterexHelpshift instance = new ObterexHelpshift();

    private static String hsAppId, hsAppKey, hsDomain;
    private Locale mCurLocale;
    private boolean ismoduleInitialized = false;
    private boolean isHelpshiftInstalled = false;

    private String hsPrefix = "";

    private Delegate mDelegate;

    public static ObterexHelpshift getInstance() {
        return instance;
    }

    @ApiAnnotation(clazz = "ObterexSdk")
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initialize(JSONObject jsonObject) throws Exception {
        String version = "7.6.2";

        LogUtil.terminal(LogUtil.LogType.d, null,
                LOG_TAG, "helpshift library version = " + version);

        hsAppId = jsonObject.getString("helpshift_app_id");
        hsAppKey = jsonObject.getString("helpshift_app_key");
        hsDomain = jsonObject.getString("helpshift_domain");
        if (jsonObject.has("helpshift_prefix")) {
            hsPrefix = jsonObject.getString("helpshift_prefix");
        }

        initHelpshift();
        try {

            //Get game language code
            String languagecode = ObterexSdk.getGameLanguageCode();
            if (languagecode == null) {
                languagecode = Locale.getDefault().toLanguageTag();
            }
            if (languagecode.equals("zh-CN")) {
                ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.SimplifiedChinese);
            } else if (languagecode.equals("zh-TW")) {
                ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.TraditionalChinese);
            }

            LogUtil.terminal(LogUtil.LogType.d, null,
                    LOG_TAG, "helpshift languagecode:" + getGameLang());
            Support.setSDKLanguage(getGameLang());
            Support.setUserIdentifier(ContextUtils.getCurrentUser().getUid());

            ismoduleInitialized = isHelpshiftInstalled;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //helpshift initial
    public void initHelpshift() {
        Core.init(Support.getInstance());
        Activity baseActivity = ContextUtils.getCurrentActivity();
        int orientation;
        if (baseActivity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        InstallConfig installConfig = new InstallConfig.Builder()
                .setScreenOrientation(orientation)
                .setEnableInAppNotification(true)
                .build();
        try {
            Core.install(ContextUtils.getCurrentActivity().getApplication(), hsAppKey, hsDomain, hsAppId, installConfig);
            isHelpshiftInstalled = true;
        } catch (InstallException e) {
            ismoduleInitialized = false;
            isHelpshiftInstalled = false;
            LogUtil.terminal(LogUtil.LogType.d, null,
                    LOG_TAG, "InstallException:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private HashMap<String, Object> getHelpshiftMetadata() {
        HashMap<String, Object> configMetaData = new HashMap<String, Object>();
        ArrayList<String> tags = new ArrayList<String>();
        UserInfo user = ContextUtils.getCurrentUser();

        tags.add(RuntimeConstantsUtils.getLanguageTag());
        if (user.isPaidUser()) {
            tags.add("Paid User");
        }
        if (user.getVipLevel() != null) {
            tags.add("vip" + user.getVipLevel());
        }

        configMetaData.put("Game ID", TextUtils.isEmpty(hsPrefix) ? ContextUtils.getGameId() : hsPrefix + "id" + ContextUtils.getGameId());
        configMetaData.put("Obterex ID", TextUtils.isEmpty(hsPrefix) ? user.getUid() : hsPrefix + user.getUid());
        configMetaData.put("Game Server ID", TextUtils.isEmpty(hsPrefix) ? user.getGameServerId() : hsPrefix + "server" + user.getGameServerId());
        configMetaData.put("Game User ID", TextUtils.isEmpty(hsPrefix) ? user.getGameUserId() : hsPrefix + "user" + user.getGameUserId());
        configMetaData.put("Game User Name", user.getGameUserName());
        configMetaData.put("Game User VIP Level", user.getVipLevel());
        configMetaData.put("Game User Level", user.getLevel());
        configMetaData.put("hs-tags", tags.toArray(new String[tags.size()]));

        return configMetaData;
    }

    private String[] getTagsData() {
        ArrayList<String> tags = new ArrayList<String>();
        UserInfo user = ContextUtils.getCurrentUser();

        tags.add(RuntimeConstantsUtils.getLanguageTag());
        if (user.isPaidUser()) {
            tags.add("Paid User");
        }
        if (user.getVipLevel() != null) {
            tags.add("vip" + user.getVipLevel());
        }

        return tags.toArray(new String[tags.size()]);
    }

    @ApiAnnotation(clazz = "ObterexHelpshift")
    public void showConversation() {
        if (!ismoduleInitialized) {
            LogUtil.terminal(LogUtil.LogType.d, null,
                    LOG_TAG, "[Obterex error]: helpshift module isn`t inited");
            return;
        }
        try {
            HashMap<String, Object> configMetaData = getHelpshiftMetadata();
            ApiConfig helpshiftConfig = new ApiConfig.Builder()
                    .setRequireEmail(true)
                    .setShowSearchOnNewConversation(true)
                    .setShowConversationResolutionQuestion(false)
                    .setCustomMetadata(new Metadata(configMetaData, getTagsData()))
                    .build();

            Support.setSDKLanguage(getGameLang());
            Support.showConversation(ContextUtils.getCurrentActivity(), helpshiftConfig);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.fillInStackTrace();
        }
    }

    @ApiAnnotation(clazz = "ObterexHelpshift")
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void showFAQs() {
        if (!ismoduleInitialized) {
            LogUtil.terminal(LogUtil.LogType.d, null,
                    LOG_TAG, "[Obterex error]: helpshift module isn`t inited");
            return;
        }
        try {
            HashMap<String, Object> configMetaData = getHelpshiftMetadata();
            ApiConfig.Builder helpshiftConfigBuilder = new ApiConfig.Builder();
            ApiConfig helpshiftConfig = helpshiftConfigBuilder
                    .setRequireEmail(true)
                    .setShowSearchOnNewConversation(true)
                    .setEnableContactUs(Support.EnableContactUs.AFTER_VIEWING_FAQS)
                    .setCustomMetadata(new Metadata(configMetaData, getTagsData()))
                    .build();

            Map<String, Object> configMap = helpshiftConfig.toMap();
            Activity baseActivity = ContextUtils.getCurrentActivity();
            // Store the locale of the parent activity,use for Contact Us Flow Change
            Resources activityResources = baseActivity.getResources();
            mCurLocale = activityResources.getConfiguration().locale;

            //Get Game language
            String gameLang = getGameLang();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "gameLang " + gameLang);
            Resources tmpResources = getResourcesByLocale(activityResources, gameLang);

            //Use the language of the game to get the corresponding language resource Contact Us Flow
            String[] faqs_categories = tmpResources.getStringArray(
                    ResourceUtils.getArrayId(ContextUtils.getCurrentActivity(), "helpshift_categories"));
            String[] faqs_tags = tmpResources.getStringArray(
                    ResourceUtils.getArrayId(ContextUtils.getCurrentActivity(), "helpshift_tags"));

            List<Flow> contactUsFlows = new ArrayList<Flow>();
            if (faqs_categories.length != faqs_tags.length) {
                LogUtil.terminal(LogUtil.LogType.d, null,
                        LOG_TAG, "helpshift_categories LEN != helpshift_tags LEN");
            }
            int len = Math.min(faqs_tags.length, faqs_categories.length);
            for (int i = 0; i < len; i++) {
                HashMap<String, Object> configCopy = new HashMap<>(configMetaData);
                String[] tagcopy = getTagsData();
                String[] tmpTags = Arrays.copyOf(tagcopy, tagcopy.length + 1);
                tmpTags[tmpTags.length - 1] = faqs_tags[i];
                configCopy.put("hs-tags", tmpTags);
                Map<String, Object> metaData = new HashMap<>(configMap);
                metaData.put("hs-custom-metadata", configCopy);

                Flow helpshiftFlow = new ConversationFlow(faqs_categories[i], metaData);
                contactUsFlows.add(helpshiftFlow);
            }

            //set categories
            helpshiftConfigBuilder.setExtras(configMap);
            helpshiftConfigBuilder.setCustomContactUsFlows(contactUsFlows);
            helpshiftConfig = helpshiftConfigBuilder.build();
            //Get game language code
            String sdkLang = ObterexSdk.getGameLanguageCode();
            if (sdkLang == null) {
                sdkLang = Locale.getDefault().getLanguage();
            }
            Support.setSDKLanguage(sdkLang);
            Support.showFAQs(ContextUtils.getCurrentActivity(), helpshiftConfig);
            resetLocale(activityResources);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerDeviceToken(Bundle bundle) {
        Core.registerDeviceToken(ContextUtils.getCurrentActivity(), bundle.getString("reg_id"));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getGameLang() {
        //Get game language code
        String languagecode = ObterexSdk.getGameLanguageCode();
        //Set Game language
        try {
            String languageTag = languagecode;
            if (languageTag == null) {
                languageTag = Locale.getDefault().toLanguageTag();
            }
            if (languageTag.equals("zh-CN")) {
                ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.SimplifiedChinese);
            } else if (languageTag.equals("zh-TW")) {
                ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.TraditionalChinese);
            }
        } catch (NoSuchMethodError ex) {}
        String gameLang = languagecode;
        if (gameLang == null) {
            gameLang = Locale.getDefault().getLanguage();
        }
        return gameLang;
    }

    //call this method whenever you get a push notification from Helpshift servers
    public void handlePush(Context context
            , Bundle bundle) {
        Core.handlePush(context, bundle);
    }

    //can use this method to check the current count of unread messages from support and show the same
    //in the application to the user, say near the menu option containing Support
    @ApiAnnotation(clazz = "ObterexHelpshift")
    public void RequestUnreadMessageCount(boolean isServer) {

        Support.getNotificationCount(new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(LOG_TAG, "getNotificationCount" + msg);
                Bundle b = (Bundle) msg.obj;
                int value = b.getInt("value");
                boolean fromCache = b.getBoolean("cache");
                if (!fromCache && null != mDelegate) {
                    Log.d(LOG_TAG, "server" + value);
                    mDelegate.unreadServerCount(value);
                }
            }
        }, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("Notification Count", "error：" + msg.toString());
                if (null != mDelegate) {
                    Log.d(LOG_TAG, "local" + Support.getNotificationCount());
                    mDelegate.unreadCacheCount(Support.getNotificationCount());
                }
            }
        });
    }

    Resources getResourcesByLocale(Resources origin, String language) {
        DisplayMetrics dm = origin.getDisplayMetrics();
        Configuration conf = origin.getConfiguration();
        if (language.equals("zh_CN")) {
            conf.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("zh_TW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            conf.locale = new Locale(language);
        }
        origin.updateConfiguration(conf, dm);
        return origin;
    }

    void resetLocale(Resources origin) {
        Configuration conf = new Configuration(origin.getConfiguration());
        conf.locale = mCurLocale;
        origin.updateConfiguration(conf, origin.getDisplayMetrics());
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    public interface Delegate {
        void unreadServerCount(int count);

        void unreadCacheCount(int count);
    }
}
