/*
 * Runs the profile area as a stack of fragments in one activity, steered by notification events.
 * onCreate reads an optional background bitmap and a start URL from the intent and shows a root
 * fragment for that URL. Events arrive through a listener that is registered only between onResume
 * and onPause; most of them push another fragment through loadFragment, which hides
 * mCurrentFragment and adds the new one on the back stack. A login event starts SSO authorization,
 * and a valid token starts BindSinaTask, which sends the uid and device id to the server and pops
 * back to the root page on success. Fragments report their cookies back here, and checkLoginState
 * reads them to build the settings page.
 */
package cn.com.obrafen.ideat.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;

import cn.com.obrafen.ideat.Application;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.fragment.ProfileClubCommitableWebViewFragment;
import cn.com.obrafen.ideat.fragment.ProfileCommitableWebViewFragment;
import cn.com.obrafen.ideat.fragment.ProfileDetailFragment;
import cn.com.obrafen.ideat.fragment.ProfileFragmentBase;
import cn.com.obrafen.ideat.fragment.ProfileMainFragment;
import cn.com.obrafen.ideat.fragment.ProfileSettingFragment;
import cn.com.obrafen.ideat.fragment.ProfileWebViewFragment;
import cn.com.obrafen.ideat.fragment.RecommendedAppListFragment;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.utils.URLRouter;

import com.flurry.android.FlurryAgent;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {

    private static final String TAG = "ProfileActivity";
    /**
     * Root fragment built in loadDefaultPage; close and bind-success paths call
     * triggerPageResumeEvent on it before popping the stack.
     */
    private ProfileMainFragment mMainFragment;
    /**
     * Stays null unless the intent asks for a background and its bytes decode to a bitmap.
     */
    private Drawable mBackgroundDrawable;
    private ViewGroup mRootContainer;
    private ViewGroup mFragmentContainer;
    /**
     * The fragment that the next loadFragment hides; loadFragment and setCurrentFragment update
     * it, and nothing here resets it when the stack is popped.
     */
    private Fragment mCurrentFragment;
    /**
     * Raw cookie string supplied by fragments through setCurrentCookies and parsed only by
     * checkLoginState.
     */
    private String mCurrentCookies;
    /**
     * These prefixes are matched with startsWith, so "/profile/detail?id=3" counts as the detail
     * page.
     */
    private static final String PROFILE_COLLECT_URL = "/profile/collect";
    private static final String PROFILE_DETAIL_URL = "/profile/detail";
    private static final String PROFILE_PASSWORD_URL = "/profile/password";
    private static final String PROFILE_FEEDBACK_URL = "/profile/feedback";
    private static final String PROFILE_INFO_URL = "/profile/info";
    private Oauth2AccessToken mAccessToken;
    private SsoHandler mSsoHandler;
    private WeiboAuth mWeiboAuth;
    /**
     * Set on the main thread by AuthListener and read by BindSinaTask on its worker thread.
     */
    private String mUID;
    private final String BIND_SINA_URL = Config.BASE_URL + "/api/user/bind_sina";
    /**
     * Both names come from the login event and go into the bind request only when both are
     * non-empty.
     */
    private String mUserName;
    private String mNickName;
    private ProgressDialog mBindProgressDlg;
    /**
     * Cleared in onPreExecute, filled from the response "msg" field, and shown in onPostExecute.
     */
    private String mSinaBindMessage;

    /**
     * Forwards every event to onNotificationEvent, so events sent while the activity is paused are
     * not handled here.
     */
    private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {

	@Override
	public void onEvent(Map<String, String> event) {
	    onNotificationEvent(event);
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_profile);
	// Set true here and set back to false in onDestroy, so the router can tell whether the profile
	// screen exists.
	URLRouter.getInstance().setProfileShown(true);
	mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com", "all");
	mRootContainer = (ViewGroup) findViewById(R.id.profile_activity_root_container);
	mFragmentContainer = (ViewGroup) findViewById(R.id.profile_activity_fragment_container);

	// Extras are checked for null first because an activity started without extras has none.
	if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("hasBackground")) {
	    byte[] image_byte_array = getIntent().getByteArrayExtra("background_byte_array");
	    Bitmap bg_bitmap = BitmapFactory.decodeByteArray(image_byte_array, 0, image_byte_array.length);

	    // decodeByteArray returns null for bytes it cannot decode; then no background drawable is
	    // kept.
	    if (bg_bitmap != null) {
		mBackgroundDrawable = new BitmapDrawable(getResources(), bg_bitmap);
	    }
	}

	// One dialog is created here and reused by every BindSinaTask run.
	mBindProgressDlg = new ProgressDialog(this);
	mBindProgressDlg.setMessage(getString(R.string.sina_bind_msg));

	String urlStr = Config.PROFILE_LINK;

	// containsKey means an explicit "url" extra replaces the default even when its value is null.
	if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")) {

	    urlStr = getIntent().getExtras().getString("url");
	}

	loadDefaultPage(urlStr);

    }

    @Override
    protected void onStart() {
	super.onStart();
	// The Flurry session is opened here and closed in onStop.
	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
	super.onResume();
	MobclickAgent.onResume(this);
	((Application) getApplication()).activityResumed();
	Notification.registerNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
	((Application) getApplication()).activityPaused();
	Notification.unregisterNotificationListener(mNotificationListener);
    }

    @Override
    protected void onStop() {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
	URLRouter.getInstance().setProfileShown(false);
	super.onDestroy();
    }

    /**
     * Dispatches on the action value; actions that match no branch are ignored.
     */
    protected void onNotificationEvent(Map<String, String> event) {
	String eventStr = event.get(Notification.EVENT_ACTION_KEY);

	if (eventStr.equals(Notification.EVENT_ACTION_AVATAR_PHOTO)) {

	    if (mMainFragment != null)
		mMainFragment.triggerPageResumeEvent();

	    // Only a ProfileFragmentBase can open the gallery, so other current fragments ignore this
	    // event.
	    if (mCurrentFragment instanceof ProfileFragmentBase)
		((ProfileFragmentBase) mCurrentFragment).pickAvatarFromGallery();

	} else if (eventStr.equals(Notification.EVENT_ACTION_SETTING)) {

	    // -1 means no uid; a missing or unparseable value such as "abc" stays -1, while "42" marks
	    // the user as logged in even without cookies.
	    int uid = -1;

	    if (event.containsKey("uid")) {

		String uidStr = event.get("uid");

		try {
		    uid = Integer.parseInt(uidStr);
		} catch (Exception e) {
		}
	    }

	    loadSettingPage((checkLoginState() || uid >= 0));
	} else if (eventStr.equals(Notification.EVENT_ACTION_RECOMMENDED_APP)) {

	    loadRecommendedAppListPage();
	} else if (eventStr.equals(Notification.EVENT_ACTION_PROFILE)) {

	    String urlStr = event.get("url");
	    String title = event.get("title");
	    boolean needBg = needBackground(urlStr);

	    // Prefixes are tested in order; any other URL, including "/profile/collect" with needBg
	    // true, falls through to the common web page.
	    if (urlStr.startsWith(PROFILE_DETAIL_URL)) {
		loadProfileDetailPage(urlStr);
	    } else if (urlStr.startsWith(PROFILE_PASSWORD_URL)) {
		loadModifyPasswordPage(urlStr);
	    } else if (urlStr.startsWith(PROFILE_INFO_URL)) {
		loadClubModifyPage(urlStr, title);
	    } else {
		loadCommonWebViewPage(urlStr, title, needBg);
	    }
	} else if (eventStr.equals(Notification.EVENT_ACTION_CLOSE)) {
	    // Refreshes the root page, then pops the top fragment synchronously.
	    mMainFragment.triggerPageResumeEvent();
	    getFragmentManager().popBackStackImmediate();
	} else if (eventStr.equals(Notification.EVENT_ACTION_WEIBO_LOGIN)) {
	    mUserName = event.get("username");
	    mNickName = event.get("nickname");
	    // The handler is kept in a field so onActivityResult can pass the SSO result back to it.
	    mSsoHandler = new SsoHandler(this, mWeiboAuth);
	    mSsoHandler.authorize(new AuthListener());
	} else if (eventStr.equals(Notification.EVENT_ACTION_CLOSE_WITH_PARAMS)) {

	    String urlStr = event.get(Notification.ACTION_CLOSE_URL);

	    // The URL is routed before the pop; with an empty back stack the whole activity finishes
	    // instead.
	    URLRouter.getInstance().routeUrl(urlStr);

	    if (getFragmentManager().getBackStackEntryCount() > 0) {
		mMainFragment.triggerPageResumeEvent();
		getFragmentManager().popBackStackImmediate();
	    } else {
		finish();
	    }
	} else if (eventStr.equals(Notification.EVENT_ACTION_INTRO)) {

	    showIntro();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// SSO 授权回调
	if (mSsoHandler != null) {
	    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	}
    }

    public void setupBackgroundImage() {

	// Kindle devices get plain white backgrounds and the decoded drawable is not used.
	if (Config.IS_KINDLE_FIRE == true) {

	    if (mRootContainer != null)
		mRootContainer.setBackgroundColor(Color.WHITE);

	    if (mFragmentContainer != null)
		mFragmentContainer.setBackgroundColor(Color.WHITE);

	} else {

	    if (mRootContainer != null && mBackgroundDrawable != null) {
		mRootContainer.setBackgroundDrawable(mBackgroundDrawable);
	    }

	    // The overlay colour sits on the fragment container above the root background image.
	    if (mFragmentContainer != null)
		mFragmentContainer.setBackgroundColor(getResources().getColor(R.color.black_overlay));
	}
    }

    /**
     * Unlike setupBackgroundImage there are no null checks, so this relies on both containers
     * having been found in onCreate.
     */
    public void removeBackgroundImage() {

	mRootContainer.setBackgroundDrawable(null);
	mFragmentContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    public void userLoggedOut() {

	// Sends the logout event before closing so listeners elsewhere can update.
	Notification.sendNotification(Notification.EVENT_ACTION_UPDATE_LOGOUT);
	finish();
    }

    public void setCurrentCookies(String cookies) {

	if (mCurrentCookies == null || !mCurrentCookies.equals(cookies)) {
	    mCurrentCookies = cookies;
	}
    }

    /**
     * Records which fragment the next loadFragment call will hide.
     */
    public void setCurrentFragment(ProfileFragmentBase fragment) {

	if (mCurrentFragment != fragment) {

	    mCurrentFragment = fragment;
	}

    }

    public void clearWebCache() {

	// The success message appears only when there is a root fragment whose cache could be cleared.
	if (mMainFragment != null) {
	    mMainFragment.clearWebCache();
	    MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.clear_cache_succ_msg);
	}
    }

    public void loadFeedbackPage() {

	ProfileCommitableWebViewFragment feedbackFragment = ProfileCommitableWebViewFragment.newInstance(PROFILE_FEEDBACK_URL);
	loadFragment(feedbackFragment, "feedback_fragment");
    }

    /**
     * Splits the cookies on ";", trims each entry and needs a non-empty "token=" value and a
     * non-empty "uid=" value in any order; "uid=7; token=ab" gives true, "uid=; token=ab" gives
     * false, and null cookies give false.
     */
    private boolean checkLoginState() {

	boolean ret = false;

	if (mCurrentCookies != null) {

	    String[] cookieArray = mCurrentCookies.split(";");
	    boolean hasId = false;
	    boolean hasToken = false;
	    String prefix_id = "uid=";
	    String prefix_token = "token=";

	    for (int i = 0; i < cookieArray.length; i++) {

		if (cookieArray[i].trim().startsWith(prefix_token) == true) {

		    if (cookieArray[i].trim().substring(prefix_token.length()).length() >= 1) {
			hasToken = true;
		    }
		}
		if (cookieArray[i].trim().startsWith(prefix_id) == true) {

		    if (cookieArray[i].trim().substring(prefix_id.length()).length() >= 1) {
			hasId = true;
		    }

		}

		// Stops scanning as soon as both entries have been seen.
		if (hasToken == true && hasId == true) {

		    ret = true;
		    break;
		}
	    }
	}
	return ret;
    }

    private void loadDefaultPage(String urlStr) {

	mMainFragment = ProfileMainFragment.newInstance(urlStr);

	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	// replace without addToBackStack, so the root page is never popped and Back from it leaves the
	// activity.
	transaction.replace(R.id.profile_activity_fragment_container, mMainFragment, "default_profile_page");
	transaction.commit();

	setCurrentFragment(mMainFragment);
    }

    private void showIntro() {
	Intent intent = new Intent(this, SplashActivity.class);
	// Starts the splash screen with load_root set to false.
	intent.putExtra("load_root", false);
	startActivity(intent);
    }

    private void loadSettingPage(boolean isLogin) {

	ProfileSettingFragment settingFragment = ProfileSettingFragment.newInstance(isLogin);
	loadFragment(settingFragment, "profile_setting_page");
    }

    private void loadRecommendedAppListPage() {

	RecommendedAppListFragment newFragment = RecommendedAppListFragment.newInstance();
	loadFragment(newFragment, "recommended_app_list_page");
    }

    private void loadProfileDetailPage(String urlStr) {

	ProfileDetailFragment detailFragment = ProfileDetailFragment.newInstance(urlStr);
	loadFragment(detailFragment, "detail_page");
    }

    private void loadModifyPasswordPage(String urlStr) {

	ProfileCommitableWebViewFragment modifyPasswordFragment = ProfileCommitableWebViewFragment.newInstance(urlStr);
	loadFragment(modifyPasswordFragment, "modify_password_page");
    }

    private void loadClubModifyPage(String urlStr, String title) {

	ProfileClubCommitableWebViewFragment clubModifyFragment = ProfileClubCommitableWebViewFragment.newInstance(urlStr, title);
	loadFragment(clubModifyFragment, "club_modify_page");
    }

    private void loadCommonWebViewPage(String urlStr, String title, boolean needBg) {

	ProfileWebViewFragment webViewFragment = ProfileWebViewFragment.newInstance(urlStr, title, needBg);
	// The URL is put into the tag so each web page gets its own back-stack name.
	loadFragment(webViewFragment, "web_view_for_" + urlStr);
    }

    /**
     * Hides the current fragment instead of replacing it, so its state survives and a back-stack
     * pop reverses both the hide and the add. The four animations are enter, exit, pop-enter and
     * pop-exit.
     */
    private void loadFragment(Fragment newFragment, String nameInStack) {

	FragmentTransaction transaction = getFragmentManager().beginTransaction();

	transaction.setCustomAnimations(Config.FRAGMENT_SLIDE_IN_ANIMATION_ID, R.animator.fade_out, R.animator.fade_in,
		Config.FRAGMENT_SLIDE_OUT_ANIMATION_ID);
	transaction.hide(mCurrentFragment);
	transaction.add(R.id.profile_activity_fragment_container, newFragment, nameInStack);
	transaction.addToBackStack(nameInStack);
	transaction.commit();
	
	// Updated right away even though commit runs later, so a second call in the same pass hides
	// this new fragment.
	mCurrentFragment = newFragment;
    }

    /**
     * True only for URLs starting with the collect prefix; null gives false.
     */
    private boolean needBackground(String urlStr) {

	boolean ret = false;

	if (urlStr != null && urlStr.startsWith(PROFILE_COLLECT_URL)) {

	    ret = true;
	}

	return ret;
    }
    
    @Override
    public void onUserLeaveHint() {
	((Application)getApplication()).onUserLeaveHint();	   
    }
    
    private class BindSinaTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected void onPreExecute() {
	    mSinaBindMessage = "";
	    mBindProgressDlg.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
	    boolean ret = false;
	    // ANDROID_ID is sent as the device id.
	    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

	    String urlRequest = BIND_SINA_URL + "?sinaid=" + mUID + "&deviceid=" + deviceId;

	    if (mUserName != null && !"".equals(mUserName) && mNickName != null && !"".equals(mNickName)) {

		// Only the two names are passed through Uri.encode before they are appended.
		urlRequest += "&username=" + Uri.encode(mUserName) + "&nickname=" + Uri.encode(mNickName);
	    }

	    // A null response skips parsing and the task reports false.
	    JSONObject jsonRes = ConnectionUtils.fetchJsonObjectByRequestingUrl(urlRequest);

	    if (jsonRes != null) {

		try {
		    // "code" is read first; if it or "msg" is missing, the JSONException leaves ret false
		    // and the message empty or partly set.
		    String resCode = jsonRes.getString("code");
		    mSinaBindMessage = jsonRes.getString("msg");

		    // Only the literal code "100000" counts as success; the message is kept either way.
		    if (resCode.equals("100000")) {

			ret = true;
		    }
		} catch (JSONException e) {
		}
	    }

	    return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    mBindProgressDlg.dismiss();

	    int messageType = MessageCenter.TYPE_ERROR;

	    // On success the root page is refreshed and the top fragment is popped; the message type
	    // follows the result.
	    if (result == true) {

		messageType = MessageCenter.TYPE_INFO;

		mMainFragment.triggerPageResumeEvent();
		getFragmentManager().popBackStackImmediate();
	    }

	    // An empty message, as after a failed request, means nothing is shown even on error.
	    if (mSinaBindMessage != null && !"".equals(mSinaBindMessage)) {

		MessageCenter.showMessage(messageType, mSinaBindMessage);
	    }

	}
    }

    private class AuthListener implements WeiboAuthListener {

	@Override
	public void onComplete(Bundle values) {
	    mAccessToken = Oauth2AccessToken.parseAccessToken(values);

	    // A valid session stores the uid and starts the bind; otherwise the returned code and
	    // message are logged and a failure message is shown.
	    if (mAccessToken.isSessionValid()) {
		mUID = mAccessToken.getUid();
		Log.d(TAG, "uid=" + mUID);
		new BindSinaTask().execute();
	    } else {
		Log.d(TAG, "error happend. code=" + values.getString("code") + " msg=" + values.getString("message"));
		MessageCenter.showMessage("error", "微博登录失败");
	    }
	}

	@Override
	public void onWeiboException(WeiboException exception) {
	    Log.d(TAG, "error: " + exception.getMessage(), exception);

	    boolean hasSina = false;

	    try {
		PackageManager pm = getPackageManager();
		// getApplicationInfo throws when the package is absent; the catch leaves hasSina false, so
		// the install prompt is shown only when the package is missing or unreadable.
		ApplicationInfo ai = pm.getApplicationInfo(Config.SINA_PACKAGE, 0);

		if (ai != null && Config.SINA_PACKAGE.equals(ai.packageName)) {
		    hasSina = true;
		}
	    } catch (Exception e) {
	    }

	    if (!hasSina) {
		MessageCenter.showMessage("error", "微博登录失败，请安装最新版微博应用");
	    }
	}

	@Override
	public void onCancel() {
	    // A cancel is only logged and no message is shown.
	    Log.d(TAG, "weibo canceled.");
	}
    }
}
