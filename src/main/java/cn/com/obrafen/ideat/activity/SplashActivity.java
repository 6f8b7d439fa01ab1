/*
 * Shows a full-screen splash in a WebView that has JavaScript on and its cache, DOM storage and
 * database off, then opens RootActivity unless the "load_root" extra is false. Its WebViewClient
 * watches for a finish_splash URL; when that URL arrives, the root is opened, the splash closes
 * and a preference flag records that the info was loaded. onCreate itself also ends by starting
 * the root and finishing.
 */
package cn.com.obrafen.ideat.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.utils.Config;

public class SplashActivity extends Activity {
    /**
     * Starts out true; an intent that has extras but no "load_root" key reads false, because
     * getBoolean returns false for a missing key.
     */
    private boolean mLoadRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final WebView splashWebView = (WebView) findViewById(R.id.splash_web_view);

        mLoadRoot = true;
        if (getIntent() != null && getIntent().getExtras() != null) {
            mLoadRoot = getIntent().getExtras().getBoolean("load_root");
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);

        splashWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Only this exact URL is intercepted. Returning true stops the WebView from
                // loading it, and any other URL loads normally.
                if (!TextUtils.isEmpty(url) && "com.mm.ideat://event/finish_splash".equals(url)) {
                    result = true;
                    loadRootActivity();
                    finish();
                    // apply() writes the flag asynchronously, so the splash does not wait for
                    // storage.
                    sharedPreferences.edit().putBoolean(Config.INFO_LOADED_KEY, true).apply();
                }
                return result;
            }
        });

        WebSettings webSettings = splashWebView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setJavaScriptEnabled(true);

        splashWebView.setVerticalScrollbarOverlay(false);
        splashWebView.setVerticalScrollBarEnabled(false);

        loadRootActivity();
        finish();
    }


    /**
     * Starts RootActivity only when mLoadRoot is set, so a splash opened with load_root=false just
     * closes without opening anything else.
     */
    private void loadRootActivity() {
        if (mLoadRoot) {
            Log.i(Config.LOG_TAG, "load root activity");
            Intent rootIntent = new Intent(this, RootActivity.class);
            startActivity(rootIntent);
        }
    }
}
