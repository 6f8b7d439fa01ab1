/*
 * Stand-in for the Weibo SDK's access token (a sign-in service, not rebuilt): read from the
 * Weibo app's answer, valid only while it has not expired.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid;
    private String mToken;
    private long mExpiresAt;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (values != null) {
            token.mUid = values.getString("uid");
            token.mToken = values.getString("access_token");
            try {
                token.mExpiresAt = System.currentTimeMillis()
                        + Long.parseLong(values.getString("expires_in")) * 1000;
            } catch (NumberFormatException e) {
                token.mExpiresAt = 0;
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresAt;
    }

    public String getUid() {
        return mUid;
    }
}
