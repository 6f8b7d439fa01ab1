/*
 * Reuses the commit-button web view fragment unchanged, adding only a factory that sets the URL to
 * load.
 */
package cn.com.obrafen.ideat.fragment;

public class ProfileDetailFragment extends ProfileCommitableWebViewFragment {
    private static final String TAG = "ProfileDetailFragment";

    public static ProfileDetailFragment newInstance(String url) {
        ProfileDetailFragment ret = new ProfileDetailFragment();
        ret.init(url);

        return ret;
    }
}
