package cn.com.obrafen.ideat.activity;

import java.util.Map;

public class ShopMapActivity extends WebViewActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "ShopMapActivity";

    private boolean mIsMapShowed;

    @Override
    public void onBackPressed() {
        if (mIsMapShowed) {
            getWebViewController().notifyWebViewEvent("map-hidden");
            mIsMapShowed = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNotificationEvent(Map<String, String> dic) {
        if (dic.get("event").equals("city_map_state")) {
            String state = dic.get("city_map_state");
            if (state.equals("show")) {
                mIsMapShowed = true;
            } else if (state.equals("hide")) {
                mIsMapShowed = false;
            }
        } else {
            super.onNotificationEvent(dic);
        }
    }
}
