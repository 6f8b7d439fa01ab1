/*
 * Stand-in for the Weibo SDK's authorization callback (a sign-in service, not rebuilt).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException exception);

    void onCancel();
}
