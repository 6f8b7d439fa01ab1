/*
 * Shows one article in a WebViewController with pull-to-refresh off, and tells the page when the
 * article comes to the foreground or goes to the background. A host calls setInBackground or
 * pendingSendingAppearEvent. An appear notice is sent at once when the controller exists;
 * otherwise three fields store it, and the loading listener replays it when the page finishes
 * loading. An appear sequence is "page-did-appear", then "has-prev-page" and "has-next-page" if
 * they apply, then the JS call ideatEnterPage(). The controller exists only from onCreateView on,
 * so the lifecycle methods after that assume it is set.
 */
package cn.com.obrafen.ideat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.view.WebViewController;

/*
 * 文章fragment
 *
 */
public class ArticleFragment extends Fragment {
    private static final String TAG = "ArticleFragment";
    private WebViewController mWebViewController;
    /**
     * Set when an appear notice must wait for the next finished page load, and cleared once that
     * notice is sent, so a request fires at most once.
     */
    private boolean mShouldSendAppearEventWhenFinishLoading;

    // 需要通知页面文章是否有前后页面
    private boolean mHasPrevPage;
    private boolean mHasNextPage;

    private String mTitle;
    private String mArticleUrl;

    /**
     * Holds the title and URL in fields; onCreateView later loads the URL, so it must be set
     * before the view is made.
     */
    public static ArticleFragment newInstance(String title, String articleUrl) {
        ArticleFragment ret = new ArticleFragment();
        ret.init(title, articleUrl);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.article_details, container, false);

        mWebViewController = (WebViewController) root.findViewById(R.id.web_view_controller);
        mWebViewController.setEnablePullToRefresh(false);
        // Loading starts before the listener is registered, and the listener must be in place when
        // loading finishes for a pending appear notice to go out.
        mWebViewController.loadPath(mArticleUrl);
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the controller's background flag in step with the fragment lifecycle: false while
        // resumed, true once paused.
        mWebViewController.setIsInBackground(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebViewController.setIsInBackground(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view registers again and the
        // old view's listener does not stay attached.
        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 后台挂起
     *
     * @param hasPrevPage
     * @param hasNextPage
     */
    public void pendingSendingAppearEvent(boolean hasPrevPage, boolean hasNextPage) {
        // Unlike setInBackground, this always defers, even when the controller exists, so the
        // notice waits for the next completed load; (true, false) later yields page-did-appear,
        // has-prev-page, then ideatEnterPage().
        mShouldSendAppearEventWhenFinishLoading = true;
        mHasPrevPage = hasPrevPage;
        mHasNextPage = hasNextPage;
    }

    /**
     * 设置fragment后退到后台，或从后台切回前台
     *
     * @param isInBackground
     * @param hasPrevPage
     * @param hasNextPage
     */
    public void setInBackground(boolean isInBackground, boolean hasPrevPage, boolean hasNextPage) {
        if (isInBackground) {
            // 从前台切换到后台，发送页面消失通知
            if (mWebViewController != null) {
                // The native event goes before the JS call ideatLeavePage(); with a null
                // controller nothing is sent and nothing is stored.
                mWebViewController.notifyWebViewEvent("page-did-disappear");
                mWebViewController.notifyJSEvent("ideatLeavePage();");
            }
        } else {
            // 从后台切回前台（可能是刚创建）
            if (mWebViewController != null) {
                mWebViewController.notifyWebViewEvent("page-did-appear");
                if (hasPrevPage) {
                    mWebViewController.notifyWebViewEvent("has-prev-page");
                }
                if (hasNextPage) {
                    mWebViewController.notifyWebViewEvent("has-next-page");
                }
                mWebViewController.notifyJSEvent("ideatEnterPage();");
            } else {
                // 当前mWebViewController实例还没有初始化，在页面加载完成后通知“页面出现”
                mShouldSendAppearEventWhenFinishLoading = true;
                mHasPrevPage = hasPrevPage;
                mHasNextPage = hasNextPage;
            }
        }
    }

    /**
     * 处理本文章页面的web事件
     *
     * @param event
     */
    public void notifyWebEvent(String event) {
        // Null or empty events are dropped, as are events that arrive before the view exists.
        if (mWebViewController != null && !TextUtils.isEmpty(event)) {
            mWebViewController.notifyWebViewEvent(event);
        }
    }

    private void init(String title, String url) {
        mTitle = title;
        mArticleUrl = url;
        mShouldSendAppearEventWhenFinishLoading = false;
    }

    // 文章页面加载事件监听
    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String url) {
            if (mShouldSendAppearEventWhenFinishLoading) {
                // This sent event shall be sent only if we're not in the background
                mShouldSendAppearEventWhenFinishLoading = false;

                // Uses the same order as setInBackground, so the page sees one sequence whichever
                // path sends it.
                mWebViewController.notifyWebViewEvent("page-did-appear");
                if (mHasPrevPage) {
                    mWebViewController.notifyWebViewEvent("has-prev-page");
                }
                if (mHasNextPage) {
                    mWebViewController.notifyWebViewEvent("has-next-page");
                }

                mWebViewController.notifyJSEvent("ideatEnterPage();");
            }
        }
    };
}
