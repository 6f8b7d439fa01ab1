/*
 * Handles an incoming launch, either a push-notification open that carries extras or a deep-link
 * URI, and forwards the resulting URL into the app. For a push, it logs the open to Parse, Flurry
 * and GATracker and takes the title and url from the extras; a data URI then replaces the url. If
 * URLRouter reports the root screen is already loaded, the url is routed after a short delay.
 * Otherwise RootActivity is started with the url and title as extras. The activity finishes itself
 * at once and shows no UI.
 */
package cn.com.obrafen.ideat.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.GATracker;
import cn.com.obrafen.ideat.utils.URLRouter;

import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import java.util.HashMap;

import org.json.JSONObject;

public class SchemeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Uri uri = intent.getData();

        // finish() only marks the activity to close after onCreate returns, so the rest of this
        // method still runs and can still start activities from this context.
        finish();

        String title = "";
        String url = "";

        if (extras != null) {
            if ("push".equals(extras.getString("type"))) {
                HashMap<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("URL", extras.getString("url"));
                dimensions.put("title", extras.getString("title"));

                // Parse's open tracking needs an intent with the push-open action, so the original
                // Parse extras are rewrapped into one here.
                Bundle parseIntentBundle = extras.getBundle("parseIntent");

                if (parseIntentBundle != null) {
                    Intent  parseIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
                    parseIntent.putExtras(parseIntentBundle);
                    parseIntent.setPackage(intent.getPackage());
                    ParseAnalytics.trackAppOpenedInBackground(parseIntent);
                }

                FlurryAgent.logEvent(GATracker.LOG_ACTION_PUSH_OPENED, dimensions);
                // The same dimensions are serialized as a JSON string, shaped like
                // {"URL":"...","title":"..."}, for the GATracker event.
                JSONObject params = new JSONObject(dimensions);
                GATracker.getInstance().logUIEvent(GATracker.LOG_ACTION_PUSH_OPENED, params.toString());

                title = extras.getString("title");
                url = extras.getString("url");
            }
        }

        // a url opened through the scheme overrides the push url
        if (uri != null) {
            url = uri.toString();
        }

        // When the root is already up, the url goes straight to the router; the 500 ms delay on a
        // main-thread Handler lets this activity finish first.
        if (URLRouter.getInstance().isRootLoaded()) {
            Log.i(Config.LOG_TAG, "root activity is loaded");
            if (!TextUtils.isEmpty(url)) {
                final String pathUrl = url;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        URLRouter.getInstance().routeUrl(pathUrl);
                    }
                }, 500);
            }
        } else {
            Log.i(Config.LOG_TAG, "load root activity");
            Intent rootIntent = new Intent(this, RootActivity.class);
            // if this push contains an url
            if (!TextUtils.isEmpty(url)) {
                // The title is attached only together with a url, so RootActivity gets neither
                // when the url is empty; TextUtils.isEmpty also treats a null title or url as
                // empty.
                if(!TextUtils.isEmpty(title)) {
                    rootIntent.putExtra("title", title);
                }
                rootIntent.putExtra("url", url);
            }
            startActivity(rootIntent);
        }
    }
}
