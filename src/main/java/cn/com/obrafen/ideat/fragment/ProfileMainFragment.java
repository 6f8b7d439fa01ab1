/*
 * Hosts the main profile web page and sends it "app-resume" when the fragment resumes or is shown
 * again, but skips the one resume that follows being hidden. Hiding sets
 * mShouldInterferePageResume, and the next resume or show consumes it and sends nothing.
 * triggerPageResumeEvent clears the flag beforehand, so that showing does send the event. Each
 * finished page load hands the web view's cookie string to ProfileActivity.
 */
package cn.com.obrafen.ideat.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.activity.ProfileActivity;
import cn.com.obrafen.ideat.view.WebViewController;

public class ProfileMainFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileMainFragment";

    private String mProfileUrl;

    /**
     * A ProfileActivity reference separate from the base class's private one; set in onAttach and
     * read by the loading listener.
     */
    private ProfileActivity mMainActivity;

    private boolean mShouldInterferePageResume;

    public static ProfileMainFragment newInstance(String url) {
        ProfileMainFragment ret = new ProfileMainFragment();
        ret.init(url);
        return ret;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mMainActivity = (ProfileActivity) activity;
        // Asks the activity to set up its background image on each attach, and resets the skip
        // flag.
        mMainActivity.setupBackgroundImage();

        mShouldInterferePageResume = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.web_view_layout_base, container, false);

        mWebViewController = (WebViewController) root.findViewById(R.id.web_view_controller);
        mWebViewController.loadPath(mProfileUrl);
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);
        mWebViewController.setEnablePullToRefresh(false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (canNotifyResumeEvent()) {
            mWebViewController.notifyWebViewEvent("app-resume");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // super first records this fragment as the activity's current fragment.
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // 当前fragment可见，通知页面恢复
            if (canNotifyResumeEvent()) {
                mWebViewController.notifyWebViewEvent("app-resume");
            }
        } else {
            // Hide then show: the flag is set here, the show consumes it and sends nothing, and
            // only a later resume or show sends "app-resume".
            mShouldInterferePageResume = true;
        }
    }

    public void clearWebCache() {
        mWebViewController.clearWebCache();
    }

    /**
     * 主动显示页面的页面后调用此方法，确保通知页面 "app-resume" 事件
     */
    public void triggerPageResumeEvent() {
        mShouldInterferePageResume = false;
    }

    private void init(String url) {
        mProfileUrl = url;
    }

    /**
     * Reading the flag also clears it, so each hide suppresses exactly one event.
     */
    private boolean canNotifyResumeEvent() {
        if (mShouldInterferePageResume) {
            mShouldInterferePageResume = false;
            return false;
        } else {
            return true;
        }
    }

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String url) {
            // Runs on each finished load, so the activity holds the cookies read after the latest
            // load.
            mMainActivity.setCurrentCookies(mWebViewController.getCookieString());
        }
    };
}
