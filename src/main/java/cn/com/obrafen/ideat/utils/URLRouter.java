/*
 * Wires app links onto the shared Routable router and decides what each link does. setContext
 * stores the context and registers fixed "event/..." paths; each of these decodes its parameters,
 * logs to the analytics services in some cases, and posts a Notification event or starts the video
 * player. It then loads a rule list, stored in preferences or else the bundled routermap.json
 * asset, and maps each rule path to a callback that opens an external URL, posts a profile event,
 * or starts an activity with the decoded parameters as extras. refreshRemoteRouters fetches a new
 * map off the main thread, stores or removes it, and reapplies the rules. setContext must run
 * before any method that reads preferences or assets, since they all go through mContext.
 */
package cn.com.obrafen.ideat.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.obrafen.ideat.activity.ArticleActivity;
import cn.com.obrafen.ideat.activity.FavoritesActivity;
import cn.com.obrafen.ideat.activity.ProductActivity;
import cn.com.obrafen.ideat.activity.RootActivity;
import cn.com.obrafen.ideat.activity.VideoPlayerActivity;
import cn.com.obrafen.ideat.activity.WebViewActivity;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.datasource.RouterData;
import cn.com.obrafen.ideat.datasource.RouterRule;

import com.flurry.android.FlurryAgent;
import com.usepropeller.routable.Router;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class URLRouter {

    private static final String TAG = "URLRouter";

    /**
     * Key of a boolean in the default shared preferences that records whether openRootUrl has run.
     */
    private static final String ACTION_KEY_ROOT_LOADED = "root_loaded";
    /**
     * Action types are the first segment of a rule path; generateTargetIntent matches them with
     * endsWith, so a type such as "xtop" also counts as "top".
     */
    private static final String ACTION_KEY_TOP = "top";
    private static final String ACTION_KEY_BUY = "buy";
    private static final String ACTION_KEY_ARTICLE = "article";
    private static final String ACTION_PRODUCT_ITEM = "item";
    private static final String ACTION_KEY_UI = "ui";
    private static final String ACTION_KEY_OUTER = "outer";
    private static final String ACTION_KEY_FAVORITES = "favorites";
    /**
     * Top-level keys read from the map JSON in initRemoteRules when the parsed RouterData leaves
     * the matching value empty.
     */
    private static final String URL_KEY_DEFAULT = "default-url";
    private static final String URL_KEY_FAV = "fav-url";
    private static final String URL_KEY_SHARE_FROM = "share-from";
    /**
     * Key under which the last fetched map JSON is kept in the router preferences file; an absent
     * key makes initRemoteRules use the bundled asset.
     */
    public static final String PROPERTY_ROUTER_MAP = "router_map";
    /**
     * First path segment of a "ui" link's url that marks it as a profile event in
     * isProfileUIEvent.
     */
    private static final String URL_PROFILE = "profile";

    /**
     * Created eagerly, so every caller shares the one rule cache, context and profile flag.
     */
    private static URLRouter ourInstance = new URLRouter();
    /**
     * Used for preferences, the asset file and startActivity; callbacks add
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-Activity
     * context.
     */
    private Context mContext;
    /**
     * Null means not loaded yet; initRemoteRules fills this and the three URL fields together, and
     * resetRemoteRules clears them together.
     */
    private List<RouterRule> mRules;
    private String mDefaultUrl;
    private String mShareFrom;
    private String mFavUrl;
    /**
     * Set from outside; decides whether a profile link posts the profile event or the
     * profile-login event.
     */
    private boolean mProfileShown = false;

    public static URLRouter getInstance() {
        return ourInstance;
    }

    private URLRouter() {
    }

    /**
     * Event paths are mapped first, then the rule paths; both go onto the same shared router
     * instance.
     */
    public void setContext(Context context) {
        mContext = context;
        sharedRouter().setContext(mContext);
        applyEventRules();
        applyRemoteRules();
    }

    private Router sharedRouter() {
        return Router.sharedRouter();
    }

    public SharedPreferences getPreferences() {
        // This is a separate preferences file from the default one that holds root_loaded.
        return mContext.getSharedPreferences("Rakunew Router", Context.MODE_PRIVATE);
    }

    private SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Pads the value with one space on each side for use inside text, e.g. "app" gives " app ";
     * null or empty gives "".
     */
    public String getShareFrom() {
        return TextUtils.isEmpty(mShareFrom) ? "" : String.format(" %s ", mShareFrom);
    }

    /**
     * Falls back to "favorites", the same word generateTargetIntent maps to FavoritesActivity.
     */
    public String getFavUrl() {
        if (TextUtils.isEmpty(mFavUrl)) {
            Log.i(TAG, "default-url is empty!!!");
            return ACTION_KEY_FAVORITES;
        }
        return mFavUrl;
    }

    public boolean isProfileShown() {
        return mProfileShown;
    }

    public void setProfileShown(boolean profileShown) {
        mProfileShown = profileShown;
    }

    public boolean isRootLoaded() {
        return getDefaultPreferences().getBoolean(ACTION_KEY_ROOT_LOADED, false);
    }

    public void setRootLoaded(boolean loaded) {
        // commit writes synchronously, so a later isRootLoaded sees the flag at once.
        getDefaultPreferences().edit().putBoolean(ACTION_KEY_ROOT_LOADED, loaded).commit();
    }

    /**
     * Reads the whole asset into one buffer sized by available(); if the asset can't be opened or
     * read, "[]" is returned, which the JSONObject parse in initRemoteRules then rejects.
     */
    public String defaultRouterMapJSON() {
        String json = "[]";
        try {
            InputStream is = mContext.getAssets().open("routermap.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
        }
        return json;
    }

    /**
     * Clearing the cache is what makes the next initRemoteRules parse the preferences again
     * instead of returning the old list.
     */
    private void resetRemoteRules() {
        mRules = null;
        mDefaultUrl = null;
        mShareFrom = null;
        mFavUrl = null;
    }

    /**
     * Parses once and caches: stored map first, bundled asset if the stored one fails to parse or
     * has no rules. Missing default, share-from or fav URLs are then read from the top level of
     * whichever JSON was used last. May return null when both parses fail.
     */
    public List<RouterRule> initRemoteRules() {
        if (mRules == null) {
            // The asset is read even when a stored map exists, because it is the default argument
            // of getString.
            String json = getPreferences().getString(PROPERTY_ROUTER_MAP, defaultRouterMapJSON());
            RouterData data = RouterJSONParser.parseJSON(json);
            if (null == data || data.rules.size() <= 0) {
                json = defaultRouterMapJSON();
                data = RouterJSONParser.parseJSON(json);
            }
            if (null != data) {
                mRules = data.rules;
                mDefaultUrl = data.defaultUrl;
                mShareFrom = data.shareFrom;
                mFavUrl = data.favUrl;
            }
            // getString throws when a key is absent, so a missing "default-url" also skips the
            // share-from and fav-url fallbacks below it; the catch keeps whatever was already set.
            try {
                JSONObject jsonData = new JSONObject(json);
                if (TextUtils.isEmpty(mDefaultUrl)) {
                    mDefaultUrl = jsonData.getString(URL_KEY_DEFAULT);
                    data.defaultUrl = mDefaultUrl;
                }
                if (TextUtils.isEmpty(mShareFrom)) {
                    mShareFrom = jsonData.getString(URL_KEY_SHARE_FROM);
                    data.shareFrom = mShareFrom;
                }
                if (TextUtils.isEmpty(mFavUrl)) {
                    mFavUrl = jsonData.getString(URL_KEY_FAV);
                    data.favUrl = mFavUrl;
                }
            } catch (JSONException ex) {
            }

        }
        return mRules;
    }

    /**
     * Fire-and-forget: the caller returns at once, and the new rules take effect only after
     * onPostExecute runs.
     */
    public void refreshRemoteRouters() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // This runs on the AsyncTask worker thread; when a map came back, onPostExecute
                // applies the rules again on the main thread that routes links. A null response
                // leaves the stored map and the rules untouched.
                JSONObject jsonRes = ConnectionUtils.fetchJsonObjectByRequestingUrl(Config.BASE_URL + Config.API_ROUTER_MAP);
                if (null != jsonRes) {
                    SharedPreferences preferences = getPreferences();
                    SharedPreferences.Editor editor = preferences.edit();
                    RouterData data = RouterJSONParser.parseJSON(jsonRes.toString());
                    // Only a response whose rules parse to a non-empty list is stored; any other
                    // response deletes the stored map, so the next load uses the bundled asset.
                    if (null != data && null != data.rules && data.rules.size() > 0) {
                        editor.putString(PROPERTY_ROUTER_MAP, jsonRes.toString());
                    } else {
                        editor.remove(PROPERTY_ROUTER_MAP);
                    }
                    editor.commit();
                }
                // True for any non-null response, including one whose map was just removed, so the
                // rules are rebuilt from the asset in that case.
                return null != jsonRes;
            }

            @Override
            protected void onPostExecute(Boolean refreshed) {
                // onPostExecute runs on the main thread, so the router is remapped there rather
                // than on the worker.
                if (refreshed) {
                    applyRemoteRules();
                }
            }
        }.execute();
    }

    /**
     * The flag is written after open returns; if open throws, root_loaded stays unchanged.
     */
    public void openRootUrl() {
        open(getRootUrl());
        setRootLoaded(true);
    }

    /**
     * Loads the rules lazily when no default URL is known yet, and routes to "/" when the map
     * still gives none.
     */
    private String getRootUrl() {
        if (TextUtils.isEmpty(mDefaultUrl)) {
            initRemoteRules();
        }
        if (TextUtils.isEmpty(mDefaultUrl)) {
            Log.i(TAG, "default-url is empty!!!");
            return "/";
        }
        return mDefaultUrl;
    }

    /**
     * @param url :com.mm.ideat://xxx
     * @return always true
     */
    public boolean routeUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null && !TextUtils.isEmpty(url)) {
            Router router = sharedRouter();
            try {
                url = url.replace(Config.SCHEME + "://", "");
                router.open(url);
            } catch (Router.RouteNotFoundException e) {
                Log.d(TAG, e.getMessage());
            }
        }

        return true;
    }

    /**
     * Unlike routeUrl, the path is passed as given: the scheme is not stripped and a
     * RouteNotFoundException reaches the caller.
     */
    public void open(String url) {
        sharedRouter().open(url);
    }

    /**
     * Trims one leading and one trailing slash and splits on "/": "/article/:id/" gives
     * ["article", ":id"], "/" gives [""], and "//" becomes "/", which splits to an empty array.
     */
    private String[] componentsForKeyPath(String keyPath) {
        if (keyPath.startsWith("/")) {
            keyPath = keyPath.substring(1);
        }
        if (keyPath.endsWith("/") && keyPath.length() > 1) {
            keyPath = keyPath.substring(0, keyPath.length() - 1);
        }
        return keyPath.split("/");
    }

    /**
     * Returns the first path segment, e.g. "item/:id" gives "item"; only a path that splits to no
     * segments, such as "//", gives null, and applyRemoteRules skips that rule.
     */
    private String actionTypeForKeyPath(String keyPath) {
        String[] components = componentsForKeyPath(keyPath);

        return components.length > 0 ? components[0] : null;
    }

    /**
     * Starts from WebViewActivity and swaps the target component by suffix, checked in this order:
     * top or buy go to RootActivity, then article, item and favorites. Any other type stays on the
     * web view.
     */
    private Intent generateTargetIntent(String actionType) {
        Intent ret = new Intent(mContext, WebViewActivity.class);// default
        // intent
        if (actionType.endsWith(ACTION_KEY_TOP) || actionType.endsWith(ACTION_KEY_BUY)) {
            ret.setComponent(new ComponentName(mContext, RootActivity.class));
        } else if (actionType.endsWith(ACTION_KEY_ARTICLE)) {
            ret.setComponent(new ComponentName(mContext, ArticleActivity.class));
        } else if (actionType.endsWith(ACTION_PRODUCT_ITEM)) {
            ret.setComponent(new ComponentName(mContext, ProductActivity.class));
        } else if (actionType.endsWith(ACTION_KEY_FAVORITES)) {
            ret.setComponent(new ComponentName(mContext, FavoritesActivity.class));
        }

        return ret;
    }

    /**
     * True only for action "ui" with a url whose first segment is "profile": "/profile/edit"
     * becomes "profile/edit" and splits to ["profile", "edit"], so it matches. A null or empty url
     * is false before the action is compared.
     */
    private boolean isProfileUIEvent(String action, String url) {
        boolean ret = false;

        if (!TextUtils.isEmpty(url)) {
            ret = action.equals(ACTION_KEY_UI);

            if (ret) {
                // 判断url
                if (url.startsWith("/")) {
                    url = url.substring(1);
                }
                String[] urlParts = url.split("/");
                ret = (null != urlParts && urlParts[0].equals(URL_PROFILE)
                        && url.length() > 0);
            }
        }

        return ret;
    }

    /**
     * A url starting with "/" is treated as relative to Config.BASE_URL, e.g. "/about" becomes
     * BASE_URL + "/about". Any other url is passed to openExternal unchanged.
     */
    private void openExternalUrl(String url) {
        String fullUrl = (url.startsWith("/") ? Config.BASE_URL : "") + url;
        sharedRouter().openExternal(fullUrl);
    }

    /**
     * Candidates are tried in list order, and within one candidate each match key is tried in
     * turn. The first key whose link value fully matches its regex (String.matches) selects that
     * candidate, even if its other keys would not match. No parameters on either side gives null.
     */
    private RouterRule.Parameter matchedParameter(RouterRule rule, Map<String, String> params) {
        RouterRule.Parameter parameter = null;
        if (rule.parameters == null || rule.parameters.size() == 0) {
            parameter = null;
        } else if (params.size() == 0) {
            parameter = null;
        } else {
            Iterator<RouterRule.Parameter> parameterIterator = rule.parameters.iterator();
            while (parameterIterator.hasNext()) {
                RouterRule.Parameter candidate = parameterIterator.next();
                Iterator<String> keyIterator = candidate.match.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String pattern = candidate.match.get(key);
                    String param = params.get(key);
                    // a missing parameter ends the search without a match
                    if (param == null) {
                        return null;
                    }
                    // For example, a pattern "video|live" with a link value "live" returns this
                    // candidate immediately.
                    if (param.matches(pattern)) {
                        return candidate;
                    }
                }
            }
        }
        return parameter;
    }

    /**
     * Returns a copy with modal, refresh, root and navbarHidden taken from the matched parameter,
     * and javascript only when the parameter sets one. With no match the shared rule object itself
     * is returned, so callers must not change it.
     */
    private RouterRule mergedRule(RouterRule rule, Map<String, String> params) {
        RouterRule.Parameter matchedParameter = matchedParameter(rule, params);
        if (matchedParameter != null) {
            RouterRule routerRule = rule.copy();
            routerRule.modal = matchedParameter.modal;
            routerRule.refresh = matchedParameter.refresh;
            routerRule.root = matchedParameter.root;
            routerRule.navbarHidden = matchedParameter.navbarHidden;
            if (matchedParameter.javascript != null) {
                routerRule.javascript = matchedParameter.javascript;
            }
            return routerRule;
        } else {
            return rule;
        }
    }

    /**
     * Clears the cache and reloads before mapping, so a map just stored by refreshRemoteRouters is
     * what gets applied.
     */
    private void applyRemoteRules() {
        resetRemoteRules();
        Router router = sharedRouter();

        List<RouterRule> remoteRules = initRemoteRules();
        // Each callback captures its rule and action type, so later changes to the cached list
        // don't affect paths already mapped.
        for (final RouterRule rule : remoteRules) {

            final String actionType = actionTypeForKeyPath(rule.path);
            if (actionType != null) {
                router.map(rule.path, new Router.RouterCallback() {
                    public void run(Map<String, String> params) {
                        // Decode characters in values.
                        Map<String, String> decodedParams = MapUtils.decodeMap(params);
                        // The rule's title is only a default; a "title" value already in the link
                        // wins.
                        if (!TextUtils.isEmpty(rule.title) && !decodedParams.containsKey("title")) {
                            decodedParams.put("title", rule.title);
                            Log.d(TAG, "rule.title=" + rule.title);
                        }

                        String url = decodedParams.get("url");
                        Log.d(TAG, "url=" + url);
                        // coerce url with http or https scheme to be lower case.
                        if (null != url) {
                            int pos = url.indexOf("://");
                            if (pos > 0) {
                                String scheme = url.substring(0, pos);
                                if (scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) {
                                    url = scheme.toLowerCase() + url.substring(pos);
                                }
                            }
                        }

                        // Flurry receives the raw parameters, while GA gets the decoded ones as a
                        // JSON string.
                        FlurryAgent.logEvent(actionType, params);
                        JSONObject jsonObject = new JSONObject(decodedParams);
                        GATracker.getInstance().logUITransfer(actionType, jsonObject.toString());
                        // Outer links leave the app and don't start an in-app activity.
                        if (actionType.equals(ACTION_KEY_OUTER)) {
                            openExternalUrl(url);
                        } else if (isProfileUIEvent(actionType, url)) {
                            if (mProfileShown) {
                                Notification.sendNotification(Notification.EVENT_ACTION_PROFILE, decodedParams);
                                Log.d(TAG, "send profile event." + Notification.EVENT_ACTION_PROFILE);
                            } else {
                                Notification.sendNotification(Notification.EVENT_ACTION_PROFILE_LOGIN, decodedParams);
                                Log.d(TAG, "send profile event." + Notification.EVENT_ACTION_PROFILE_LOGIN);
                            }

                            MapUtils.showMapContent(TAG, decodedParams);
                        } else {
                            Intent intent = generateTargetIntent(actionType);
                            if (null == intent) return;
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Set<String> keys = decodedParams.keySet();
                            // Every decoded parameter becomes a String extra under its own key,
                            // including the title added from the rule above.
                            for (String key : keys) {
                                intent.putExtra(key, decodedParams.get(key));
                            }

                            // Rule options come after the parameter extras, so a hidden navbar
                            // blanks the title by overwriting the same "title" key.
                            RouterRule mergedRule = mergedRule(rule, decodedParams);
                            if (!mergedRule.javascript.isEmpty()) {
                                intent.putExtra("javascript", mergedRule.javascript);
                            }
                            if (mergedRule.navbarHidden) {
                                intent.putExtra("title", "");
                            }
                            // Always set, so the target activity gets a refresh value even when no
                            // parameter matched.
                            intent.putExtra("refresh", mergedRule.refresh);

                            mContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Registers the fixed paths; each ":name" segment is a named parameter that arrives in the
     * callback map under that name, e.g. "event/go/back" gives {direction: "back"}. Most handlers
     * decode the values, log them and post a Notification for listeners.
     */
    private void applyEventRules() {
        Router router = sharedRouter();

        String showMessageEventKey = "event/message/:message_type/:message_content";
        router.map(showMessageEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> extras) {
                Map<String, String> decodedParams = MapUtils.decodeMap(extras);
                FlurryAgent.logEvent("message", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("message", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_SHOW_MESSAGE, decodedParams);
            }
        });

        String gotoEventKey = "event/go/:direction";
        router.map(gotoEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> extras) {
                Map<String, String> decodedParams = MapUtils.decodeMap(extras);
                FlurryAgent.logEvent("go", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("go", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_GOTO, decodedParams);
            }
        });

        String shareEventKey = "event/share/:json";
        router.map(shareEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("share", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("share", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_SHARE, decodedParams);
            }
        });

        String avatarEventKey = "event/avatar/photo/:ignore";
        router.map(avatarEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                Notification.sendNotification(Notification.EVENT_ACTION_AVATAR_PHOTO, decodedParams);
            }
        });

        // Two paths share the weibo login event: the bare one posts it without parameters, the
        // longer one also passes username and nickname.
        String weiboLoginEventKey = "event/weibo/login";
        router.map(weiboLoginEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("weibo", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("weibo", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_WEIBO_LOGIN);
            }
        });
        router.map(weiboLoginEventKey + "/:username/:nickname", new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("weibo", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("weibo", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_WEIBO_LOGIN, decodedParams);
            }
        });

        // As with weibo, the bare path posts the setting event with no data, and the "/:uid" path
        // passes the uid along.
        String settingEventKey = "event/setting";
        router.map(settingEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("setting", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("setting", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_SETTING);
            }
        });
        router.map(settingEventKey + "/:uid", new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("setting", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("setting", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_SETTING, decodedParams);
            }
        });

        String introEventKey = "event/intro";
        router.map(introEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("intro", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("intro", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_INTRO);
            }
        });

        String closeEventKey = "event/close";
        // This handler, unlike the others, logs the raw parameters without decoding them first.
        router.map(closeEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                FlurryAgent.logEvent("close", params);
                JSONObject jsonObject = new JSONObject(params);
                GATracker.getInstance().logUIEvent("close", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_CLOSE);
            }
        });
        String closeWithParamsEventKey = "event/close/:close_url";
        router.map(closeWithParamsEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("close", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("close", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_CLOSE_WITH_PARAMS, decodedParams);
            }
        });

        // Brand and city list paths have no "event/" prefix, so links reach them directly as
        // "brands/..." or "cities/...".
        String brandsListEventKey = "brands/:brand_list_url/:brand_list_title";
        router.map(brandsListEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("brands", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("brands", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_BRAND_LIST, decodedParams);
            }
        });
        String cityListEventKey = "cities/:city_list_url/:city_list_title";
        router.map(cityListEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("cities", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("cities", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_CITY_LIST, decodedParams);
            }
        });
        String citySwitchEventKey = "event/cities/selector";
        router.map(citySwitchEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Notification.sendNotification(Notification.EVENT_ACTION_CITY_SWITCH);
            }
        });
        String cityMapShowEventKey = "event/map/:city_map_state";
        router.map(cityMapShowEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                Notification.sendNotification(Notification.EVENT_ACTION_CITY_MAP_STATE, decodedParams);
            }
        });

        String actionEventKey = "event/action/:action_name/:title";
        router.map(actionEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("action", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("action", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_ACTION, decodedParams);
            }
        });
        String actionStyleEventKey = "event/styled-action/:action_name/:title/:style";
        router.map(actionStyleEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("action", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("action", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_ACTION, decodedParams);
            }
        });
        String geoLocationKey = "event/geo-location";
        router.map(geoLocationKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Notification.sendNotification(Notification.EVENT_ACTION_GEO_LOCATION);
            }
        });
        String updateAvatarKey = "event/avatar-update";
        router.map(updateAvatarKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Notification.sendNotification(Notification.EVENT_ACTION_UPDATE_AVATAR);
            }
        });
        String updateLoginKey = "event/authenticated";
        router.map(updateLoginKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Notification.sendNotification(Notification.EVENT_ACTION_UPDATE_LOGIN);
            }
        });
        String updateLogoutKey = "event/logout";
        router.map(updateLogoutKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Notification.sendNotification(Notification.EVENT_ACTION_UPDATE_LOGOUT);
            }
        });
        String cacheEventKey = "event/cache/:cache_urls/:page";
        router.map(cacheEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                Notification.sendNotification(Notification.EVENT_ACTION_CACHE, decodedParams);
            }
        });
        String widgetsButtonEventKey = "event/action/buttons/:widget_buttons/:widget_button_share_state";
        router.map(widgetsButtonEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                Notification.sendNotification(Notification.EVENT_ACTION_WIDGET_BUTTONS, decodedParams);
            }
        });
        String adCountEventKey = "event/adcnt/:ad_count_url";
        router.map(adCountEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("adcnt", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("adcnt", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_AD_COUNT, decodedParams);
            }
        });
        // Only the url parameter is forwarded to the player; position is captured by the path but
        // used only in the analytics logs.
        String videoEventKey = "event/video/:url/:position";
        router.map(videoEventKey, new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("video", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("video", jsonObject.toString());
                Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", decodedParams.get("url"));
                mContext.startActivity(intent);
            }
        });
        // Single-segment paths with no parameters; the scanner handler still forwards the decoded
        // map with its event.
        router.map("recommend", new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("recommend", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("recommend", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_RECOMMENDED_APP);
            }
        });

        router.map("scanner", new Router.RouterCallback() {
            public void run(Map<String, String> params) {
                Map<String, String> decodedParams = MapUtils.decodeMap(params);
                FlurryAgent.logEvent("scanner", decodedParams);
                JSONObject jsonObject = new JSONObject(decodedParams);
                GATracker.getInstance().logUIEvent("scanner", jsonObject.toString());
                Notification.sendNotification(Notification.EVENT_ACTION_SCANNER, decodedParams);
            }
        });
    }
}
