/*
 * Shows a web page with an image commit button that becomes visible once a page load finishes
 * while the fragment is visible. A Notification listener, registered in onCreate and removed in
 * onDestroy, records the page's action name while the fragment is visible. A click sends that name
 * to the page as a web event and hides the soft keyboard. Before any action has been recorded, a
 * click only shows a not-ready message.
 */
package cn.com.obrafen.ideat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.view.WebViewController;

import java.util.Map;

public class ProfileCommitableWebViewFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileCommitableWebViewFragment";

    private String mTargetUrl;

    private ImageView mCommitButton;
    private String mCommitAction;

    public static ProfileCommitableWebViewFragment newInstance(String targetUrl) {
        ProfileCommitableWebViewFragment ret = new ProfileCommitableWebViewFragment();
        ret.init(targetUrl);
        return ret;
    }

    /**
     * Stores the URL that onCreateView loads, so it must run before the view is created;
     * subclasses call it from their own factories.
     */
    public void init(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Notification.registerNotificationListener(mActionNameEventListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_web_view_with_confirm_button, container, false);

        mWebViewController = (WebViewController) root.findViewById(R.id.web_view_controller);
        mWebViewController.setEnablePullToRefresh(false);
        // Loading starts before the listener is registered, and the listener must be in place when
        // loading finishes for the button to appear.
        mWebViewController.loadPath(mTargetUrl);
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);

        mCommitButton = (ImageView) root.findViewById(R.id.profile_web_view_trigger_button_icon);
        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommitAction == null || mCommitAction.equals("")) {
                    MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.profile_feedback_not_ready);
                    return;
                }
                // The stored action name itself is the event sent to the page.
                mWebViewController.notifyWebViewEvent(mCommitAction);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Starts invisible; only the loading listener makes it visible, so a load that finishes
        // while the fragment is hidden leaves it invisible.
        mCommitButton.setVisibility(View.INVISIBLE);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Notification.unregisterNotificationListener(mActionNameEventListener);
    }

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String url) {
            // isVisible is false while the fragment is hidden or detached, so the button is not
            // touched then.
            if (isVisible()) {
                mCommitButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private Notification.OnNotificationListener mActionNameEventListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> event) {
            if (isVisible() && event.get(Notification.EVENT_ACTION_KEY).equals(Notification.EVENT_ACTION_ACTION)) {
                // Each matching notification replaces the previous action; the button's visibility
                // does not change here.
                mCommitAction = event.get(Notification.ACTION_ACTION_PARAM_NAME);
            }
        }
    };
}
