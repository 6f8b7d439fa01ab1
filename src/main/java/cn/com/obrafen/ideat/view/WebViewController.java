/*
 * A frame layout around the page's WebView that loads paths, sends events into the page, pauses or
 * resumes it, reads its cookies and clears its cache. Page-finished notices flow from the
 * WebView's client, through the listener added in onFinishInflate, to every listener registered
 * here. Methods that use mWebView need inflation to have finished first.
 */
package cn.com.obrafen.ideat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import cn.com.obrafen.ideat.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Root of R.layout.web_view_layout_base: holds the page's WebView and carries events to it.
 * A page hears an event through window.onIdeatEvent(event, param...), each param a string.
 */
public class WebViewController extends FrameLayout {

    public interface OnWebViewLoadingStateListener {
        void onWebViewPageLoadingFinished(String url);
    }

    private WebView mWebView;
    private boolean mPullToRefreshEnabled;
    private final List<OnWebViewLoadingStateListener> mListeners = new CopyOnWriteArrayList<OnWebViewLoadingStateListener>();

    public WebViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain a view with id main_web_view that is the app's WebView type.
        mWebView = (WebView) findViewById(R.id.main_web_view);
        mWebView.registerLoadingStateListener(new WebView.OnLoadingStateListener() {
            @Override
            public void onFinishLoading(String url) {
                for (OnWebViewLoadingStateListener listener : mListeners) {
                    listener.onWebViewPageLoadingFinished(url);
                }
            }
        });
    }

    public void loadPath(String path) {
        mWebView.loadPath(path);
    }

    public void notifyWebViewEvent(String event, String... params) {
        // This builds a guarded call such as window.onIdeatEvent && window.onIdeatEvent("login",
        // "a\"b");. JSONObject.quote turns each value into an escaped JavaScript string literal.
        // The && check makes a page without the handler do nothing instead of throwing.
        StringBuilder script = new StringBuilder("window.onIdeatEvent && window.onIdeatEvent(");
        script.append(JSONObject.quote(event));
        for (String param : params) {
            script.append(", ").append(JSONObject.quote(param));
        }
        notifyJSEvent(script.append(");").toString());
    }

    public void notifyJSEvent(String js) {
        // The result callback is null, so whatever the script returns is dropped.
        mWebView.evaluateJavascript(js, null);
    }

    public void setIsInBackground(boolean isInBackground) {
        if (isInBackground) {
            // The web view's extra processing is paused while the screen is hidden, and onResume
            // undoes this.
            mWebView.onPause();
        } else {
            mWebView.onResume();
        }
    }

    public void setEnablePullToRefresh(boolean enabled) {
        mPullToRefreshEnabled = enabled;
    }

    public void registerWebViewLoadingStateListener(OnWebViewLoadingStateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterWebViewLoadingStateListener(OnWebViewLoadingStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The cookies of the page's site, as "name=value; name=value", or null before a page loads.
     */
    public String getCookieString() {
        String url = mWebView.getUrl();
        return url == null ? null : CookieManager.getInstance().getCookie(url);
    }

    public void clearWebCache() {
        mWebView.clearCache(true);
    }
}
