/*
 * Shows a titled web page with a gold commit button that stays invisible until the page announces
 * an action through Notification. The notification listener lives from onCreate to onDestroy and,
 * only while the fragment is visible, stores the action name and button label. A click then sends
 * that action name back to the page as a web event and hides the soft keyboard. The title is shown
 * in its own text view, or hidden with its divider when blank, and also becomes the activity
 * title. Showing the fragment again sends "app-resume" when canNotifyResumeEvent allows it.
 */
package cn.com.obrafen.ideat.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.view.WebViewController;

import java.util.Map;

public class ProfileClubCommitableWebViewFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileClubCommitableWebViewFragment";

    private String mTargetUrl;
    private TextView mTitleView;
    private String mTitle;

    private Button mCommitButton;
    private String mCommitAction;

    public static ProfileClubCommitableWebViewFragment newInstance(String targetUrl, String title) {
        ProfileClubCommitableWebViewFragment ret = new ProfileClubCommitableWebViewFragment();
        ret.init(targetUrl, title);
        return ret;
    }

    /**
     * Must run before onCreateView, which reads both fields; newInstance calls it.
     */
    public void init(String targetUrl, String title) {
        mTargetUrl = targetUrl;
        mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate rather than onCreateView, so notifications can arrive while no
        // view exists; the isVisible check in the listener keeps them away from the views then.
        Notification.registerNotificationListener(mActionNameEventListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_web_view_with_golden_confirm_button, container, false);

        mWebViewController = (WebViewController) root.findViewById(R.id.web_view_controller);
        mWebViewController.setEnablePullToRefresh(false);
        mWebViewController.loadPath(mTargetUrl);
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);

        mTitleView = (TextView) root.findViewById(R.id.titled_web_view_title_text);
        mCommitButton = (Button) root.findViewById(R.id.profile_web_view_trigger_golden_button_icon);
        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until an action notification has arrived, a click only shows the not-ready
                // message and sends nothing to the page.
                if (mCommitAction == null || mCommitAction.equals("")) {
                    MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.profile_feedback_not_ready);
                    return;
                }
                mWebViewController.notifyWebViewEvent(mCommitAction);

                // The keyboard is hidden only when the activity has a focused view, because that
                // view's window token is needed.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        mCommitButton.setVisibility(View.INVISIBLE);

        // Runs after mTitleView is found, since it writes to that view when the title is not
        // blank.
        tryLoadPathFromRootView(root);
        return root;
    }

    protected void tryLoadPathFromRootView(View root) {
        // A title made only of spaces counts as blank: the divider is hidden and the activity
        // title becomes "".
        if (mTitle == null || mTitle.trim().isEmpty()) {
            root.findViewById(R.id.titled_web_view_title_divider).setVisibility(View.GONE);
            mTitle = "";
        } else {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);
            // A shown title also turns the container background white.
            root.findViewById(R.id.titled_web_view_root_container).setBackgroundColor(Color.WHITE);
        }
        getActivity().setTitle(mTitle);
    }

    protected void loadPath(String path) {
        mWebViewController.loadPath(path);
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

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // super records this fragment as current in ProfileActivity before the resume event is
        // sent.
        if (!hidden && canNotifyResumeEvent()) {
            mWebViewController.notifyWebViewEvent("app-resume");
        }
    }

    /**
     * Hook that lets subclasses block the "app-resume" event; here it always allows it.
     */
    protected boolean canNotifyResumeEvent() {
        return true;
    }

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String url) {
            if (isVisible()) {
            }
        }
    };

    private Notification.OnNotificationListener mActionNameEventListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> event) {
            // Notifications with any other action key, or ones that arrive while the fragment is
            // hidden, are ignored.
            if (isVisible() && event.get(Notification.EVENT_ACTION_KEY).equals(Notification.EVENT_ACTION_ACTION)) {
                mCommitAction = event.get(Notification.ACTION_ACTION_PARAM_NAME);
                // The label is trimmed, so a label of only spaces also falls back to "保存", which
                // the button then shows.
                String buttonTitle = event.get(Notification.ACTION_ACTION_PARAM_TITLE).trim();
                if (buttonTitle.isEmpty()) {
                    buttonTitle = "保存";
                }
                mCommitButton.setText(buttonTitle);
                mCommitButton.setVisibility(View.VISIBLE);
            }
        }
    };
}
