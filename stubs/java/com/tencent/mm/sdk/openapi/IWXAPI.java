/*
 * Stand-in for the WeChat open SDK's API (a sharing service of another app, not rebuilt).
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    int getWXAppSupportAPI();

    boolean sendReq(SendMessageToWX.Req req);
}
