package cn.com.obrafen.ideat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

/**
 * Plays the host's part for the app under Robolectric: starts the activities the app starts,
 * reports each web view load finished to the view's WebViewClient, and acts on the screen in
 * front as its user or its pages would.
 */
public class AppDriver {
    public final BackendStub backend;
    public final android.app.Application app = RuntimeEnvironment.getApplication();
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
    private Toast mLastToast;

    private AppDriver() throws Exception {
        backend = BackendStub.start();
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
        // the device's browser
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
        browsing.addCategory(Intent.CATEGORY_DEFAULT);
        browsing.addCategory(Intent.CATEGORY_BROWSABLE);
        browsing.addDataScheme("http");
        browsing.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, browsing);
    }

    /** Starts the backend stand-in and fires the manifest's launcher intent. */
    public static AppDriver launch() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName()));
        return driver;
    }

    /** A driver with no activity started yet. */
    public static AppDriver idle() throws Exception {
        return new AppDriver();
    }

    public Activity front() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Starts an intent as Android would, then lets the app settle. */
    public void start(Intent intent) {
        launchActivity(intent);
        step();
    }

    /** The page in front opens an app link through its web view's client. */
    public void link(String url) {
        WebView webView = frontWebView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        step();
    }

    public void click(String idName) {
        View view = find(idName);
        if (view == null) {
            throw new AssertionError("no view " + idName + " on " + describe());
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
            front().onBackPressed();
        }
        step();
    }

    /** The user leaves the app (home key) and stays away for the given time, with the app in the background. */
    public void leave(Duration away) {
        mStack.get(mStack.size() - 1).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(away);
    }

    /** The user comes back to the screen left. */
    public void comeBack() {
        mStack.get(mStack.size() - 1).restart().resume();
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
            boolean changed = startRequested() | dropFinished() | reportLoads();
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
        collect(front().getWindow().getDecorView(), WebView.class, webViews);
        for (WebView webView : webViews) {
            if (webView.isShown()) {
                return webView;
            }
        }
        return webViews.isEmpty() ? null : webViews.get(0);
    }

    public View find(String idName) {
        Dialog dialog = shownDialog();
        for (String pkg : new String[] {app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(idName, "id", pkg);
            if (id != 0 && dialog != null && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
            if (id != 0 && front().findViewById(id) != null) {
                return front().findViewById(id);
            }
        }
        return null;
    }

    /** The latest dialog, while it shows. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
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

    /** The screen in front: activity, title, texts, buttons, page and its events, toast, dialog. */
    public String describe() {
        Activity activity = front();
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"\n");
        appendViews(out, activity.getWindow().getDecorView());
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            out.append("  toast: ").append(toastText(toast)).append('\n');
            mLastToast = toast;
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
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
        for (Intent intent : outside) {
            out.append("  to another app: ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
        }
        outside.clear();
        return out.toString();
    }

    private void appendViews(StringBuilder out, View root) {
        List<View> views = new ArrayList<View>();
        collect(root, View.class, views);
        Object lastParent = null;
        for (View view : views) {
            if (!view.isShown()) {
                continue;
            }
            String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                    ? app.getResources().getResourceEntryName(view.getId()) : null;
            boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
            if (text && name == null && !(view instanceof Button) && view.getParent() == lastParent) {
                out.setLength(out.length() - 1);
                out.append(' ').append(((TextView) view).getText()).append('\n');
                continue;
            }
            lastParent = text && name == null ? view.getParent() : null;
            if (text) {
                out.append(view instanceof Button ? "  button " : "  text ")
                        .append(name == null ? "" : name + ": ").append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ImageView && (view.isClickable() || !view.isEnabled()) && name != null) {
                out.append("  button ").append(name).append(view.isEnabled() ? "" : " (disabled)").append('\n');
            } else if (view instanceof WebView) {
                WebView webView = (WebView) view;
                out.append("  page ").append(name).append(": ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
                List<String> scripts = ((ScriptRecordingWebView) Shadow.extract(webView)).scripts;
                Integer printed = mPrinted.get(webView);
                for (String script : scripts.subList(printed == null ? 0 : printed, scripts.size())) {
                    out.append("    sent: ").append(script.replace("window.onIdeatEvent && window.onIdeatEvent", "event")).append('\n');
                }
                mPrinted.put(webView, scripts.size());
            }
        }
    }

    /** Closes every screen still open, and drops the listeners they left registered. */
    public void close() throws Exception {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (i == mStack.size() - 1) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        mStack.clear();
        java.lang.reflect.Field listeners = cn.com.obrafen.ideat.datasource.Notification.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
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
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (below != null && !below.get().isFinishing()) {
                below.pause();
            }
            started.add(intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            mStack.add(controller);
            controller.setup();
            if (below != null && !below.get().isFinishing()) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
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
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(mStack)) {
            List<WebView> webViews = new ArrayList<WebView>();
            collect(controller.get().getWindow().getDecorView(), WebView.class, webViews);
            for (WebView webView : webViews) {
                String url = shadowOf(webView).getLastLoadedUrl();
                if (url != null && !url.equals(mReported.get(webView))) {
                    mReported.put(webView, url);
                    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                    reported = true;
                }
            }
        }
        return reported;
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
