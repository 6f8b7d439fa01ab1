/*
 * Shows a swipeable series of article pages built from a comma-separated "url-array" intent extra,
 * opening at the page given by the "index" extra. A page-change listener keeps mCurrentPagePos in
 * step with the ViewPager: it puts the page being left into the background and brings the new one
 * to the front, telling it whether it has neighbours. The four toolbar buttons forward web events
 * to the fragment at mCurrentPagePos. Notification events, received only between onResume and
 * onPause, toggle those buttons, open the share dialog or launch the profile screen over a blurred
 * snapshot of this window.
 */
package cn.com.obrafen.ideat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.obrafen.ideat.Application;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.fragment.ArticleFragment;
import cn.com.obrafen.ideat.utils.Blur;
import cn.com.obrafen.ideat.view.ArticlePagerAdapter;
import cn.com.obrafen.ideat.view.SharePageDialog;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends FragmentActivity {
	
	private static final String TAG = "ArticleActivity";
	
	private static final String WIDGET_BUTTON_NAME_SHARE = "share";
	private static final String WIDGET_BUTTON_NAME_CART = "cart";
	private static final String WIDGET_BUTTON_NAME_LOC = "loc";
	private static final String WIDGET_BUTTON_NAME_FAV = "fav";
	
	/**
	 * Sentinel meaning no page has been selected yet; onPageSelected skips backgrounding a
	 * previous page while mCurrentPagePos still holds it.
	 */
	private static final int INVALID_POSITION = -1;
	
	private ViewGroup mWidgetButtonContainer;
	private ImageView mShareButton;
	private ImageView mCartButton;
	private ImageView mLocationButton;
	private ImageView mCollectButton;
	
	private ViewPager mViewPager;
	private ArticlePagerAdapter mPagerAdapter;
	private SharePageDialog mSharePageDialog;
	
	/**
	 * Index of the page that the buttons and notifications act on; set by onPageSelected, or
	 * directly in onCreate when the pager opens on index 0.
	 */
	private int mCurrentPagePos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras there is nothing to show, so the activity finishes at once and its views,
		// adapter and dialog stay null.
		if (getIntent() != null && getIntent().getExtras() != null) {
			setContentView(R.layout.article_slide_show);
			
			Bundle extraData = getIntent().getExtras();
			// Reset before the listener is attached, so the first selection does not try to
			// background a page that was never in front.
			mCurrentPagePos = INVALID_POSITION;
			
			// For example, "a,b,c" yields three pages, and the order of the URLs is the page
			// order.
			List<String> articleUrls = 
					Arrays.asList(extraData.getString("url-array").split(","));
			mPagerAdapter = new ArticlePagerAdapter(
					getSupportFragmentManager(), articleUrls);
			mViewPager = (ViewPager) findViewById(
					R.id.ariticle_slide_show_view_pager);
			mViewPager.setAdapter(mPagerAdapter);

			// Keeps up to three pages on each side alive; a single URL gives a limit of 1.
			int offscreenPageLimit = Math.min(
					articleUrls.size(), 3);
			mViewPager.setOffscreenPageLimit(offscreenPageLimit);
			
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					// The page that was in front is sent to the background with both neighbour
					// flags false.
					if (mCurrentPagePos != INVALID_POSITION) {
						((ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos)).
							setInBackground(true, false, false);
					}
					mCurrentPagePos = position;
					// Example with three URLs: selecting position 2 gives hasPrevPage true and
					// hasNextPage false (2 < 3 - 1 fails).
					boolean hasPrevPage = mCurrentPagePos > 0;
					boolean hasNextPage =  mCurrentPagePos < articleUrls.size() - 1;
					((ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos)).
						setInBackground(false, hasPrevPage, hasNextPage);
				}
				
			});
			
			// The index arrives as a string extra and is parsed to an int.
			int currentItemPosition = Integer.parseInt(extraData.getString("index"));
			mViewPager.setCurrentItem(currentItemPosition);
			
			// The pager already starts on item 0, so selecting it fires no onPageSelected and
			// mCurrentPagePos stays INVALID_POSITION. This block sets the position itself and
			// hands the neighbour flags to pendingSendingAppearEvent instead of calling
			// setInBackground.
			if (mCurrentPagePos == INVALID_POSITION && currentItemPosition == 0) {
				mCurrentPagePos = currentItemPosition;
				boolean hasPrevPage = false;
				boolean hasNextPage = articleUrls.size() > 1;
				
				((ArticleFragment) mPagerAdapter.getItem(currentItemPosition))
					.pendingSendingAppearEvent(hasPrevPage, hasNextPage);
			}
			
			mWidgetButtonContainer = (ViewGroup) findViewById(
					R.id.article_details_widget_button_container);
			
			mCollectButton =  (ImageView) findViewById(
					R.id.article_details_collect_button);
			// Each button sends its own event name ("app-collect", "app-share", "app-cart",
			// "app-loc") to the fragment at mCurrentPagePos.
			mCollectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos)).
						notifyWebEvent("app-collect");
				}
				
			});
			
			mShareButton = (ImageView) findViewById(R.id.article_details_share_button);
			mShareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos)).
						notifyWebEvent("app-share");
				}
				
			});
			
			mCartButton = (ImageView) findViewById(R.id.cart_button);
			mCartButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos)).
						notifyWebEvent("app-cart");
				}
				
			});
			
			mLocationButton = (ImageView) findViewById(R.id.location_button);
			mLocationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos)).
						notifyWebEvent("app-loc");
				}
				
			});
			
			// Created once and reused; presentSharePanel shows it only when it is not already
			// showing.
			mSharePageDialog = new SharePageDialog(this);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so the analytics session spans the visible lifetime.
		FlurryAgent.onStartSession(this,  "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		((Application) getApplication()).activityResumed();
		
		// Registered here and removed in onPause, so events that arrive while the activity is
		// paused are not handled by it.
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
		// the adapter is absent when the activity finished without extras
		if (mPagerAdapter != null) {
			// Lets the adapter release its page data before the activity is torn down.
			mPagerAdapter.notifyDestroyData();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The transition follows finish() so that it applies to this exit. It is used only on Jelly
		// Bean and above.
		finish();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			overridePendingTransition(R.anim.pop_in, R.anim.pop);
		}
	}
	
	/**
	 * Forwards to the protected onNotificationEvent so that subclasses can override the handling.
	 */
	private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {

		@Override
		public void onEvent(Map<String, String> event) {
			onNotificationEvent(event);
		}
		
	};
	
	/**
	 * Dispatches on the event's action: share opens the panel, widget buttons sets toolbar
	 * visibility, and profile login opens the profile. Any other action is ignored.
	 */
	protected void onNotificationEvent(Map<String, String> event) {
		String action = event.get(Notification.EVENT_ACTION_KEY);
		if (action.equals(Notification.EVENT_ACTION_SHARE)) {
			handleShareAction(event);
		} else if (action.equals(
				Notification.EVENT_ACTION_WIDGET_BUTTONS)) {
			String widgetButtons = event.get(
					Notification.ACTION_WIDGET_BUTTONS);
			
			// Each button's visibility follows whether its name appears in the event's button
			// string. For example, "share,fav" shows share and collect and hides cart and
			// location.
			if (widgetButtons.contains(WIDGET_BUTTON_NAME_SHARE)) {
				mShareButton.setVisibility(View.VISIBLE);
			} else {
				mShareButton.setVisibility(View.GONE);
			}
			
			if (widgetButtons.contains(WIDGET_BUTTON_NAME_CART)) {
				mCartButton.setVisibility(View.VISIBLE);
			} else {
				mCartButton.setVisibility(View.GONE);
			}
			
			if (widgetButtons.contains(WIDGET_BUTTON_NAME_LOC)) {
				mLocationButton.setVisibility(View.VISIBLE);
			} else {
				mLocationButton.setVisibility(View.GONE);
			}
			
			if (widgetButtons.contains(WIDGET_BUTTON_NAME_FAV)) {
				mCollectButton.setVisibility(View.VISIBLE);
				// A fav state of "1" shows the collected icon; any other value shows the
				// uncollected one.
				boolean isCollected = event.get(
						Notification.ACTION_WIDGET_BUTTON_FAV_STATE).
						equals("1");
				if (isCollected) {
					mCollectButton.setImageResource(R.drawable.ic_collected);
				} else {
					mCollectButton.setImageResource(R.drawable.ic_uncollected);
				}
			} else {
				mCollectButton.setVisibility(View.GONE);
			}
		} else if (action.equals(Notification.EVENT_ACTION_PROFILE_LOGIN)) {
			showProfileInfo(event.get("url"));
		}
	}
	
	private void showProfileInfo(String profileURL) {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("url", profileURL);
		View v = getWindow().getDecorView().getRootView();
		// The whole window, including the toolbar, is captured and blurred so the profile screen
		// can use it as its background.
		Bitmap currentBluredWindowImage = Blur.blurView(this, v, 25);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 70 has no effect on the bytes.
		currentBluredWindowImage.compress(
				Bitmap.CompressFormat.PNG, 70, baos);
		intent.putExtra("hasBackground", true);
		// Passed with hasBackground set to true, so the receiver knows a background image is
		// included.
		intent.putExtra("background_byte_array", baos.toByteArray());
		
		startActivity(intent);
	}
	
	private void handleShareAction(Map<String, String> actionEvent) {
		String actionJson = actionEvent.get(Notification.ACTION_ACTION_PARAM_JSON);
		try {
			// "url", "wechat" and "weibo" are all required. A missing key or malformed JSON throws
			// JSONException, and then no panel is shown.
			JSONObject json = new JSONObject(actionJson);
			String url = json.getString("url");
			JSONObject wechat = json.getJSONObject("wechat");
			JSONObject weibo = json.getJSONObject("weibo");
			
			presentSharePanel(url, wechat, weibo);
		} catch (JSONException e) {
		}
	}
	
	private void presentSharePanel(String articleURL, JSONObject wechat, JSONObject weibo) {
		if (!mSharePageDialog.isShowing()) {
			mSharePageDialog.showShareDialog(articleURL, wechat, weibo);
		}
	}
	
	/**
	 * Builds an ACTION_SEND intent with the given MIME type and text; the stream extra is added
	 * only when a Uri is supplied.
	 */
	private Intent createSendIntent(String intentType, String message, Uri data) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType(intentType);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		if (data != null) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, data);
		}
		
		return sendIntent;
	}
	
	/**
	 * Passes the hint on to the Application instance, which also receives the resume and pause
	 * calls.
	 */
	@Override
	public void onUserLeaveHint() {
		((Application) getApplication()).onUserLeaveHint();
	}
		
}
