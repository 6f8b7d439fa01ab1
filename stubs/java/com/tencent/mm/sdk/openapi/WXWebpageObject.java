/*
 * Stand-in for the WeChat open SDK's web page content (a sharing service of another app, not
 * rebuilt).
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
