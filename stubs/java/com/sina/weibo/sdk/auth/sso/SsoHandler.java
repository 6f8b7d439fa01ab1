/*
 * Stand-in for the Weibo SDK's single sign-on (a sign-in service, not rebuilt): it asks the
 * installed Weibo app to authorize, for a result, and passes that app's answer on.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final String ACTION_AUTHORIZE = "com.sina.weibo.action.AUTHORIZE";
    private static final int REQUEST_CODE_SSO = 32973;

    private final Activity mActivity;
    private final WeiboAuth mAuth;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        mActivity = activity;
        mAuth = auth;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage("com.sina.weibo");
        intent.putExtra("app_key", mAuth.appKey);
        intent.putExtra("redirect_uri", mAuth.redirectUrl);
        intent.putExtra("scope", mAuth.scope);
        // When the Weibo app has no activity for this intent, the stub reports a WeiboException,
        // whereas the real SDK's SsoHandler falls back to its web authorization dialog.
        if (mActivity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            listener.onWeiboException(new WeiboException("the Weibo app is not installed"));
            return;
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO || mListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            mListener.onComplete(data.getExtras());
        } else {
            mListener.onCancel();
        }
    }
}
