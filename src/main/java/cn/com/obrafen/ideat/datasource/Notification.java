/*
 * Static in-process event bus between web pages and screens. The constants name the actions and
 * the parameter keys that go into an event map, and the "event" key holds the action. Listeners
 * register on and unregister from one shared static list. Each sendNotification call builds a
 * fresh map and delivers it synchronously, on the caller's thread, to every registered listener in
 * registration order.
 */
package cn.com.obrafen.ideat.datasource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Notification {
    /**
     * 事件类型的键
     */
    public static final String EVENT_ACTION_KEY = "event";
    /**
     * 关闭当前窗口
     */
    public static final String EVENT_ACTION_CLOSE = "close";
    /**
     * 关闭当前窗口并返回参数供主APP使用
     */
    public static final String EVENT_ACTION_CLOSE_WITH_PARAMS = "close_with_params";
    /**
     * action对应请求的action名称
     */
    public static final String ACTION_ACTION_PARAM_NAME = "action_name";
    /**
     * 如果有url将跳转到指定页面
     */
    public static final String ACTION_CLOSE_URL = "close_url";
    /**
     * action是json,进一步的API调用可以从JSON数据中获取参数
     */
    public static final String ACTION_ACTION_PARAM_JSON = "json";
    /**
     * action对应的名称
     */
    public static final String ACTION_ACTION_PARAM_TITLE = "title";
    /**
     * action对应的内容
     */
    public static final String ACTION_ACTION_PARAM_CONTENT = "content";


    public static final String EVENT_ACTION_SHARE = "share";
    public static final String ACTION_SHARE_PARAM_CONTENT = "share_content";
    public static final String ACTION_SHARE_PARAM_TITLE = "share_title";
    public static final String ACTION_SHARE_PARAM_IMAGE_URL = "image_url";
    public static final String ACTION_SHARE_PARAM_URL = "share_url";

    public static final String EVENT_ACTION_SHOW_MESSAGE = "show_message";
    public static final String ACTION_SHOW_MESSAGE_PARAM_TYPE = "message_type";
    public static final String ACTION_SHOW_MESSAGE_PARAM_CONTENT = "message_content";

    public static final String EVENT_ACTION_ACTION = "action";

    public static final String EVENT_ACTION_PROFILE = "profile_init";
    public static final String EVENT_ACTION_SETTING = "setting";
    public static final String EVENT_ACTION_UPDATE_AVATAR = "update_avatar";
    public static final String EVENT_ACTION_AVATAR_PHOTO = "avatar_photo";
    public static final String EVENT_ACTION_WEIBO_LOGIN = "weibo_login";
    public static final String EVENT_ACTION_INTRO = "intro";
    public static final String EVENT_ACTION_SCANNER = "scanner";
    public static final String EVENT_ACTION_CITY_LIST = "city_list";
    public static final String EVENT_ACTION_CITY_SWITCH = "city_switch";
    public static final String EVENT_ACTION_BRAND_LIST = "brand_list";
    public static final String EVENT_ACTION_WIDGET_BUTTONS = "widget_buttons";
    /**
     * Holds the same string as EVENT_ACTION_WIDGET_BUTTONS, so one value names both the event and
     * its parameter key.
     */
    public static final String ACTION_WIDGET_BUTTONS = "widget_buttons";
    public static final String ACTION_WIDGET_BUTTON_FAV_STATE = "widget_button_share_state";

    public static final String EVENT_ACTION_RECOMMENDED_APP = "recommended_app";
    /**
     * Also the parameter key under which ShopMapActivity reads the "show" or "hide" state.
     */
    public static final String EVENT_ACTION_CITY_MAP_STATE = "city_map_state";
    public static final String ACTION_CITY_MAP_STATE_SHOW = "show";
    public static final String ACTION_CITY_MAP_STATE_HIDE = "hide";

    public static final String ACTION_CITY_LIST_TITLE = "city_list_title";
    public static final String ACTION_CITY_LIST_URL = "city_list_url";
    public static final String ACTION_BRAND_LIST_TITLE = "brand_list_title";
    public static final String ACTION_BRAND_LIST_URL = "brand_list_url";

    public static final String EVENT_ACTION_CACHE = "cache";
    public static final String ACTION_CACHE_URLS = "cache_urls";
    public static final String EVENT_ACTION_GEO_LOCATION = "geo_location";
    public static final String EVENT_ACTION_UPDATE_LOGIN = "update_login";
    public static final String EVENT_ACTION_UPDATE_LOGOUT = "update_logout";
    public static final String EVENT_ACTION_PROFILE_LOGIN = "profile_login";
    public static final String EVENT_ACTION_AD_COUNT = "ad_count";
    public static final String EVENT_ACTION_GOTO = "goto";

    public static final String ACTION_AD_COUNT_URL = "ad_count_url";
    public static final String ACTION_GOTO_PARAM_TARGET = "direction";


    /**
     * Receives the whole event map, including the "event" entry; every listener gets the same map
     * instance, so a change made by one listener is seen by the listeners after it.
     */
    public interface OnNotificationListener {
        void onEvent(Map<String, String> dic);
    }

    /**
     * Listeners stay in this static list, and keep whatever they reference, until they are
     * unregistered.
     */
    private static List<OnNotificationListener> mListeners = new LinkedList<OnNotificationListener>();

    public static void registerNotificationListener(OnNotificationListener listener) {
        // contains() uses equals, so registering the same listener twice is a no-op and it is
        // called once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public static void unregisterNotificationListener(OnNotificationListener listener) {
        // Removing a listener that was never registered does nothing.
        mListeners.remove(listener);
    }

    public static void sendNotification(String action) {
        // Sends an event whose map has only the "event" entry.
        sendNotification(action, null);
    }

    public static void sendNotification(String action, Map<String, String> params) {
        int size = 0;

        if (params != null) {
            size = params.size();
        }

        // we need an additional entry to put the action into the list too
        size += 1;

        // Capacity is the number of params plus one for the action: three params give 4, and null
        // params give 1.
        final HashMap<String, String> dic = new HashMap<String, String>(size);

        // The action goes in first, so a params entry keyed "event" would overwrite it.
        dic.put(EVENT_ACTION_KEY, action);

        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                dic.put(e.getKey(), e.getValue());
            }
        }

        // With no registered listeners the event is simply dropped.
        for (OnNotificationListener listener : mListeners) {
            listener.onEvent(dic);
        }
    }
}
