/*
 * Holds the app's shared settings: server and recommendation hosts, API paths appended to
 * BASE_URL, network timeouts in seconds, preference keys, share target packages, the push action
 * and analytics keys.
 */
package cn.com.obrafen.ideat.utils;

import android.os.Build;

public class Config {
    /**
     * Not final, so other code can change it while the app runs, unlike PROD_FLAG.
     */
    public static boolean DEV_FLAG = true;
    public static final boolean PROD_FLAG = true;

    /**
     * Not final and read at call time by AppUpdater and LadyBroadcastReceiver, which append the
     * API_ paths below to it.
     */
    public static String BASE_URL = "http://api.example:8000";
    public static String BASE_URL_DEV = "http://api.example:8070";
    public static String BASE_URL_EDITOR = "http://api.example:8090";

    public static String RECOMMEND_BASE_URL = "http://recommend.example/v1/index/app?source=3";
    public static String RECOMMEND_BASE_URL_DEV = "http://recommend-dev.example/v1/index/app?source=3";
    public static String RECOMMEND_BASE_URL_EDITOR = "http://recommend-test.example/v1/index/app?source=3";
    public static final String BLANK_URL = "about:blank;";
    public static final String REDIRECT_URL = "http://www.sina.com";

    public static final int ADVERTISE_TIME_OUT = 60 * 10;
    public static final int RESTART_TIME_OUT = 60 * 60;
    /**
     * Both timeouts are in seconds; ConnectionUtils multiplies them by 1000, giving 30000 ms each.
     */
    public static final int CONNECTION_TIME_OUT = 30;
    public static final int READ_TIME_OUT = 30;
    public static final int FRAGMENT_SLIDE_IN_ANIMATION_ID = 1;
    public static final int FRAGMENT_SLIDE_OUT_ANIMATION_ID = 2;
    public static final String FOLDER_ILADY = "ideat";
    /**
     * MANUFACTURER_KINDLE_FIRE is declared further down but is a compile-time constant, so it is
     * already set here. The manufacturer is lowercased first, so "Amazon" matches too, and a null
     * manufacturer gives false.
     */
    public static final boolean IS_KINDLE_FIRE = Build.MANUFACTURER != null && Config.MANUFACTURER_KINDLE_FIRE.equals(Build.MANUFACTURER.toLowerCase());

    // Scheme settings
    public static final String PROFILE_LINK = "/profile/index";
    public static final String SCOPE = "all";
    public static final String SCHEME = "com.mm.ideat";
    public static final String INVALID_URL = "invalid_url";
    public static final String SCHEME_UA = "com.mm.ideat";

    // Preference key
    public static final String INFO_LOADED_KEY = "INFO_LOADED_KEY_2.02";
    public static final String DEV_FLAG_KEY = "DEV_FLAG_KEY";
    public static final String APP_SHARD_PREFS_NAME = "ideat_shard_prefs";
    public static final String SHARD_PREFS_KEY_SPLASH_AD_FILES_API = "shard_prefs_splash_ad_files_api";
    public static final String SHARD_PREFS_KEY_SPLASH_AD_STAYING_DURATION = "shard_prefs_splash_ad_staying_duration";

    // Scheme for Sina
    public static final String APP_KEY = "YOUR_SINA_APP_KEY";

    // Scheme for Tencent
    public static final String TENCENT_PACKAGE = "com.tencent.mm";
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    public static final String TENCENT_API_KEY = "YOUR_WECHAT_APP_ID";
    public static final String TENCENT_TIME_LINE_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    public static final String TENCENT_FRIEND_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    public static final String SINA_PACKAGE = "com.sina.weibo";

    // Parse
    public static final String PARSE_PUSH_ACTION = "cn.com.obrafen.ideat.UPDATE_STATUS";
    public static final String API_APP_VERSION = "/api/version/android";
    public static final String API_ADVERTISE = "/api/advertise";
    public static final String API_PUSH_URL = "/api/push/open_url";
    public static final String API_ROUTER_MAP = "/api/routermap";

    //log
    public static final String LOG_TAG = "I.DEAT";
    public static final String MANUFACTURER_KINDLE_FIRE = "amazon";

    // Flurry key
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final String UMENG_CHANNEL = "baidu";
}
