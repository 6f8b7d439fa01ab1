/*
 * Extends the platform web view with app setup and a list of page-finished listeners. The
 * constructor turns on JavaScript, appends the app's agent to the default user agent, and installs
 * a client. That client sends app-scheme links to URLRouter and tells each registered listener
 * when a page finishes. loadPath resolves paths starting with a slash against the base URL.
 */
package cn.com.obrafen.ideat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.utils.URLRouter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's web view: JavaScript on, the app's user agent, and com.mm.ideat:// links handed to
 * URLRouter instead of being loaded.
 */
public class WebView extends android.webkit.WebView {

    public interface OnLoadingStateListener {
        void onFinishLoading(String url);
    }

    // listeners may unregister themselves while being told
    private final List<OnLoadingStateListener> mLoadingStateListeners = new CopyOnWriteArrayList<OnLoadingStateListener>();

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " " + ConnectionUtils.USER_AGENT);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Returning true stops the web view from loading the URL itself. For app-scheme
                // links, URLRouter's answer decides this; every other URL returns false and loads
                // normally.
                if (url != null && url.startsWith(Config.SCHEME + "://")) {
                    return URLRouter.getInstance().routeUrl(url);
                }
                return false;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                for (OnLoadingStateListener listener : mLoadingStateListeners) {
                    listener.onFinishLoading(url);
                }
            }
        });
    }

    /**
     * A path starting with "/" is on Config.BASE_URL; anything else loads as it is.
     */
    public void loadPath(String path) {
        // For example, "/news/1" becomes Config.BASE_URL followed by "/news/1", while a full URL
        // passes through unchanged.
        loadUrl(path.startsWith("/") ? Config.BASE_URL + path : path);
    }

    public void registerLoadingStateListener(OnLoadingStateListener listener) {
        // Registering the same listener twice has no effect, so it is told once per finished page.
        if (!mLoadingStateListeners.contains(listener)) {
            mLoadingStateListeners.add(listener);
        }
    }

    public void unregisterLoadingStateListener(OnLoadingStateListener listener) {
        mLoadingStateListeners.remove(listener);
    }
}
