/*
 * Shows a web page with its title bar hidden and a row of image buttons on top, each of which
 * sends a named event such as "app-share" to the web view controller. The row stays hidden until
 * the controller reports a finished page load. Widget-button notification events decide which
 * buttons show and which favourite icon the collect button uses. A profile-login event opens
 * ProfileActivity with a blurred screenshot as its background, and all other events go to the
 * superclass. The loading listener registered in onCreate is removed again in onDestroy.
 */
package cn.com.obrafen.ideat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.utils.Blur;
import cn.com.obrafen.ideat.view.WebViewController;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class ProductActivity extends WebViewActivity {

	/**
	 * TAG
	 */
	private static final String TAG = "ProductActivity";
	
	/**
	 * WidgetButton names
	 */
	private static final String WIDGET_BUTTON_NAME_SHARE = "share";
	/**
	 * Each name is looked for as a substring of the event's button list, so separators and order
	 * in that list do not matter.
	 */
	private static final String WIDGET_BUTTON_NAME_CART  = "cart";
	private static final String WIDGET_BUTTON_NAME_LOC   = "loc";
	private static final String WIDGET_BUTTON_NAME_FAV   = "fav";
	
	/**
	 * Controller
	 */
	private WebViewController mWebViewController;
	
	/**
	 * Views
	 */
	private ImageView mShareButton;
	private ImageView mCartButton;
	private ImageView mCollectButton;
	private ImageView mLocationButton;
	private ViewGroup mWidgetButtonContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Hide titlebar
		TextView titleView = (TextView) findViewById(R.id.titled_web_view_title_text);
		titleView.setVisibility(View.GONE);
		View titleDividerView = findViewById(R.id.titled_web_view_title_divider);
		titleDividerView.setVisibility(View.GONE);
				
		//Init WebViewController
		mWebViewController = this.getWebViewController();
		// This registration must stay paired with the unregister call in onDestroy, which removes
		// the same listener instance.
		mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);
		
		//WidgetButtons
		mWidgetButtonContainer = (ViewGroup) findViewById(R.id.widget_button_container);
		mCollectButton = (ImageView) findViewById(R.id.collect_button);
		mCollectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebViewController.notifyWebViewEvent("app-collect");
			}
		});
		mShareButton = (ImageView) findViewById(R.id.share_button);
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebViewController.notifyWebViewEvent("app-share");
			}
		});
		mCartButton = (ImageView) findViewById(R.id.cart_button);
		mCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebViewController.notifyWebViewEvent("app-cart");
				
			}
		});
		mLocationButton = (ImageView) findViewById(R.id.location_button);
		mLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebViewController.notifyWebViewEvent("app-loc");
			}
		});
		
		// INVISIBLE keeps the row's layout space while it is hidden; the loading listener makes it
		// visible once a page has finished loading.
		mWidgetButtonContainer.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
	}
	
	/**
	 * Process notification events, like 'widget_buttons'
	 */
	@Override
	protected void onNotificationEvent(Map<String, String> event) {
		String action = event.get(Notification.EVENT_ACTION_KEY);
		
		if (action.equals(Notification.EVENT_ACTION_WIDGET_BUTTONS)) {
			//Button Names
			String buttonNames = event.get(Notification.ACTION_WIDGET_BUTTONS);
			// Each of the four buttons is decided on its own with String.contains on the whole
			// value: for "share,fav", share and collect become visible while cart and location
			// become GONE.
			if(buttonNames.contains(WIDGET_BUTTON_NAME_SHARE)){
				mShareButton.setVisibility(View.VISIBLE);
			} else {
				mShareButton.setVisibility(View.GONE);
			}
			
			if (buttonNames.contains(WIDGET_BUTTON_NAME_CART)) {
				mCartButton.setVisibility(View.VISIBLE);
			} else {
				mCartButton.setVisibility(View.GONE);
			}
			
			if (buttonNames.contains(WIDGET_BUTTON_NAME_LOC)) {
				mLocationButton.setVisibility(View.VISIBLE);
			} else {
				mLocationButton.setVisibility(View.GONE);
			}
			
			if (buttonNames.contains(WIDGET_BUTTON_NAME_FAV)) {
				mCollectButton.setVisibility(View.VISIBLE);
				//Change image according to 'widget_button_share_state'
				boolean isCollected = event.get(Notification.ACTION_WIDGET_BUTTON_FAV_STATE).equals("1");
				if (isCollected) {
					mCollectButton.setImageResource(R.drawable.ic_collected);
				} else {
					mCollectButton.setImageResource(R.drawable.ic_uncollected);
				}
			} else {
				mCollectButton.setVisibility(View.GONE);
			}

		} else if (action.equals(Notification.EVENT_ACTION_PROFILE_LOGIN)) {
			//Show Profile information
			showProfileInfo(event.get("url"));			
		} else {
			// Actions other than widget buttons and profile login keep the WebViewActivity
			// handling.
			super.onNotificationEvent(event);
		}
	}
	
	@Override
	protected int layoutResourceId() {
		// The layout returned here must contain every title, divider and button id that onCreate
		// looks up with findViewById.
		return R.layout.web_view_with_two_widget_buttons;
	}
	
	/**
	 * WebViewLoadingStateListener
	 */
	private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
		
		// Runs after each finished page load; nothing hides the row again, so it stays visible for
		// later pages.
		@Override
		public void onWebViewPageLoadingFinished(String url) {
			//show button here
			mWidgetButtonContainer.setVisibility(View.VISIBLE);			
		}
	};
	
	/**
	 * 登陆之后跳转到个人信息页面
	 * 
	 * @param url
	 */
	private void showProfileInfo(String url){
		Intent profileIntent = new Intent(this, ProfileActivity.class);
		profileIntent.putExtra("url", url);
		
		//传递背景模糊的Bitmap
		View decorView = this.getWindow().getDecorView();
		View rootView = decorView.getRootView();
		// The whole decor root view is captured and blurred with radius argument 25, so the next
		// screen can reuse the current screen as its backdrop.
		Bitmap currentBluredWindowImage = Blur.blurView(this, rootView, 25);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores the quality value 70 here.
		currentBluredWindowImage.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
		
		// These are the same extra keys that IndexedListActivity.onCreate reads to decode and set
		// a background bitmap.
		profileIntent.putExtra("hasBackground", true);
		profileIntent.putExtra("background_byte_array", byteArrayOutputStream.toByteArray());
		startActivity(profileIntent);
	}
}
