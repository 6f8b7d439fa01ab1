/*
 * Base screen for web content. It inflates a layout that subclasses can swap through
 * layoutResourceId, finds the WebViewController and title view, and loads the "url" extra with an
 * optional "title". Lifecycle callbacks keep the analytics sessions, cookie sync, the
 * Application's paused and resumed state, and the controller's background flag in step. On resume
 * and pause the page receives the "app-resume", "page-did-appear" and "page-did-disappear" events
 * when canNotifyResumeEvent allows. While resumed, the screen listens to the static Notification
 * bus, and onNotificationEvent turns its events into closing, a share dialog or a city list
 * screen; subclasses override it to handle their own events first.
 */
package cn.com.obrafen.ideat.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import cn.com.obrafen.ideat.Application;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.utils.Blur;
import cn.com.obrafen.ideat.view.SharePageDialog;
import cn.com.obrafen.ideat.view.WebViewController;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
    private static final String TAG = "WebViewActivity";
    private TextView mTitleView;
    protected WebViewController mWebViewController;
    /**
     * Set false in onPause; onCreate sets it true, so the first resume sends no page events and
     * only a return from pause sends them.
     */
    private boolean mActive;
    private SharePageDialog mSharePageDialog;

    /**
     * Kept in a field so that the same instance is registered in onResume and removed in onPause,
     * since the bus matches listeners by equality.
     */
    private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> dic) {
            onNotificationEvent(dic);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutResourceId());
        CookieSyncManager.getInstance().startSync();

        mTitleView = (TextView) findViewById(R.id.titled_web_view_title_text);
        mWebViewController = (WebViewController) findViewById(R.id.web_view_controller);
        if (getIntent() != null && getIntent().getExtras() != null) {
            mWebViewController.setEnablePullToRefresh(getIntent().getExtras().getBoolean("refresh"));
        }
        // This call runs after the extra is read, so pull-to-refresh ends up disabled whatever the
        // "refresh" extra holds.
        mWebViewController.setEnablePullToRefresh(false);

        mActive = true;

        mSharePageDialog = new SharePageDialog(this);

        // The extras may be null here; tryLoadPathFromExtras checks for that.
        tryLoadPathFromExtras(getIntent().getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "XJSBR8CM473NZKCQF6YY");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Let the application know this activity has been resumed.
        ((Application) getApplication()).activityResumed();

        if (!mActive) {
            mActive = true;

            if (canNotifyResumeEvent()) {
                mWebViewController.notifyWebViewEvent("app-resume");
                mWebViewController.notifyWebViewEvent("page-did-appear");

            }
        }

        CookieSyncManager.getInstance().startSync();

        mWebViewController.setIsInBackground(false);

        // Listening only while resumed means a screen paused under another activity receives no
        // bus events; a repeated registration is ignored by the bus.
        Notification.registerNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // Let the application know this activity has been paused.
        ((Application) getApplication()).activityPaused();

        mActive = false;

        // sync() runs before stopSync() so that pending cookies are flushed before syncing halts
        // for the pause.
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();

        mWebViewController.setIsInBackground(true);

        if (canNotifyResumeEvent()) {
            mWebViewController.notifyWebViewEvent("page-did-disappear");
        }

        Notification.unregisterNotificationListener(mNotificationListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition has to follow finish() to set the exit animation, and it is
        // applied only on API 16 (Jelly Bean) and later.
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.pop_in, R.anim.pop);
        }
    }

    @Override
    public void onUserLeaveHint() {
        ((Application) getApplication()).onUserLeaveHint();
    }

    public WebViewController getWebViewController() {
        return mWebViewController;
    }

    protected int layoutResourceId() {
        return R.layout.titled_web_view;
    }

    /**
     * Subclasses return false to suppress the resume, appear and disappear events sent to the
     * page.
     */
    protected boolean canNotifyResumeEvent() { return true; }

    protected void tryLoadPathFromExtras(Bundle extras) {

        if (extras != null) {
            String url = extras.getString("url");
            if (url != null) {
                loadPath(url);

            }


            // Uri.decode turns percent escapes into text, for example "Shop%20List" becomes "Shop
            // List", and a missing title stays null.
            String title = Uri.decode(extras.getString("title"));

            // A title counts only when it is not null, not "" and not a single space. In that case
            // the header shows and the root background turns white; otherwise the divider is
            // hidden and the window title is set to "".
            if (title != null && !title.equals("") && !title.equals(" ")) {
                mTitleView.setText(title);
                mTitleView.setVisibility(View.VISIBLE);

                findViewById(R.id.titled_web_view_root_container).setBackgroundColor(Color.WHITE);
            } else {
                View titleDividerView = findViewById(R.id.titled_web_view_title_divider);
                if (titleDividerView != null) {
                    titleDividerView.setVisibility(View.GONE);
                }
                title = "";
            }

            setTitle(title);


        }
    }

    protected void loadPath(String path) {
        mWebViewController.loadPath(path);
    }

    @SuppressWarnings("unused")
    protected void onNotificationEvent(Map<String, String> dic) {
        // Reads the action name that Notification.sendNotification stores under "event"; both
        // "close" and "city_switch" finish this screen.
        String event = dic.get(Notification.EVENT_ACTION_KEY);
        if (event.equals(Notification.EVENT_ACTION_CLOSE)) {
            finish();
        } else if (event.equals(Notification.EVENT_ACTION_SHARE)) {
            handleShareAction(dic);
        } else if (event.equals(Notification.EVENT_ACTION_CITY_LIST)) {
            Intent intent = new Intent(this, CityListActivity.class);

            String title = dic.get(Notification.ACTION_CITY_LIST_TITLE);
            // The current window is blurred with radius 25 and passed as PNG bytes, with
            // hasBackground=true, for CityListActivity to draw behind itself; PNG is lossless, so
            // the quality value 70 has no effect.
            Bitmap blurredBitmap = blurCurrentWindow();
            intent.putExtra("title", title);
            intent.putExtra("url", dic.get(Notification.ACTION_CITY_LIST_URL));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            blurredBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);

            intent.putExtra("hasBackground", true);
            intent.putExtra("background_byte_array", baos.toByteArray());

            startActivity(intent);
        } else if (event.equals(Notification.EVENT_ACTION_CITY_SWITCH)) {
            finish();
        }
    }


    private Bitmap blurCurrentWindow() {
        View view = getWindow().getDecorView().getRootView();
        return Blur.blurView(this, view, 25);
    }

    private void handleShareAction(Map<String, String> dic) {
        // Expects JSON with "url", "wechat" and "weibo" entries. A missing key or malformed JSON
        // throws JSONException, which is only logged, so no panel appears.
        String jsonString = dic.get(Notification.ACTION_ACTION_PARAM_JSON);
        try {
            JSONObject shareDataJson = new JSONObject(jsonString);
            String shareUrl = shareDataJson.getString("url");
            JSONObject wechatJson = shareDataJson.getJSONObject("wechat");
            JSONObject weiboJson = shareDataJson.getJSONObject("weibo");

            presentSharePanel(shareUrl, wechatJson, weiboJson);
        } catch (JSONException e) {
            Log.e(TAG, "can't share, bad share data: " + e.getMessage());
        }


    }

    private void presentSharePanel(String baseUrl, JSONObject wechatData, JSONObject weiboData) {
        // A share request that arrives while the dialog is already showing is ignored.
        if (!mSharePageDialog.isShowing()) {
            mSharePageDialog.showShareDialog(baseUrl, wechatData, weiboData);
        }
    }
}
