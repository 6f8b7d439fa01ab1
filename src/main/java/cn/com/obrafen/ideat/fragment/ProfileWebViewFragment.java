/*
 * Shows a web page in a WebViewController under an optional title, with the URL, title and
 * background choice given through newInstance. A null, empty or single-space title hides both the
 * title text and its divider. Each time the view is created, pull-to-refresh is switched off and
 * the page is loaded.
 */
package cn.com.obrafen.ideat.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.view.WebViewController;

public class ProfileWebViewFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileWebViewFragment";

    private String mUrl;

    private String mTitle;

    private TextView mTitleView;

    private boolean mNeedBackgroundColor;

    public static ProfileWebViewFragment newInstance(String url, String title,
            boolean needBackgroundColor) {
        ProfileWebViewFragment ret = new ProfileWebViewFragment();
        ret.init(url, title, needBackgroundColor);
        return ret;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.titled_web_view, container,
                false);

        mTitleView = (TextView) root.findViewById(
                R.id.titled_web_view_title_text);
        if (mTitle == null || mTitle.equals("") || mTitle.equals(" ")) {
            mTitleView.setVisibility(View.GONE);
            root.findViewById(R.id.titled_web_view_title_divider)
                    .setVisibility(View.GONE);
        } else {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);
        }

        // mWebViewController is not declared in this class, so this assigns a field inherited from
        // ProfileFragmentBase.
        mWebViewController = (WebViewController) root.findViewById(
                R.id.web_view_controller);

        // needBackgroundColor whitens only the root; without it, Kindle Fire whitens both the root
        // and the controller; otherwise neither background is changed.
        if (mNeedBackgroundColor) {
            root.setBackgroundColor(Color.WHITE);
        } else if (Config.IS_KINDLE_FIRE) {
            root.setBackgroundColor(Color.WHITE);
            mWebViewController.setBackgroundColor(Color.WHITE);
        }

        mWebViewController.setEnablePullToRefresh(false);
        mWebViewController.loadPath(mUrl);

        return root;
    }

    /**
     * Only stores the values; newInstance calls it before the fragment is attached, so
     * onCreateView can read them.
     */
    private void init(String url, String title, boolean needBackgroundColor) {
        mUrl = url;
        mTitle = title;
        mNeedBackgroundColor = needBackgroundColor;
    }
}
