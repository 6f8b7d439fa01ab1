/*
 * Sends Google Analytics events through EasyTracker under four categories. The app lifecycle calls
 * use "app_action" with an empty label. The logUI methods pass the caller's action and label under
 * the action, event or transfer category. setContext must be called on the shared instance before
 * any log call, since every event is sent with the stored context.
 */
package cn.com.obrafen.ideat.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GATracker {
    private static GATracker sharedInstance;
    private Context mContext;

    public static final String LOG_ACTION_START = "start";
    public static final String LOG_ACTION_STOP = "close";
    public static final String LOG_ACTION_RESUME = "resume";
    public static final String LOG_ACTION_PAUSE = "close";
    public static final String LOG_ACTION_SHARE = "share";
    public static final String LOG_ACTION_LOAD_MORE = "load-more";
    public static final String LOG_ACTION_PUSH_GOT = "got-remote-push";
    public static final String LOG_ACTION_PUSH_OPENED = "opened-remote-push";
    private static final String LOG_CATEGORY_APP = "app_action";
    private static final String LOG_CATEGORY_ACTION = "ui_action";
    private static final String LOG_CATEGORY_EVENT = "ui_event";
    private static final String LOG_CATEGORY_TRANSFER = "ui_transfer";

    public static GATracker getInstance() {
        // Created lazily on first use; the instance and its stored context are shared by every
        // caller.
        if (sharedInstance == null) {
            sharedInstance = new GATracker();
        }
        return sharedInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void logAppStart() {
        sendLog(LOG_CATEGORY_APP, LOG_ACTION_START, "");
    }

    public void logAppResume() {
        sendLog(LOG_CATEGORY_APP, LOG_ACTION_RESUME, "");
    }

    public void logAppPause() {
        sendLog(LOG_CATEGORY_APP, LOG_ACTION_PAUSE, "");
    }

    public void logAppClose() {
        sendLog(LOG_CATEGORY_APP, LOG_ACTION_STOP, "");
    }

    public void logUIAction(String action, String label) {
        sendLog(LOG_CATEGORY_ACTION, action, label);
    }

    public void logUIEvent(String action, String label) {
        sendLog(LOG_CATEGORY_EVENT, action, label);
    }

    public void logUITransfer(String action, String label) {
        sendLog(LOG_CATEGORY_TRANSFER, action, label);
    }

    private void sendLog(String category, String action, String label) {
        // mContext is null until setContext runs; EasyTracker.getInstance receives whatever is
        // stored.
        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        easyTracker.send(MapBuilder
                .createEvent(category, action, label, null)
                .build()
        );
    }
}
