/*
 * Hosts the app's main screen: one web view controller placed in the content frame and loaded with
 * the first tab item's default URL, taken from the stored router map or the default one. onCreate
 * builds the tab list, the web view and the splash ad loader, then routes any url extra in the
 * launch intent once the ad loader reports its ad shown. Notification events received while
 * resumed open brand-list or profile screens over a blurred snapshot of the window, request the
 * location, ping ad-count URLs or queue pages for preloading. Preloading runs on the main handler:
 * URLs are queued under mLock and loaded one at a time into a zero-sized invisible web view, and
 * each finished load schedules the next until the queue is empty.
 */
package cn.com.obrafen.ideat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.obrafen.ideat.Application;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.datasource.TabBarItemData;
import cn.com.obrafen.ideat.utils.Blur;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.utils.CookieManagerDelegate;
import cn.com.obrafen.ideat.utils.GATracker;
import cn.com.obrafen.ideat.utils.LocationService;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.utils.SplashAdLoader;
import cn.com.obrafen.ideat.utils.URLRouter;
import cn.com.obrafen.ideat.view.WebView;
import cn.com.obrafen.ideat.view.WebViewController;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivity extends Activity {

    private static final String TAG = "RootActivity";
    private static final int TAB_ITEM_INIT_IDX = -1;

    /**
     * Set by the first back press and cleared after four seconds or on resume; a second press
     * while it is true finishes the activity.
     */
    private boolean mQuitOnBackPressed = false;
    private WebViewController mCurrentWebView;
    /**
     * False between onPause and the next onResume, so onResume sends resume events to the page
     * only after a real pause, never on the first resume after onCreate.
     */
    private boolean mActive;
    private List<TabBarItemData> mTabBarItems;
    private LocationService mLocationService;
    private ImageView mNaviIndicator;

    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * True from the moment cacheUrls posts the first caching task until mFinishCachingUrlTask
     * runs, so a second chain of caching tasks never starts while one is in progress.
     */
    private boolean mIsCachingStarted;
    /**
     * Full URLs waiting to be preloaded, head first; the head stays queued while it loads and is
     * removed only when its load finishes.
     */
    private List<String> mUrlCachingQueue;
    /**
     * Full URLs already preloaded; cacheUrls skips these, so each URL is preloaded at most once
     * per activity instance.
     */
    private List<String> mCachedUrls;
    /**
     * Guards the queue, the cached list and the started flag across cacheUrls, the load listener
     * and the caching tasks.
     */
    private final Object mLock = new Object();

    /**
     * Created in onCreate on the main thread, so every runnable posted through it (delayed page
     * loads, push routing, the caching chain, the version-switch restart) runs on the UI thread.
     */
    Handler mHandler;
    private SplashAdLoader mAdLoader;

    /**
     * Registered in onResume and removed in onPause, so these events are handled only while the
     * activity is in the foreground.
     */
    private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> event) {
            onNotificationEvent(event);
        }
    };

    private Notification.OnNotificationListener mNonPausedNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> event) {
            // handle notification event that the components are not in paused state
            onNonPausedNotificationEvent(event);
        }
    };

    /**
     * Off-screen web view used only for preloading; it is attached to the content frame only while
     * a caching round runs.
     */
    WebView mInvisibleWebView;
    private static final CookieManagerDelegate COOKIE_MANAGER_DELEGATE = new CookieManagerDelegate();

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        // Log App start event
        GATracker.getInstance().logAppStart();

        // umeng MTA
        MobclickAgent.updateOnlineConfig(this);
        // Fallback used in the channel string when the package info lookup fails.
        String versionName = "1.1";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            Log.i(Config.LOG_TAG, "umeng version name : " +  versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(Config.LOG_TAG, "umeng can not find version name.");
        }
        // The channel becomes V_<versionName>_<channel>; with version 2.0 it starts V_2.0_
        // followed by the configured channel.
        AnalyticsConfig.setChannel(String.format("V_%s_%s", versionName, Config.UMENG_CHANNEL));

        // init tab items
        mTabBarItems = new ArrayList<TabBarItemData>(8);

        // Caching state has to exist before any notification can reach cacheUrls.
        mIsCachingStarted = false;
        mUrlCachingQueue = new LinkedList<String>();
        mCachedUrls = new ArrayList<String>(64);

        mHandler = new Handler();


        // Tab items must be loaded before loadHomePage reads the first one.
        loadTabBarItems();

        // Builds mCurrentWebView, which loadHomePage then attaches to the content frame.
        initContentWebView();

        mActive = true;

        ImageView favCenterIcon = (ImageView) findViewById(R.id.root_activity_fav_center);
        favCenterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorites screen needs the network, so a tap while offline only shows an
                // error message.
                if (!ConnectionUtils.isNetworkAvailable(RootActivity.this)) {
                    MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.function_not_available_offline);
                    return;
                }
                Intent intent = new Intent(RootActivity.this, FavoritesActivity.class);
                intent.putExtra("url", URLRouter.getInstance().getFavUrl());
                startActivity(intent);
            }
        });

        findViewById(R.id.root_activity_logo).setOnClickListener(new VersionSwitchClickListener(this));

        loadHomePage();

        ((Application) getApplication()).getAppUpdater().checkUpdate(this);

        // Marks the root screen as up; onDestroy, the exit path of onBackPressed and the version
        // switch set it back to false.
        URLRouter.getInstance().setRootLoaded(true);

        ViewGroup splashAdContainer = (ViewGroup) findViewById(R.id.activity_root_splash_ad_container);
        mAdLoader = new SplashAdLoader(this, splashAdContainer);
        // true is passed here at launch; onResume passes false when the application reports a
        // return to the foreground.
        mAdLoader.loadSplashAd(true);

        // check push notification
        onNewIntent(getIntent());

        mInvisibleWebView = new WebView(this, null);
    }

    /**
     * Reads the stored router map and falls back to the default JSON when it is missing or empty,
     * or gives no tab item. A parse error stops the loop, keeping only the items added before it.
     */
    private void loadTabBarItems() {
        // parse json string to object
        String defaultJson = URLRouter.getInstance().defaultRouterMapJSON();
        String json = URLRouter.getInstance().getPreferences().getString("router_map", defaultJson);
        // A stored empty string is treated the same as a missing value.
        if (null == json || json.isEmpty())
            json = defaultJson;
        // Tries the stored JSON first and the default second; the break skips the default as soon
        // as the stored source yielded at least one item.
        for (String source : new String[] {json, defaultJson}) {
            if (!mTabBarItems.isEmpty())
                break;
            try {
                JSONArray jsonCategories = new JSONObject(source).getJSONArray("categories");
                int count = jsonCategories.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                    TabBarItemData tabBarItemData = parseTabBarItem(jsonCategory);
                    mTabBarItems.add(tabBarItemData);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers a non-empty image-url and falls back to image; image, title and default-url are
     * required, and a missing one throws JSONException, ending the loop in loadTabBarItems for
     * that source. With image-url set to an empty string and image set to a.png, mImageUrl becomes
     * a.png.
     */
    private TabBarItemData parseTabBarItem(JSONObject jsonTabBarItem) throws JSONException {
        TabBarItemData itemData = new TabBarItemData();
        String imageUrl = null;
        if (jsonTabBarItem.has("image-url")) {
            imageUrl = jsonTabBarItem.getString("image-url");
        }
        if (null == imageUrl || imageUrl.equals("")) {
            imageUrl = jsonTabBarItem.getString("image");
        }
        itemData.mImageUrl = imageUrl;
        itemData.mTitle = jsonTabBarItem.getString("title");
        itemData.mDefaultUrl = jsonTabBarItem.getString("default-url");
        return itemData;
    }


    @Override
    protected void onNewIntent(Intent intent) {

        // Only intents with extras are examined; a non-empty url extra is routed, while the title
        // is only logged.
        if (intent != null && intent.getExtras() != null) {
            String title = intent.getExtras().getString("title");
            final String pushOpenUrl = intent.getExtras().getString("url");
            Log.i(Config.LOG_TAG, "title of intent : " + title);
            if (null != pushOpenUrl && !pushOpenUrl.isEmpty()) {
                // The first check comes after 500 ms, then every 100 ms until the splash ad loader
                // reports its ad shown; only then is the URL handed to the router.
                mHandler.postDelayed(new Runnable() {
                    // Created along with the runnable on the main thread; the retries go through
                    // this handler rather than mHandler.
                    Handler handler = new Handler();
                    @Override
                    public void run() {
                        if (mAdLoader.isAdShown()) {
                            URLRouter.getInstance().routeUrl(pushOpenUrl);
                        }
                        else {
                            handler.postDelayed(this, 100);
                        }
                    }
                }, 500);
            }
        }
        else {
            Log.w(Config.LOG_TAG, "intent is null");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // umeng MTA
        // When activityResumed returns true, the splash ad is loaded again with false as its
        // argument.
        if (((Application) getApplication()).activityResumed()) {
            // app resumed
            mAdLoader.loadSplashAd(false);
        }
        // Disarms any pending back-press exit, so a single press after returning does not quit.
        mQuitOnBackPressed = false;
        // Skipped on the first resume after onCreate, which already set mActive.
        if (!mActive) {
            mActive = true;
            WebViewController webViewController = mCurrentWebView;
            if (null != webViewController) {
                webViewController.notifyWebViewEvent("app-resume");
                webViewController.notifyWebViewEvent("page-did-appear");
            }
        }
        Notification.registerNotificationListener(mNotificationListener);
        // The non-paused listener is not unregistered in onPause, so it keeps receiving events
        // while the activity is paused; onDestroy unregisters it.
        Notification.registerNotificationListener(mNonPausedNotificationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this); // umeng MTA

        ((Application) getApplication()).activityPaused();

        Notification.unregisterNotificationListener(mNotificationListener);

        // Tells the page it is hidden; onResume sends the matching app-resume and page-did-appear
        // events.
        if (mCurrentWebView != null)
            mCurrentWebView.notifyWebViewEvent("page-did-disappear");
        mActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        Notification.unregisterNotificationListener(mNonPausedNotificationListener);
        URLRouter.getInstance().setRootLoaded(false);
        GATracker.getInstance().logAppClose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Second press within four seconds: clear the router's root flag, hide a showing splash
        // ad, then let the default handling finish the activity.
        if (mQuitOnBackPressed) {
            URLRouter.getInstance().setRootLoaded(false);
            if (null != mAdLoader && mAdLoader.isAdShown()) {
                mAdLoader.hideAdViews();
            }
            super.onBackPressed();
        }
        else {
            // The first press arms the exit and shows a long toast; the delayed runnable disarms
            // it after 4000 ms, so presses further apart than that never quit.
            mQuitOnBackPressed = true;
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQuitOnBackPressed = false;
                }
            }, 4000);
        }
    }

    @Override
    public void onUserLeaveHint() {
        ((Application) getApplication()).onUserLeaveHint();
    }

    /**
     * Offers to open the system location settings; cancelling stops the pending request on the
     * mLocationService created by the geo-location event, which exists whenever this dialog is
     * reached through LocationRequestListener.
     */
    private void showEnableLocationServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_location_dialog_title)
                .setMessage(R.string.enable_location_dialog_message)
                .setPositiveButton(R.string.enable_location_dialog_button_enable,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(enableLocationIntent);
                            }
                        })
                .setNegativeButton(R.string.enable_location_dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLocationService.cancelLocationRequest();
                            }
                        });

        AlertDialog enableLocationDialog = builder.create();
        enableLocationDialog.show();
    }

    private void onNonPausedNotificationEvent(Map<String, String> event) {
        String action = event.get(Notification.EVENT_ACTION_KEY);
        if (action.equals(Notification.EVENT_ACTION_UPDATE_AVATAR) || action.equals(Notification.EVENT_ACTION_UPDATE_LOGIN)) {

        }
        else if (action.equals(Notification.EVENT_ACTION_UPDATE_LOGOUT)) {

        }
    }

    /**
     * Dispatches on the event's action value; an action that matches none of the branches is
     * ignored.
     */
    private void onNotificationEvent(Map<String, String> event) {
        String action = event.get(Notification.EVENT_ACTION_KEY);
        if (action.equals(Notification.EVENT_ACTION_GOTO)) {
            String strTargetTabIdx = event.get(Notification.ACTION_GOTO_PARAM_TARGET);
            int targetTabIdx;
            try {
                targetTabIdx = Integer.parseInt(strTargetTabIdx);

            }
            catch (NumberFormatException e) {
                // A target that is not an integer ends handling of the event here.
                return;
            }

        }
        else if (action.equals(Notification.EVENT_ACTION_BRAND_LIST)) {
            Intent intent = new Intent(this, BrandListActivity.class);
            String title = event.get(Notification.ACTION_BRAND_LIST_TITLE);
            intent.putExtra("title", title);
            intent.putExtra("url", event.get(Notification.ACTION_BRAND_LIST_URL));
            // The window snapshot is blurred, PNG-encoded and passed as bytes so the brand list
            // can draw it as its background; PNG is lossless, so the quality value 70 has no
            // effect.
            Bitmap currentBluredWindowImage = blurCurrentWindow();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            currentBluredWindowImage.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
            intent.putExtra("hasBackground", true);
            intent.putExtra("background_byte_array", outputStream.toByteArray());
            startActivity(intent);

        }
        else if (action.equals(Notification.EVENT_ACTION_CACHE)) {
            String urls = event.get(Notification.ACTION_CACHE_URLS);
            // Caching runs only on Wi-Fi; on any other connection the event is dropped, not
            // deferred.
            if (ConnectionUtils.isConnectedToWifi(this)) {
                Log.d(TAG, "got cache event, and we're connecting to the wifi, urls=" + urls);
                // The value holds comma-separated relative paths; a,,b splits into a, an empty
                // string and b, and cacheUrls skips the empty one.
                String[] splitUrls = urls.split(",");
                cacheUrls(splitUrls);
            }
        }
        else if (action.equals(Notification.EVENT_ACTION_AD_COUNT)) {
            final String url = event.get(Notification.ACTION_AD_COUNT_URL);
            // The request runs on a new background thread to keep network work off the main
            // thread; its response is not used.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConnectionUtils.fetchJsonObjectByRequestingUrl(url);
                }
            }).start();
        }
        else if (action.equals(Notification.EVENT_ACTION_GEO_LOCATION)) {
            // Each geo-location event creates a new LocationService; the listener reports its
            // result to the current page.
            mLocationService = new LocationService(this);
            mLocationService.registerLocationRequestListener(new LocationRequestListener());
            mLocationService.requestCurrentLocation();
        }
        else if (action.equals(Notification.EVENT_ACTION_PROFILE_LOGIN)) {
            // The profile screen opens over a blurred background, the same way as the brand list.
            showProfileInfo(event.get("url"));
        }
    }

    private void showWebViewActivity(String profileUrl) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", profileUrl);
        startActivity(intent);
    }

    private void showProfileInfo(String profileUrl) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("url", profileUrl);
        Bitmap currentBluredWindowImage = blurCurrentWindow();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        currentBluredWindowImage.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
        intent.putExtra("hasBackground", true);
        intent.putExtra("background_byte_array", outputStream.toByteArray());
        startActivity(intent);
    }

    /**
     * Inflates the controller without attaching it (attachToRoot is false), so loadPath can add it
     * to the content frame later; the frame only supplies layout params.
     */
    private void initContentWebView() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WebViewController webviewBaseLayout = (WebViewController)inflater.inflate(R.layout.web_view_layout_base,
                (ViewGroup)findViewById(R.id.content_frame), false);
        if (null != getIntent() && null != getIntent().getExtras()) {
            webviewBaseLayout.setEnablePullToRefresh(getIntent().getExtras().getBoolean("refresh"));
        }
        webviewBaseLayout.setEnablePullToRefresh(false);
        webviewBaseLayout.setBackgroundColor(Color.WHITE);
        mCurrentWebView = webviewBaseLayout;
    }


    /**
     * Needs at least one tab item; loads the first item's default URL.
     */
    private void loadHomePage() {
        loadPath(mTabBarItems.get(0).mDefaultUrl);
    }

    /**
     * load local or remote path
     * @param path
     */
    protected void loadPath(String path) {
        final WebViewController targetWebViewController = mCurrentWebView;
        Object tag = targetWebViewController.getTag();
        // Loads when the controller has no tag, or when its tag is not loaded and the network is
        // available; a controller tagged loaded is attached without being reloaded.
        if (null == tag || (!"loaded".equals(tag) && ConnectionUtils.isNetworkAvailable(getBaseContext()))) {
            final String targetUrl = path;
            long delayedTime = 100;
            // The load runs 100 ms later on the main handler, after the addView below has already
            // attached the controller during this same call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    targetWebViewController.loadPath(targetUrl);
                    targetWebViewController.setIsInBackground(false);
                }
            }, delayedTime);
        }

        ((ViewGroup)findViewById(R.id.content_frame)).addView(targetWebViewController);
    }

    /**
     * Hands the window's root view and the value 25 to Blur.blurView; callers compress the
     * returned bitmap into an intent extra.
     */
    private Bitmap blurCurrentWindow()
    {
        View screenView = getWindow().getDecorView().getRootView();
        return Blur.blurView(this, screenView, 25);
    }

    /**
     * Forwards the outcome of a location request to the current page as a current-location event.
     */
    private class LocationRequestListener implements LocationService.OnLocationRequestListener {

        @Override
        public void onLocationProviderDisabled(String locationProvider) {
            // Asks the user to turn location on instead of reporting a result.
            showEnableLocationServiceDialog();
        }

        @Override
        public void onLocationRequestSucceeded(double[] coord, String location) {
            // Sends coord[1] before coord[0]; with coord {a, b} the page receives b, then a.
            mCurrentWebView.notifyWebViewEvent("current-location", String.valueOf(coord[1]), String.valueOf(coord[0]));
        }

        @Override
        public void onLocationRequestFailed() {
            // A failure is reported as the same event, with -180.000 for both values.
            mCurrentWebView.notifyWebViewEvent("current-location", "-180.000", "-180.000");
        }
    }


    /**
     * Runs when the invisible web view finishes a load: moves the URL from the queue to the cached
     * list, removes itself so the next load registers it again, and posts the next load after 500
     * ms, or the finishing task once the queue is empty.
     */
    private WebView.OnLoadingStateListener mWebViewForCachingLoadingListener = new WebView.OnLoadingStateListener() {
        @Override
        public void onFinishLoading(String url) {
            synchronized (mLock) {
                // Removes by value the finished URL, which mCacheUrlTask took from the head of the
                // queue.
                mUrlCachingQueue.remove(url);
                if (!mCachedUrls.contains(url))
                    mCachedUrls.add(url);
                mInvisibleWebView.unregisterLoadingStateListener(this);
                if (mUrlCachingQueue.size() > 0) {
                    mHandler.postDelayed(mCacheUrlTask, 500);
                }
                else {
                    mHandler.post(mFinishCachingUrlTask);
                }
            }
        }
    };

    /**
     * Loads the queue head into the invisible web view; the URL stays queued until the listener
     * sees its load finish.
     */
    private Runnable mCacheUrlTask = new Runnable() {
        @Override
        public void run() {
            // Attached on the first run of a caching round and detached again by
            // mFinishCachingUrlTask.
            if (null == mInvisibleWebView.getParent()) {
                // attach a zero-sized, invisible webview used only to preload pages
                ((ViewGroup)findViewById(R.id.content_frame)).addView(mInvisibleWebView);
                mInvisibleWebView.setVisibility(View.INVISIBLE);
                mInvisibleWebView.getLayoutParams().width = 0;
                mInvisibleWebView.getLayoutParams().height = 0;

                Log.d(TAG, "CacheUrlTask: hidden webview created.");
            }

            synchronized (mLock) {
                if (mUrlCachingQueue.size() > 0) {
                    String targetUrl = mUrlCachingQueue.get(0);
                    Log.d(TAG, "CacheUrlTask: targetUrl=" + targetUrl);
                    mInvisibleWebView.loadPath(targetUrl);
                    // The listener is registered for each load because it removes itself when that
                    // load finishes.
                    mInvisibleWebView.registerLoadingStateListener(mWebViewForCachingLoadingListener);
                }
            }
        }
    };

    /**
     * Ends a round: clears the started flag so a later cacheUrls starts a new chain, and detaches
     * the invisible web view; mCachedUrls is kept.
     */
    private Runnable mFinishCachingUrlTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                mIsCachingStarted = false;
                ((ViewGroup)mInvisibleWebView.getParent()).removeView(mInvisibleWebView);
            }
        }
    };

    /**
     * Prefixes each path with Config.BASE_URL, skips empty paths and URLs already queued or
     * cached, then starts the task chain if none is running.
     */
    private void cacheUrls(String[] urls) {
        synchronized (mLock) {
            for (String url: urls) {
                final String fullUrl = Config.BASE_URL + url;
                // The queue check also removes duplicates within one call: paths a and a queue
                // BASE_URL+a once.
                if (url.equals("") || mUrlCachingQueue.contains(fullUrl) || mCachedUrls.contains(fullUrl)) {
                    continue;
                }
                mUrlCachingQueue.add(fullUrl);
            }
            // While a round is running, new URLs only join its queue and the load listener picks
            // them up in turn.
            if (mUrlCachingQueue.size() > 0 && !mIsCachingStarted) {
                mIsCachingStarted = true;
                mHandler.post(mCacheUrlTask);
            }
        }
    }

}
