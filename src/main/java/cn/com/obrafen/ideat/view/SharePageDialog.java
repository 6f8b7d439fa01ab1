/*
 * Shows a full-screen share panel and sends the page URL to WeChat friends, WeChat Moments or
 * Weibo, using title, content and image fields from the JSON objects passed to showShareDialog.
 * The constructor checks which target apps can be resolved, and greys out and disables the buttons
 * for missing ones. A click on an enabled target dismisses the panel and starts the share. When
 * the JSON has an image URL, GetShareImageTask downloads it or reuses a cached copy, with a
 * progress dialog on the activity showing meanwhile. It then finishes through shareToWeibo(Uri) or
 * shareToWechat, so the share can finish after the panel has closed.
 */
package cn.com.obrafen.ideat.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.StringUtils;
import cn.com.obrafen.ideat.utils.Util;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class SharePageDialog extends Dialog implements View.OnClickListener {

	private final static int THUMB_SIZE = 144;
	// 分享至好友
	public static final String SHARE_TYPE_WECHAT = "wechat";
	// 分享至空间
	public static final String SHARE_TYPE_TIMELINE = "timeline";
	// 新浪微博
	public static final String SHARE_TYPE_WEIBO = "weibo";
	/**
	 * Maximum thumbnail width and height, in pixels, passed to Util.bitmapCompToBytes for WeChat
	 * thumbnails.
	 */
	private static final String TAG = "SharePageDialog";

	private PackageManager mPm;
	private IWXAPI mWXApi;
	private Activity mActivity;

	private FrameLayout mShareLayout;
	private ImageView mWeixinButton;
	private ImageView mPengyouquanButton;
	private ImageView mWeiboButton;
	private Button mCloseButton;

	private JSONObject mWeibo;
	private JSONObject mWechat;
	/**
	 * Tracks visibility for the overridden isShowing(); only showDialog and dismissDialog change
	 * it.
	 */
	private boolean mIsShowing;
	// 分享的页面地址
	private String mExtraUrl;

	/**
	 * Created once in the constructor and owned by the activity rather than by this dialog, so it
	 * can be shown and dismissed by GetShareImageTask after this panel is dismissed.
	 */
	private ProgressDialog mComposeShareContentDialog;

	public SharePageDialog(Activity activity) {
		super(activity, R.style.Theme_PopUpDialog);
		setContentView(R.layout.share_page_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		mActivity = activity;
		mPm = mActivity.getPackageManager();
		// 正在编辑分享内容对话框
		presentLoadingProgress();
		mWXApi = WXAPIFactory.createWXAPI(mActivity,
				"YOUR_WECHAT_APP_ID");
		mWXApi.registerApp("YOUR_WECHAT_APP_ID");
		// Consumes every key event; only back reacts, closing the panel through dismissDialog so
		// mIsShowing stays in step.
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					dismissDialog();
				return true;
			}
		});
		mShareLayout = (FrameLayout) this.findViewById(R.id.share_page_layout);
		// One shared MULTIPLY filter with gray darkens the icon of each share target whose app
		// cannot be found.
		PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(
				Color.GRAY, PorterDuff.Mode.MULTIPLY);

		// Tapping the backdrop outside the buttons closes the panel; onClick handles that case
		// last.
		mShareLayout.setOnClickListener(this);

		mWeixinButton = (ImageView) findViewById(R.id.share_page_item_wechat);
		if (queryActivity(Config.TENCENT_PACKAGE, Config.TENCENT_FRIEND_ACTIVITY)) {
			mWeixinButton.setOnClickListener(this);
		} else {
			mWeixinButton.setEnabled(false);
			mWeixinButton.setColorFilter(greyFilter);
			Log.i(TAG, "app is not installed : com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI");
		}

		mPengyouquanButton = (ImageView) findViewById(R.id.share_page_item_moments);
		if (queryActivity(Config.TENCENT_PACKAGE, Config.TENCENT_TIME_LINE_ACTIVITY)) {
			mPengyouquanButton.setOnClickListener(this);
		} else {
			mPengyouquanButton.setEnabled(false);
			mPengyouquanButton.setColorFilter(greyFilter);
			Log.i(TAG, "app is not installed : com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI");
		}

		mWeiboButton = (ImageView) findViewById(R.id.share_page_item_weibo);
		// A null activity name makes queryActivity check only that the package is installed.
		if (queryActivity(Config.SINA_PACKAGE, null)) {
			mWeiboButton.setOnClickListener(this);
		} else {
			mWeiboButton.setEnabled(false);
			mWeiboButton.setColorFilter(greyFilter);
			Log.i(TAG, "app is not installed : com.sina.weibo");
		}

		mCloseButton = (Button) findViewById(R.id.share_page_close);
		mCloseButton.setOnClickListener(this);
		// Leaves mIsShowing false until showShareDialog is called, and setCancelable(false) stops
		// the platform from closing the panel outside dismissDialog.
		dismissDialog();
		setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		// Each share path dismisses the panel right after starting the share; an image download
		// keeps running and completes the share later from onPostExecute.
		if (v == mCloseButton) {
			dismissDialog();
		} else if (v == mWeixinButton) {
			if (mWeixinButton.isEnabled()) {
				shareToFriends();
				dismissDialog();
			}
		} else if (v == mPengyouquanButton) {
			if (mPengyouquanButton.isEnabled()) {
				shareToTimeLine();
				dismissDialog();
			}
		} else if (v == mWeiboButton) {
			if (mWeiboButton.isEnabled()) {
				shareToWeibo();
				dismissDialog();
			}
		} else if (v == mShareLayout) {
			dismissDialog();
		}
	}

	/**
	 * Returns true when the activity can be resolved, or, with a null activityName, when the
	 * package is installed. The Moments entry is also refused when the installed WeChat reports an
	 * API level below Config.TIMELINE_SUPPORTED_VERSION, before any package lookup. A null
	 * packageName gives false. getApplicationInfo throws NameNotFoundException for a missing
	 * package, which is mapped to false.
	 */
	private boolean queryActivity(String packageName, String activityName) {
		boolean queryResult = false;
		// 微信支持的API版本过低时，分享至朋友圈的接口不可用
		if (Config.TENCENT_PACKAGE.equals(packageName)
				&& Config.TENCENT_TIME_LINE_ACTIVITY.equals(activityName)
				&& mWXApi.getWXAppSupportAPI() < Config.TIMELINE_SUPPORTED_VERSION) {
			return queryResult;
		}
		try {
			if (packageName != null && activityName != null) {
				Intent intent = new Intent();
				intent.setClassName(packageName, activityName);
				List<ResolveInfo> resInfo = mPm.queryIntentActivities(intent,
						0);
				if (resInfo != null && resInfo.size() > 0) {
					queryResult = true;
				}
			} else if (packageName != null) {
				ApplicationInfo applicationInfo = mPm.getApplicationInfo(
						packageName, PackageManager.GET_ACTIVITIES);
				if (applicationInfo != null
						&& !TextUtils.isEmpty(applicationInfo.packageName)) {
					queryResult = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			queryResult = false;
		}
		return queryResult;
	}

	/**
	 * Must be called to open the panel. The two JSON objects and the URL are stored for the click
	 * handlers, so a later call replaces what the next share sends.
	 */
	public void showShareDialog(String url, JSONObject wechat,
			JSONObject weibo) {
		mWechat = wechat;
		mWeibo = weibo;
		mExtraUrl = url;
		showDialog();
	}

	private void showDialog() {
		mShareLayout.setVisibility(View.VISIBLE);
		mIsShowing = true;
		show();
	}

	private void dismissDialog() {
		mIsShowing = false;
		dismiss();
	}

	/**
	 * Reports the flag kept by showDialog and dismissDialog rather than the window state tracked
	 * by Dialog.
	 */
	@Override
	public boolean isShowing() {
		return mIsShowing;
	}

	/**
	 * A null mWeibo or a missing "image" key throws inside the try, and the exception is
	 * swallowed, so nothing is shared. An empty image string shares text only, with no download.
	 */
	private void shareToWeibo() {
		try {
			String imageUrl = mWeibo.getString("image");
			if (imageUrl == null || imageUrl.equals("")) {
				shareToWeibo(null);
			} else {
				new GetShareImageTask(imageUrl, SHARE_TYPE_WEIBO).execute();
			}
		} catch (Exception e) {

		}
	}

	private void shareToWeibo(Uri imageUri) {
		final Intent weiboIntent = new Intent(Intent.ACTION_SEND);
		weiboIntent.setPackage(Config.SINA_PACKAGE);
		weiboIntent.setType("text/plain");
		String shareText = null;
		try {
			// The text is the title, a space, then the page URL. If "title" is missing, the extra
			// is null.
			shareText = String.format("%s %s",
					mWeibo.getString("title"), mExtraUrl);
		} catch (Exception e) {
			shareText = null;
		}
		weiboIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		// With an image, the MIME type switches to image/jpeg and the file URI goes in
		// EXTRA_STREAM, next to the text.
		if (imageUri != null) {
			weiboIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			weiboIntent.setType("image/jpeg");
			weiboIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}
		weiboIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		weiboIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		// setPackage limits the send intent to the Weibo package found by queryActivity in the
		// constructor.
		mActivity.startActivity(weiboIntent);
	}

	/**
	 * Same flow as shareToWeibo, but reads mWechat and targets a chat session. Shares to Moments
	 * below use the same "image" field.
	 */
	private void shareToFriends() {
		try {
			String imageUrl = mWechat.getString("image");
			if (imageUrl == null || imageUrl.equals("")) {
				shareToWechat(null, SHARE_TYPE_WECHAT);
			} else {
				new GetShareImageTask(imageUrl, SHARE_TYPE_WECHAT).execute();
			}
		} catch (Exception e) {

		}
	}

	private void shareToTimeLine() {
		try {
			String imageUrl = mWechat.getString("image");
			if (imageUrl == null || imageUrl.equals("")) {
				shareToWechat(null, SHARE_TYPE_TIMELINE);
			} else {
				new GetShareImageTask(imageUrl, SHARE_TYPE_TIMELINE).execute();
			}
		} catch (Exception e) {

		}
	}

	private void shareToWechat(Uri imageUri, String type) {
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = mExtraUrl;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		try {
			// A missing title or content leaves that field unset, and the share still goes out
			// with the URL.
			msg.title = mWechat.getString("title");
			msg.description = mWechat.getString("content");
		} catch (Exception e) {

		}
		// A thumbnail is attached only under 32 KB. For example, 40000 bytes gives 40000 / 1024 =
		// 39, which is not below 32, so msg.thumbData stays unset.
		byte[] thumb = getShareImage(imageUri);
		if (thumb != null && thumb.length > 0) {
			int size = thumb.length / 1024;
			if (size < 32) {
				msg.thumbData = thumb;
			}
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Any type other than SHARE_TYPE_WECHAT, which means timeline here, goes to the Moments
		// scene.
		if (type.equals(SHARE_TYPE_WECHAT)) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		mWXApi.sendReq(req);
	}

	/**
	 * Decodes the local file behind the URI and hands it to Util.bitmapCompToBytes at THUMB_SIZE
	 * square with 32 as its last argument. A null URI or an undecodable file yields null, so no
	 * thumbnail is sent.
	 */
	private byte[] getShareImage(Uri imageUri) {
		Bitmap shareBmp = null;
		try {
			if (imageUri != null) {
				shareBmp = BitmapFactory.decodeFile(imageUri.getPath());
			}
		} catch (Exception e) {

		}
		if (shareBmp == null) {
			return null;
		} else {
			return Util.bitmapCompToBytes(shareBmp, THUMB_SIZE, THUMB_SIZE, 32);
		}
	}

	/**
	 * Produces an id such as "webpage" followed by the current milliseconds, with the bare millis
	 * when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Fetches the share image off the main thread into the public Pictures directory, then
	 * completes the share on the main thread with a file URI, or with null if the fetch failed.
	 */
	private class GetShareImageTask extends AsyncTask<Void, Void, Uri> {
		String mImageUrl;
		String mType;

		public GetShareImageTask(String imageUrl, String type) {
			mImageUrl = imageUrl;
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			if (mComposeShareContentDialog != null) {
				mComposeShareContentDialog.show();
			}
		}

		@Override
		protected Uri doInBackground(Void... params) {
			Uri ret = null;
			// A blank URL skips the download and returns null, so the share still happens without
			// an image.
			if (mImageUrl != null && !"".equals(mImageUrl.trim())) {
				try {
					// The name comes from the last path segment without its extension and the
					// MD5 of the whole URL: ".../img/cover.jpg" gives
					// "ideat_saved_temp_image_cover_<md5>.png". A URL ending in '/' gives an
					// empty name part.
					int startPos = mImageUrl.lastIndexOf('/');
					int endPos = mImageUrl.lastIndexOf('.');
					// 文件名没有扩展名时取到末尾
					if (endPos <= startPos) {
						endPos = mImageUrl.length();
					}
					String nameInUrl = mImageUrl.substring(startPos + 1, endPos);
					String fileName = "ideat_saved_temp_image_" + nameInUrl
							+ "_" + StringUtils.md5(mImageUrl) + ".png";
					// 如果存在就不自己下载了，避免资源浪费
					File dstFile = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							fileName);
					// Files are keyed by the whole URL, so only the same URL reuses one file.
					if (dstFile.exists()) {
						ret = Uri.fromFile(dstFile);
					} else {
						// Only IOException is caught here. If the stream does not decode to a
						// bitmap, no file is written and null is returned.
						URL url = new URL(mImageUrl);
						InputStream in = url.openStream();
						Bitmap bmp;
						try {
							bmp = BitmapFactory.decodeStream(in, null, null);
						} finally {
							in.close();
						}
						if (bmp != null) {
							FileOutputStream out = new FileOutputStream(dstFile);
							try {
								bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							} finally {
								out.close();
							}
							ret = Uri.fromFile(dstFile);
						}
					}
				} catch (IOException e) {

				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(final Uri imageUri) {
			// Dismisses the progress dialog first, then dispatches on mType. A null URI still
			// shares, without an image.
			if (mComposeShareContentDialog != null) {
				mComposeShareContentDialog.dismiss();
			}
			if (mType.equals(SHARE_TYPE_WEIBO)) {
				shareToWeibo(imageUri);
			} else {
				shareToWechat(imageUri, mType);
			}
		}
	}

	/**
	 * Builds the progress dialog used during image fetches; it is not shown here.
	 */
	protected void presentLoadingProgress() {
		mComposeShareContentDialog = new ProgressDialog(mActivity);
		mComposeShareContentDialog.setMessage(mActivity
				.getString(R.string.composer_share_content_message));
	}

}
