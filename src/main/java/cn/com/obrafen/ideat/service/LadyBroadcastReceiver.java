/*
 * Turns Parse pushes that carry the app's own action into a custom notification and passes every
 * other broadcast to the Parse base receiver. onReceive reads the push JSON. sendNotification then
 * runs an AsyncTask that asks the server for the page's open URL in the background. Back on the
 * main thread it logs the push to Flurry and GATracker and posts a notification whose tap opens
 * SchemeActivity with that URL. The broadcast is held open with goAsync until the notification is
 * posted.
 */
package cn.com.obrafen.ideat.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.activity.SchemeActivity;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.utils.GATracker;

import com.flurry.android.FlurryAgent;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LadyBroadcastReceiver extends ParsePushBroadcastReceiver {
    /**
     * Open URL for the current push: cleared in onPreExecute, set in doInBackground when the
     * server reports success, and read in onPostExecute.
     */
    private String mPushOpenUrl;

    public LadyBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {
                String action = intent.getAction();
                Log.i(Config.LOG_TAG, "got action " + action);
                // The push is handled here only when the intent action matches and the JSON
                // "action" field also equals the app action; otherwise control falls through to
                // the base class.
                if (Config.PARSE_PUSH_ACTION.equals(action) || ACTION_PUSH_RECEIVE.equals(action)) {
                    intent.getExtras().getString(KEY_PUSH_CHANNEL);
                    // A missing "action", "alert", "page" or "page_value" key throws
                    // JSONException, which is logged, and the intent then goes to super.onReceive.
                    JSONObject json = new JSONObject(intent.getExtras().getString(KEY_PUSH_DATA));
                    if (json.getString("action").equals(Config.PARSE_PUSH_ACTION)) {
                        String title = context.getString(R.string.app_name);
                        String message = json.getString("alert");
                        sendNotification(context, title, message, json.getString("page"), json.getString("page_value"), intent);
                        // Returning skips super.onReceive, so Parse does not also show its own
                        // notification for this push.
                        return;
                    }
                }
            } else {
                Log.w(Config.LOG_TAG, "Receiver intent null");
            }
        } catch (JSONException e) {
            Log.d(Config.LOG_TAG, "JSONException: " + e.getMessage());
        }
        // Reached for null or extra-less intents, other actions, other JSON actions and parse
        // failures.
        super.onReceive(context, intent);
    }

    private void sendNotification(final Context context, final String title, final String message, final String page,
            final String pageValue, final Intent parseIntent) {
        // Keeps the broadcast, and so the process, alive until the notification is shown.
        final PendingResult pendingResult = goAsync();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                mPushOpenUrl = null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // page and page_value are percent-encoded, so a page of "a b" is sent as "a%20b"
                // and cannot break the query string.
                String pushApiUrl = Config.BASE_URL + Config.API_PUSH_URL + "?page=" + Uri.encode(page)
                        + "&page_value=" + Uri.encode(pageValue);
                JSONObject jsonRes = ConnectionUtils.fetchJsonObjectByRequestingUrl(pushApiUrl);
                if (jsonRes != null) {
                    try {
                        // "code" is compared as a string. A missing code, including the error
                        // object ConnectionUtils returns with error_code instead, throws here and
                        // leaves mPushOpenUrl null.
                        if (jsonRes.getString("code").equals("100000")) {
                            mPushOpenUrl = jsonRes.getString("url");
                        }
                    } catch (JSONException e) {
                        Log.e(Config.LOG_TAG, e.getMessage(), e);
                    }
                }
                return null;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            protected void onPostExecute(Void result) {
                // Null becomes empty so the analytics map, the intent extra and the notification
                // tag all get a non-null value.
                if (mPushOpenUrl == null || mPushOpenUrl.isEmpty()) {
                    mPushOpenUrl = "";
                }

                // log for receiving remote push
                HashMap<String, String> params = new HashMap<>();
                params.put("type", "push");
                params.put("title", title);
                params.put("URL", mPushOpenUrl);
                FlurryAgent.logEvent(GATracker.LOG_ACTION_PUSH_GOT, params);
                GATracker.getInstance().logUIEvent(GATracker.LOG_ACTION_PUSH_GOT, new JSONObject(params).toString());

                // Put together the PendingIntent
                Intent intent = new Intent(context, SchemeActivity.class);
                intent.putExtra("type", "push");
                intent.putExtra("title", title);
                intent.putExtra("url", mPushOpenUrl);
                intent.putExtra("parseIntent", parseIntent.getExtras());
                intent.setPackage(context.getPackageName());
                // The same number serves as the PendingIntent request code and the notification
                // id, so each push gets its own PendingIntent rather than matching an earlier one
                // that differs only in extras.
                int requestCode = getCurrentDataTime();
                PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

                // Notification
                Notification notification;
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setAutoCancel(true);
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.ic_launcher);
                // Notification.Builder.build exists from Jelly Bean on; older releases use
                // getNotification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }

                // Show notification in notification panel
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService((Context.NOTIFICATION_SERVICE));
                // Tag and id together identify the notification, so a later push with the same URL
                // and the same id replaces this one.
                notificationManager.notify(mPushOpenUrl, requestCode, notification);
                // Must come after notify, so the broadcast is released only once the notification
                // is posted.
                pendingResult.finish();
            }
        };
        // The pool executor lets this request run alongside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int getCurrentDataTime() {
        // The modulus is below Integer.MAX_VALUE, so the cast never overflows and the result lies
        // between 0 and 1471228927; a clock of 1471228930 ms gives 2.
        return (int) (new Date().getTime() % 1471228928);
    }
}
