/*
 * Builds the profile settings screen. It has a logout button shown only when the fragment was
 * created as logged in, plus clear-cache and feedback rows that hand off to the hosting
 * ProfileActivity. Text colors, icons and divider colors are chosen by Config.IS_KINDLE_FIRE.
 * Logout runs as an AsyncTask: onPreExecute resets the shared message and shows the dialog built
 * in onCreateView, doInBackground calls the logout API and stores the server message, and
 * onPostExecute dismisses the dialog, tells the activity on success and shows the message.
 * onAttach must run before onCreateView, because the dialog and the click handlers use the
 * activity reference it sets.
 */
package cn.com.obrafen.ideat.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.activity.ProfileActivity;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.utils.MessageCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileSettingFragment";

    /**
     * Set in onAttach; the cast there means the host activity must be a ProfileActivity, or
     * attaching throws ClassCastException.
     */
    private ProfileActivity mMainActivity;

    private final String LOGOUT_API_URL = Config.BASE_URL + "/api/user/logout";

    private ProgressDialog mLogoutProgressDlg;

    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread; it
     * carries the server's "msg" text from one step to the other.
     */
    private String mLogoutMessage;

    /**
     * Set only through newInstance; decides whether the logout button is shown and wired.
     */
    private boolean mIsLoggedIn;

    public static ProfileSettingFragment newInstance(boolean isLoggedIn) {
        ProfileSettingFragment ret = new ProfileSettingFragment();
        ret.init(isLoggedIn);
        return ret;
    }

    private void init(boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (ProfileActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_setting, container, false);

        TextView btnLogout = (TextView) root.findViewById(R.id.setting_logout);
        // When logged out, the button is removed from layout and never gets a listener, so
        // LogoutTask cannot start from this screen.
        if (!mIsLoggedIn) {
            btnLogout.setVisibility(View.GONE);
        } else {
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is made per tap because an AsyncTask instance can be executed
                    // only once.
                    new LogoutTask().execute();
                }
            });
        }

        TextView clearCacheView = (TextView) root.findViewById(R.id.setting_item_clear_cache);
        clearCacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.clearWebCache();
            }
        });

        TextView feedbackView = (TextView) root.findViewById(R.id.setting_item_feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.loadFeedbackPage();
            }
        });

        // Both branches style the same views, so each view gets an explicit color either way: the
        // Kindle Fire branch uses black text and the "_a" drawables and divider color, the other
        // white text and the plain variants.
        if (Config.IS_KINDLE_FIRE) {
            ((TextView) root.findViewById(R.id.setting_title))
                    .setTextColor(Color.BLACK);
            ((TextView) root.findViewById(R.id.setting_item_clear_cache))
                    .setTextColor(Color.BLACK);
            ((TextView) root.findViewById(R.id.setting_item_clear_cache))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_setting_clear_cache_a, 0, 0, 0);
            ((TextView) root.findViewById(R.id.setting_item_feedback))
                    .setTextColor(Color.BLACK);
            ((TextView) root.findViewById(R.id.setting_item_feedback))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_setting_feedback_a, 0, 0, 0);
            ((TextView) root.findViewById(R.id.setting_logout))
                    .setTextColor(Color.BLACK);
            root.findViewById(R.id.setting_divider_0)
                    .setBackgroundColor(getResources().getColor(
                            R.color.divider_white_a));
            root.findViewById(R.id.setting_divider_1)
                    .setBackgroundColor(getResources().getColor(
                            R.color.divider_white_a));
            root.findViewById(R.id.setting_divider_2)
                    .setBackgroundColor(getResources().getColor(
                            R.color.divider_white_a));
            ((TextView) root.findViewById(R.id.setting_logout))
                    .setBackgroundResource(R.drawable.logout_button_bg_drawable_a);
        } else {
            ((TextView) root.findViewById(R.id.setting_title))
                    .setTextColor(Color.WHITE);
            ((TextView) root.findViewById(R.id.setting_item_clear_cache))
                    .setTextColor(Color.WHITE);
            ((TextView) root.findViewById(R.id.setting_item_clear_cache))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_setting_clear_cache, 0, 0, 0);
            ((TextView) root.findViewById(R.id.setting_item_feedback))
                    .setTextColor(Color.WHITE);
            ((TextView) root.findViewById(R.id.setting_item_feedback))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_setting_feedback, 0, 0, 0);
            ((TextView) root.findViewById(R.id.setting_logout))
                    .setTextColor(Color.WHITE);
            root.findViewById(R.id.setting_divider_0)
                    .setBackgroundColor(getResources().getColor(
                            R.color.divider_white));
            root.findViewById(R.id.setting_divider_1)
                    .setBackgroundColor(getResources().getColor(
                            R.color.divider_white));
            root.findViewById(R.id.setting_divider_2)
                    .setBackgroundColor(getResources().getColor(
                            R.color.divider_white));
            ((TextView) root.findViewById(R.id.setting_logout))
                    .setBackgroundResource(R.drawable.logout_button_bg_drawable_n);
        }

        // The dialog exists only after onCreateView, which is also where the only path to
        // LogoutTask is wired, so onPreExecute always finds it.
        mLogoutProgressDlg = new ProgressDialog(mMainActivity);
        mLogoutProgressDlg.setMessage(getString(R.string.setting_logout_msg));

        return root;
    }

    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Cleared first so that a message from an earlier logout attempt is not shown again if
            // this request yields none.
            mLogoutMessage = "";
            mLogoutProgressDlg.show();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            // A null response skips parsing and leaves ret false, with the message still empty.
            JSONObject jsonRes = ConnectionUtils.fetchJsonObjectByRequestingUrl(
                    LOGOUT_API_URL);
            if (jsonRes != null) {
                try {
                    // getString throws if a key is missing; the empty catch then leaves ret false,
                    // and if "code" was the missing key, "msg" is never read.
                    String resCode = jsonRes.getString("code");
                    mLogoutMessage = jsonRes.getString("msg");
                    // Only the exact string "100000" counts as success; any other code, for
                    // example "100001", returns false while its "msg" is still shown as an error.
                    if (resCode.equals("100000")) {
                        ret = true;
                    }
                } catch (JSONException jsonEx) {}
            }
            return ret;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            mLogoutProgressDlg.dismiss();
            // Starts as an error and becomes info only on success, when the activity is also told
            // the user logged out.
            int messageType = MessageCenter.TYPE_ERROR;
            if (result) {
                messageType = MessageCenter.TYPE_INFO;
                mMainActivity.userLoggedOut();
            }
            // An empty message shows nothing, so a failed request or unparsable reply ends
            // silently after the dialog closes.
            if (mLogoutMessage != null && !"".equals(mLogoutMessage)) {
                MessageCenter.showMessage(messageType, mLogoutMessage);
            }
        }
    }
}
