/*
 * Sets up process-wide services at startup and tracks whether the app is in the foreground.
 * onCreate resets the visibility flags and creates the Handler that runs every delayed check, then
 * sets up cookies, the user agent, the URL router, analytics, Parse push and the message center.
 * It also registers a listener that turns show-message events into on-screen messages. Activities
 * must call activityPaused and activityResumed from their own lifecycle, and those two methods
 * share the flags and pending timers through the Handler.
 */
package cn.com.obrafen.ideat;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.utils.AppUpdater;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.utils.GATracker;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.utils.URLRouter;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.List;
import java.util.Map;

public class Application extends android.app.Application {

    /**
     * Set true by activityResumed and false by activityPaused, so it reflects whether any activity
     * is currently resumed.
     */
    private boolean mActivityVisible;
    /**
     * True only once the delayed check has confirmed the app is in the background; it keeps the
     * background timers from being scheduled twice.
     */
    private boolean mEnterBackground;
    /**
     * Set only by the ten-minute callback, and cleared again at the start of each pause.
     */
    private boolean mPastTenMinutes;

    /**
     * Created in onCreate on the main thread, so every delayed runnable and the flags it touches
     * stay on that one thread.
     */
    private Handler mHandler;
    private Runnable mPastTenMinutesCallback;
    private Runnable mRestartCallback;
    private AppUpdater mAppUpdater;

    /**
     * The constructor reassigns this field, so getContext returns the most recently constructed
     * Application.
     */
    private static Application instance = new Application();

    private Notification.OnNotificationListener mMessageEventListener = new Notification.OnNotificationListener() {

        @Override
        public void onEvent(Map<String, String> payload) {

            // Only the show-message event is acted on; any other event in the payload is ignored.
            String event = payload.get(Notification.EVENT_ACTION_KEY);
            if (Notification.EVENT_ACTION_SHOW_MESSAGE.equals(event)) {
                MessageCenter.showMessage(payload.get(Notification.ACTION_SHOW_MESSAGE_PARAM_TYPE),
                        payload.get(Notification.ACTION_SHOW_MESSAGE_PARAM_CONTENT));
            }
        }

    };

    public Application() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The flags start as "visible and not backgrounded", so a resume before any pause returns
        // false.
        mEnterBackground = false;
        mActivityVisible = true;
        mPastTenMinutes = false;

        mHandler = new Handler();
        mPastTenMinutesCallback = null;
        mRestartCallback = null;

        Log.i(Config.LOG_TAG, "is prod : true");
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        ConnectionUtils.initUserAgentStringWithContext(this);
        setupRoutes();
        initGATracker();
        initParse();
        MessageCenter.initiate(this);
        Notification.registerNotificationListener(mMessageEventListener);

        // Before onCreate runs, getAppUpdater returns null.
        mAppUpdater = AppUpdater.getInstance();

    }

    public AppUpdater getAppUpdater() {
        return mAppUpdater;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Notification.unregisterNotificationListener(mMessageEventListener);
    }

    private void setupRoutes() {
        // The router is given its context before refreshRemoteRouters is called.
        URLRouter.getInstance().setContext(getApplicationContext());
        URLRouter.getInstance().refreshRemoteRouters();
    }

    private void initGATracker() {
        GATracker.getInstance().setContext(getApplicationContext());
    }

    private void initParse() {

        // Parse must be initialized before the installation is saved and the push subscription is
        // made below.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        // Save the current installation.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Subscribe to the broadcast channel
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A null exception means the subscription succeeded; a failure is only logged and
                // never retried.
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
    }

    @Override
    public void startActivity(Intent intent) {

        PackageManager pm = getPackageManager();
        // If there is no PackageManager, or no activity resolves the intent, the launch is
        // silently skipped instead of throwing.
        if (pm != null) {
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
            if (resInfo != null && !resInfo.isEmpty()) {
                // From Jelly Bean on, the push and push_out animations are passed as options;
                // earlier versions get a plain launch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    super.startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.push, R.anim.push_out)
                            .toBundle());
                } else {
                    super.startActivity(intent);
                }
            }
        }
    }

    public void onUserLeaveHint() {
    }

    // Update status when an activity's paused, called by activities
    public void activityPaused() {

        mActivityVisible = false;
        // Resetting here means the ten-minute result always refers to the current background
        // period.
        mPastTenMinutes = false;

        // The one-second delay lets a pause followed quickly by another activity's resume, a
        // screen switch, count as staying in the foreground. Only if nothing resumed within that
        // second is the app treated as backgrounded, and its timers are set once per background
        // period, so a second pending check can't leave timers that the next resume doesn't cancel.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // For example, a pause at 0 s followed by a resume at 0.5 s sets mActivityVisible
                // back to true, so this check at 1 s does nothing.
                if (!mActivityVisible && !mEnterBackground) {
                    mEnterBackground = true;

                    GATracker.getInstance().logAppPause();

                    mPastTenMinutesCallback = new Runnable() {
                        @Override
                        public void run() {
                            mPastTenMinutes = true;
                        }
                    };
                    // After ten minutes the next resume reports a long absence.
                    mHandler.postDelayed(mPastTenMinutesCallback, Config.ADVERTISE_TIME_OUT * 1000);

                    mRestartCallback = new Runnable() {
                        @Override
                        public void run() {
                            // The root-loaded flag is cleared before the process kills itself.
                            URLRouter.getInstance().setRootLoaded(false);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    };
                    // After an hour in the background the router's root-loaded flag is cleared
                    // and the process is killed.
                    mHandler.postDelayed(mRestartCallback, Config.RESTART_TIME_OUT * 1000);
                }
            }
        }, 1000);
    }

    // Update status when an activity's resumed, called by activities
    // Returns whether the app stayed in the background for more than ten minutes.
    public boolean activityResumed() {

        mActivityVisible = true;
        if (mEnterBackground) {
            mEnterBackground = false;

            GATracker.getInstance().logAppResume();

            // Cancelling both pending runnables keeps a returning user's process from being
            // killed, or marked as long-absent, later.
            if (mPastTenMinutesCallback != null) {
                mHandler.removeCallbacks(mPastTenMinutesCallback);
            }
            mPastTenMinutesCallback = null;
            if(mRestartCallback != null) {
                mHandler.removeCallbacks(mRestartCallback);
            }
            mRestartCallback = null;

            if (mPastTenMinutes) {
                return true;
            }
        }

        return false;
    }

}
