/*
 * A web screen that tracks, from notifications, whether the page's city map is showing, so that
 * Back first hides the map inside the page before the screen is left.
 */
package cn.com.obrafen.ideat.activity;

import cn.com.obrafen.ideat.datasource.Notification;

import java.util.Map;

public class ShopMapActivity extends WebViewActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "ShopMapActivity";

    private boolean mIsMapShowed;

    @Override
    public void onBackPressed() {
        // While the map is open, Back only sends "map-hidden" to the page and clears the flag, so
        // a second press is needed to close the screen.
        if (mIsMapShowed) {
            getWebViewController().notifyWebViewEvent("map-hidden");
            mIsMapShowed = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNotificationEvent(Map<String, String> dic) {
        // Map-state events are consumed here and not passed to the base class; a state other than
        // show or hide leaves the flag unchanged.
        if (dic.get(Notification.EVENT_ACTION_KEY).equals(Notification.EVENT_ACTION_CITY_MAP_STATE)) {
            String state = dic.get(Notification.EVENT_ACTION_CITY_MAP_STATE);
            if (state.equals(Notification.ACTION_CITY_MAP_STATE_SHOW)) {
                mIsMapShowed = true;
            } else if (state.equals(Notification.ACTION_CITY_MAP_STATE_HIDE)) {
                mIsMapShowed = false;
            }
        } else {
            super.onNotificationEvent(dic);
        }
    }
}
