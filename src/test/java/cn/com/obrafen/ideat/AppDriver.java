package cn.com.obrafen.ideat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

/**
 * Plays the host's part for the app under Robolectric: starts the activities the app starts (a
 * singleTask one already open comes forward), reports each web view load finished to the view's
 * WebViewClient, prepares videos, and acts as the app's user, its pages, the device and other apps
 * would. Tests and the start run with a lazy application, so the servers listen before the app is
 * created.
 */
public class AppDriver {
    public final BackendStub backend;
    public final android.app.Application app;
    /** Intents the app handed to other apps. */
    public final List<Intent> outside = new ArrayList<Intent>();
    /** Intents of the app's own screens started so far. */
    public final List<Intent> started = new ArrayList<Intent>();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    /** The app's AsyncTasks run here, one after another, counted so that settle() can wait for them. */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    private static final AtomicInteger BACKGROUND_TASKS = new AtomicInteger();
    private final Map<WebView, String> mReported = new IdentityHashMap<WebView, String>();
    private final Map<WebView, Integer> mPrinted = new IdentityHashMap<WebView, Integer>();
    private final Set<VideoView> mPrepared = Collections.newSetFromMap(new IdentityHashMap<VideoView, Boolean>());
    private final List<android.app.Notification> mPosted = new ArrayList<android.app.Notification>();
    private Toast mLastToast;
    private boolean mEnded;
    private int mRequestsPrinted;
    private int mLoadsPrinted;
    private int mBroadcastsPrinted;
    /** The last intent handed to another app for a result, and the screen that waits for it. */
    private Intent mRequest;
    private Activity mRequester;

    private AppDriver() throws Exception {
        backend = BackendStub.start();
        ScriptRecordingWebView.LOADS.clear();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                BACKGROUND_TASKS.incrementAndGet();
                BACKGROUND.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            BACKGROUND_TASKS.decrementAndGet();
                        }
                    }
                });
            }
        });
        app = RuntimeEnvironment.getApplication();
        // the device's browser
        IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
        browsing.addCategory(Intent.CATEGORY_DEFAULT);
        browsing.addCategory(Intent.CATEGORY_BROWSABLE);
        browsing.addDataScheme("http");
        browsing.addDataScheme("https");
        addActivity("com.android.browser", "com.android.browser.BrowserActivity", browsing);
    }

    /** The servers up, then the app created, with no screen started yet. */
    public static AppDriver idle() throws Exception {
        return new AppDriver();
    }

    /** The device of the start: online over wifi, with an Android ID, WeChat and Weibo installed beside the browser. */
    public void setUpDevice() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e72b04d86");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        install("com.tencent.mm", 0x21020001, "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        install("com.sina.weibo", 1);
        IntentFilter authorize = new IntentFilter("com.sina.weibo.action.AUTHORIZE");
        authorize.addCategory(Intent.CATEGORY_DEFAULT);
        addActivity("com.sina.weibo", "com.sina.weibo.SsoActivity", authorize);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("text/plain");
        share.addDataType("image/*");
        addActivity("com.sina.weibo", "com.sina.weibo.ShareActivity", share);
    }

    /** Installs another app on the device, with the given activities. */
    public void install(String packageName, int versionCode, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        for (String activity : activities) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, activity));
        }
    }

    /** Adds an activity of another app that takes the intents of the filter. */
    public void addActivity(String packageName, String activity, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(packageName, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    public Activity front() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /**
     * The user taps the app's launcher icon: the app starts when no screen of it is open (in a new
     * process after it ended); a running app is in front already.
     */
    public AppDriver launch() {
        if (front() == null) {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        return this;
    }

    /** Another app opens an app link with a VIEW intent. */
    public void open(String link) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Starts an intent as Android would, then lets the app settle. */
    public void start(Intent intent) {
        if (mEnded) {
            newProcess();
        }
        launchActivity(intent);
        step();
    }

    /** The page in front opens an app link through its web view's client. */
    public void link(String url) {
        WebView webView = frontWebView();
        if (webView == null) {
            throw new IllegalStateException("no page on " + requireFront().getClass().getSimpleName() + " to open the link");
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        step();
    }

    /** Taps the shown view with that id, "id#N" the N-th of several; a view that takes no taps passes it to its parent. */
    public void click(String target) {
        String[] parts = target.split("#");
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        List<View> views = findAll(parts[0]);
        if (views.size() < index) {
            throw new IllegalStateException("no shown view " + target + " on " + requireFront().getClass().getSimpleName());
        }
        View view = views.get(index - 1);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        step();
    }

    public void back() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            requireFront().onBackPressed();
        }
        step();
    }

    /** The user leaves the app with the home key, stays away that long and comes back, unless the app ended meanwhile. */
    public void away(Duration time) {
        ActivityController<? extends Activity> left = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (left != null) {
            left.userLeaving().pause().stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
        if (left != null && mStack.contains(left)) {
            left.restart().resume();
        }
        step();
    }

    /** The push service delivers a message with that data to the app. */
    public void push(String data) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data)
                .setPackage(app.getPackageName()));
        step();
    }

    /** The user taps the latest notification posted. */
    public void tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications();
        StatusBarNotification tapped = null;
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (!mPosted.isEmpty() && active.getNotification() == mPosted.get(mPosted.size() - 1)) {
                tapped = active;
            }
        }
        if (tapped == null) {
            throw new IllegalStateException("no notification to tap");
        }
        if ((tapped.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(tapped.getTag(), tapped.getId());
        }
        mPosted.remove(tapped.getNotification());
        tapped.getNotification().contentIntent.send();
        step();
    }

    /** The device gets a location fix, from whichever of its providers the app listens to. */
    public void fix(double latitude, double longitude) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            shadowOf(locations).simulateLocation(fix);
        }
        step();
    }

    /**
     * The other app answers the app's last request: "key=value&..." with RESULT_OK, data=uri the
     * result's data and every other pair an extra; "" with RESULT_CANCELED.
     */
    public void reply(String answer) {
        if (mRequest == null || !isOpen(mRequester)) {
            throw new IllegalStateException("no request of the app waits for a reply");
        }
        Intent data = null;
        if (!answer.isEmpty()) {
            data = new Intent();
            for (String pair : answer.split("&")) {
                String[] parts = pair.split("=", 2);
                String value = Uri.decode(parts.length > 1 ? parts[1] : "");
                if (parts[0].equals("data")) {
                    data.setData(value.isEmpty() ? null : Uri.parse(value));
                } else {
                    data.putExtra(parts[0], value);
                }
            }
        }
        Intent request = mRequest;
        mRequest = null;
        shadowOf(mRequester).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        step();
    }

    /** The user swipes the pager in front to the next (left) or previous (right) page. */
    public void swipe(boolean left) {
        List<ViewPager> pagers = new ArrayList<ViewPager>();
        collect(requireFront().getWindow().getDecorView(), ViewPager.class, pagers);
        if (pagers.isEmpty()) {
            throw new IllegalStateException("no pager on " + front().getClass().getSimpleName());
        }
        pagers.get(0).setCurrentItem(pagers.get(0).getCurrentItem() + (left ? 1 : -1));
        step();
    }

    /** The site of the page in front sets a cookie ("name=value") in the web views' cookie store. */
    public void cookie(String cookie) {
        WebView webView = frontWebView();
        if (webView == null || shadowOf(webView).getLastLoadedUrl() == null) {
            throw new IllegalStateException("no page in front to set a cookie");
        }
        CookieManager.getInstance().setCookie(shadowOf(webView).getLastLoadedUrl(), cookie);
        step();
    }

    /** Another app sends a broadcast with that action. */
    public void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        step();
    }

    /** The video in front plays to its end. */
    public void videoEnd() {
        List<VideoView> videos = new ArrayList<VideoView>();
        collect(requireFront().getWindow().getDecorView(), VideoView.class, videos);
        if (videos.isEmpty()) {
            throw new IllegalStateException("no video on " + front().getClass().getSimpleName());
        }
        shadowOf(videos.get(0)).getOnCompletionListener().onCompletion(null);
        step();
    }

    /** Lets the app settle, then lets a second go by. */
    public void step() {
        settle();
        advance(1000);
    }

    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs what is due on the main thread and in the background until nothing changes. */
    public void settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!mEnded && ShadowProcess.wasKilled(android.os.Process.myPid())) {
                endProcess();
            }
            boolean changed = startRequested() | dropFinished() | reportLoads() | prepareVideos();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = BACKGROUND_TASKS.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            if (!changed && !busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The scripts run so far in the page of the screen in front. */
    public List<String> pageEvents() {
        return ((ScriptRecordingWebView) Shadow.extract(frontWebView())).scripts;
    }

    public String loadedUrl() {
        return shadowOf(frontWebView()).getLastLoadedUrl();
    }

    /** The first shown web view of the screen in front (the page a link comes from). */
    public WebView frontWebView() {
        List<WebView> webViews = new ArrayList<WebView>();
        collect(requireFront().getWindow().getDecorView(), WebView.class, webViews);
        for (WebView webView : webViews) {
            if (webView.isShown()) {
                return webView;
            }
        }
        return webViews.isEmpty() ? null : webViews.get(0);
    }

    /** The first shown view with that id, in a shown dialog first. */
    public View find(String idName) {
        List<View> views = findAll(idName);
        return views.isEmpty() ? null : views.get(0);
    }

    private List<View> findAll(String idName) {
        List<View> views = new ArrayList<View>();
        Dialog dialog = shownDialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), View.class, views);
        }
        if (!shownWithId(views, idName)) {
            views.clear();
            collect(requireFront().getWindow().getDecorView(), View.class, views);
            shownWithId(views, idName);
        }
        return views;
    }

    private boolean shownWithId(List<View> views, String idName) {
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!views.get(i).isShown() || !idName.equals(idName(views.get(i)))) {
                views.remove(i);
            }
        }
        return !views.isEmpty();
    }

    /** The latest dialog showing over the screen in front (one of a screen below shows when that screen is back). */
    public Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && (!(owner instanceof Activity) || owner == front())) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The text of the latest toast, a MessageCenter message or a plain one. */
    public static String toastText(Toast toast) {
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            TextView text = (TextView) toast.getView().findViewById(R.id.message_layout_msg_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The screen in front (activity, title, texts, buttons, pages and their events, dialog), then
     * what happened since the last print: toast, notifications, requests to the servers, page
     * loads, broadcasts and intents to other apps.
     */
    public String describe() {
        Activity activity = front();
        StringBuilder out = new StringBuilder();
        if (activity == null) {
            out.append(mEnded ? "== the app ended: its process was killed\n" : "== no screen of the app is left\n");
        } else {
            out.append("== ").append(activity.getClass().getSimpleName()).append(" \"").append(activity.getTitle()).append("\"\n");
            appendViews(out, activity.getWindow().getDecorView());
            appendDialog(out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            out.append("  toast: ").append(toastText(toast)).append('\n');
            mLastToast = toast;
        }
        for (android.app.Notification notification : notifications()) {
            out.append("  notification: ").append(shadowOf(notification).getContentTitle())
                    .append(" / ").append(shadowOf(notification).getContentText()).append('\n');
        }
        List<String> requests = backend.requests();
        for (String request : requests.subList(Math.min(mRequestsPrinted, requests.size()), requests.size())) {
            out.append("  request: ").append(request).append('\n');
        }
        mRequestsPrinted = requests.size();
        List<String> loads = new ArrayList<String>(ScriptRecordingWebView.LOADS);
        for (String load : loads.subList(mLoadsPrinted, loads.size())) {
            out.append("  load ").append(load).append('\n');
        }
        mLoadsPrinted = loads.size();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(Math.min(mBroadcastsPrinted, broadcasts.size()), broadcasts.size())) {
            if (broadcast.getPackage() != null && !broadcast.getPackage().equals(app.getPackageName())) {
                out.append("  broadcast to ").append(broadcast.getPackage()).append(": ").append(broadcast.getAction())
                        .append(' ').append(extras(broadcast.getExtras())).append('\n');
            }
        }
        mBroadcastsPrinted = broadcasts.size();
        for (Intent intent : outside) {
            out.append("  to another app: ").append(intent.getAction())
                    .append(intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString()
                            : intent.getPackage() != null ? " " + intent.getPackage() : "")
                    .append(intent.getData() != null ? " " + intent.getData() : "").append('\n');
        }
        outside.clear();
        return out.toString();
    }

    private void appendDialog(StringBuilder out) {
        Dialog dialog = shownDialog();
        if (dialog == null) {
            return;
        }
        out.append("  dialog:");
        if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
            out.append(" ").append(shadowOf((AlertDialog) dialog).getTitle())
                    .append(" / ").append(shadowOf((AlertDialog) dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                out.append(" [").append(button.getText()).append("]");
            }
            out.append('\n');
        } else {
            out.append('\n');
            appendViews(out, dialog.getWindow().getDecorView());
        }
    }

    private static String extras(Bundle extras) {
        Map<String, Object> values = new java.util.TreeMap<String, Object>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                values.put(key, extras.get(key));
            }
        }
        return values.toString();
    }

    /** Notifications posted since the last look, in the order seen. */
    private List<android.app.Notification> notifications() {
        List<android.app.Notification> posted = new ArrayList<android.app.Notification>();
        for (android.app.Notification notification : shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!mPosted.contains(notification)) {
                mPosted.add(notification);
                posted.add(notification);
            }
        }
        return posted;
    }

    /** The id name of a view of the app or of Android, or null. */
    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private void appendViews(StringBuilder out, View root) {
        List<View> views = new ArrayList<View>();
        collect(root, View.class, views);
        Map<String, Integer> tappable = new HashMap<String, Integer>();
        Object lastParent = null;
        for (View view : views) {
            if (!view.isShown()) {
                continue;
            }
            String name = idName(view);
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (view instanceof WebView) {
                lastParent = null;
                WebView webView = (WebView) view;
                out.append("  page ").append(name).append(": ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
                List<String> scripts = ((ScriptRecordingWebView) Shadow.extract(webView)).scripts;
                Integer printed = mPrinted.get(webView);
                for (String script : scripts.subList(printed == null ? 0 : printed, scripts.size())) {
                    out.append("    sent: ").append(script.replace("window.onIdeatEvent && window.onIdeatEvent", "event")).append('\n');
                }
                mPrinted.put(webView, scripts.size());
                continue;
            }
            if (view instanceof VideoView) {
                out.append("  video ").append(name).append(": ").append(shadowOf((VideoView) view).getVideoURIString())
                        .append(((VideoView) view).isPlaying() ? " (playing)" : "").append('\n');
            }
            String label = name != null ? name : nameInside(view);
            if ((view.isClickable() || !view.isEnabled() && view instanceof ImageView) && label != null) {
                lastParent = null;
                int count = tappable.containsKey(label) ? tappable.get(label) + 1 : 1;
                tappable.put(label, count);
                out.append("  button ").append(label).append(count > 1 ? "#" + count : "")
                        .append(view.isEnabled() ? "" : " (disabled)").append(text.isEmpty() ? "" : ": " + text).append('\n');
                continue;
            }
            if (text.isEmpty()) {
                continue;
            }
            if (name == null && view.getParent() == lastParent) {
                out.setLength(out.length() - 1);
                out.append(' ').append(text).append('\n');
                continue;
            }
            lastParent = name == null ? view.getParent() : null;
            out.append("  text ").append(name == null ? "" : name + ": ").append(text).append('\n');
        }
    }

    /** The id name of the first view inside a group that has one. */
    private String nameInside(View view) {
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                String name = idName(child) != null ? idName(child) : nameInside(child);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /** Closes every screen still open, and drops what the app's process held: listeners, Parse. */
    public void close() throws Exception {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (i == mStack.size() - 1) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        mStack.clear();
        dropProcessState();
    }

    private void dropProcessState() throws Exception {
        java.lang.reflect.Field listeners = cn.com.obrafen.ideat.datasource.Notification.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        // a new Application initializes Parse again
        java.lang.reflect.Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** The app killed its own process: its screens and dialogs are gone with it, running no code. */
    private void endProcess() {
        mEnded = true;
        mStack.clear();
        ShadowDialog.reset();
    }

    /** The next start after the app ended runs in a new process, which creates the Application again. */
    private void newProcess() {
        try {
            dropProcessState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mEnded = false;
        ShadowProcess.clearKilledProcesses();
        app.onCreate();
    }

    private Activity requireFront() {
        if (front() == null) {
            throw new IllegalStateException(mEnded ? "the app ended: start it again" : "no screen of the app is left");
        }
        return front();
    }

    private boolean isOpen(Activity activity) {
        for (ActivityController<? extends Activity> controller : mStack) {
            if (controller.get() == activity) {
                return true;
            }
        }
        return false;
    }

    private void launchActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app, info.activityInfo.name);
            }
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            ShadowActivity.IntentForResult request;
            while (front() != null && (request = shadowOf(front()).getNextStartedActivityForResult()) != null) {
                if (request.intent == intent && request.requestCode >= 0) {
                    mRequest = intent;
                    mRequester = front();
                }
            }
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            started.add(intent);
            if (app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (int i = 0; i < mStack.size(); i++) {
                    if (mStack.get(i).get().getClass() == type && !mStack.get(i).get().isFinishing()) {
                        bringForward(i, intent);
                        return;
                    }
                }
            }
            ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (below != null && !below.get().isFinishing()) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            mStack.add(controller);
            controller.setup();
            if (below != null && !below.get().isFinishing()) {
                below.stop();
            }
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A singleTask screen already open: the screens above it close, and it comes forward with the intent. */
    private void bringForward(int index, Intent intent) {
        ActivityController<? extends Activity> target = mStack.get(index);
        ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
        top.pause();
        if (target == top) {
            target.newIntent(intent).resume();
            return;
        }
        target.restart().newIntent(intent).resume();
        while (mStack.size() > index + 1) {
            ActivityController<? extends Activity> above = mStack.remove(mStack.size() - 1);
            above.get().finish();
            if (above == top) {
                above.stop();
            }
            above.destroy();
        }
    }

    private boolean startRequested() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launchActivity(intent);
            started = true;
        }
        return started;
    }

    private boolean dropFinished() {
        boolean dropped = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().isFinishing()) {
                boolean inFront = i == mStack.size() - 1;
                mStack.remove(i);
                controller.pause().stop().destroy();
                if (inFront && !mStack.isEmpty()) {
                    mStack.get(mStack.size() - 1).restart().resume();
                }
                dropped = true;
            }
        }
        return dropped;
    }

    /** Tells each web view's client that the page it loads has finished, as a browser engine would. */
    private boolean reportLoads() {
        boolean reported = false;
        for (WebView webView : inOpenScreens(WebView.class)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(mReported.get(webView))) {
                mReported.put(webView, url);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                reported = true;
            }
        }
        return reported;
    }

    /** The device's player prepares the video of each shown VideoView once its URI is set. */
    private boolean prepareVideos() {
        boolean prepared = false;
        for (VideoView video : inOpenScreens(VideoView.class)) {
            if (video.isShown() && shadowOf(video).getVideoURIString() != null && shadowOf(video).getOnPreparedListener() != null
                    && mPrepared.add(video)) {
                shadowOf(video).getOnPreparedListener().onPrepared(null);
                prepared = true;
            }
        }
        return prepared;
    }

    /** The views of that type in every open screen, the one below first. */
    private <T> List<T> inOpenScreens(Class<T> type) {
        List<T> views = new ArrayList<T>();
        for (ActivityController<? extends Activity> controller : mStack) {
            collect(controller.get().getWindow().getDecorView(), type, views);
        }
        return views;
    }

    private static <T> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }
}
