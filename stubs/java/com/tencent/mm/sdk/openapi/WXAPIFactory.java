/*
 * Stand-in for the WeChat open SDK (a sharing service of another app, not rebuilt): it hands
 * registrations and messages to the installed WeChat app by intents, and reports the API level
 * that app supports as its version code (0 when it is not installed).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REGISTER_APP = "com.tencent.mm.sdk.REGISTER_APP";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String registeredAppId) {
                if (getWXAppSupportAPI() == 0) {
                    return false;
                }
                Intent intent = new Intent(ACTION_REGISTER_APP);
                intent.setPackage(WECHAT_PACKAGE);
                intent.putExtra("app_id", registeredAppId);
                context.sendBroadcast(intent);
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                try {
                    return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setClassName(WECHAT_PACKAGE, req.scene == SendMessageToWX.Req.WXSceneSession
                        ? "com.tencent.mm.ui.tools.ShareImgUI" : "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                try {
                    context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
                // Only webpage messages are handled here, since any other media object fails this
                // cast, whereas the real WeChat SDK also sends text, image, music and video
                // messages.
                WXWebpageObject page = (WXWebpageObject) req.message.mediaObject;
                intent.putExtra("app_id", appId);
                intent.putExtra("transaction", req.transaction);
                intent.putExtra("title", req.message.title);
                intent.putExtra("description", req.message.description);
                intent.putExtra("webpage_url", page.webpageUrl);
                intent.putExtra("thumb_data", req.message.thumbData);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
