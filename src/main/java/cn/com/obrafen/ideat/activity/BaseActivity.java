/*
 * Reacts to app-wide notification events while in front: it closes itself, or clears the stack
 * back to RootActivity, and routes a callback URL; it starts a payment; or it picks and uploads an
 * avatar image. The avatar flow runs from onNotificationEvent through an optional permission
 * request, then the gallery pick, then the upload, then finishAvatarUploading.
 * mUploadAvatarURLString carries the upload URL across those asynchronous steps. Two listeners are
 * swapped in onResume and onPause, so events reach onNotificationEvent while resumed and
 * onNonPausedNotificationEvent while paused. Login state and VIP level are read from the cookies
 * held for Config.BASE_URL.
 */
package cn.com.obrafen.ideat.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.utils.APIClient;
import cn.com.obrafen.ideat.utils.APIClientResponseHandler;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ELEPayUtils;
import cn.com.obrafen.ideat.utils.ImageUploader;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.utils.PermissionChecker;
import cn.com.obrafen.ideat.utils.URLRouter;
import cn.com.obrafen.ideat.view.PermissionRequestDialog;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    protected ProgressDialog mProgressDialog;
    /**
     * Set true once the ele_pay event has posted a payment request; it is reset to false in
     * onCreate and is not cleared anywhere else in this class.
     */
    boolean mInPurchase;
    private ProgressDialog mUploadingAvatarProgressDialog;
    private ELEPayUtils elePayUtils;
    /**
     * Upload endpoint for the avatar flow, saved before the permission request or gallery pick so
     * the later callbacks can read it; each new request overwrites it.
     */
    private String mUploadAvatarURLString;

    /**
     * Request codes that tell the gallery result and the storage permission result apart in the
     * callbacks below.
     */
    private final int PICK_AVATAR_FROM_GALLERY = 10001;
    private final int WRITE_EXT_STORAGE_PERMISSION_REQUEST_CODE = 11120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mInPurchase = false;

        // Kept apart from mProgressDialog and left cancelable by default, while mProgressDialog is
        // made non-cancelable below.
        mUploadingAvatarProgressDialog = new ProgressDialog(this);
        mUploadingAvatarProgressDialog.setMessage(getString(R.string.upoading_avatar));

        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setCancelable(false);
        this.elePayUtils = new ELEPayUtils(this);
        hideProgressDialog();
    }

    /**
     * Handles events while the activity is resumed; the action key picks the case and the other
     * map keys carry its arguments, and unknown actions are ignored.
     */
    protected void onNotificationEvent(Map<String, String> value) {
        String e = value.get(Notification.EVENT_ACTION_KEY);
        if (e.equals(Notification.EVENT_ACTION_CLOSE)) {
            // Closing pops the top fragment if there is one, so the activity itself finishes only
            // when its fragment back stack is empty.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStackImmediate();
            } else {
                finish();
            }

            String callbackURL = value.get(Notification.ACTION_CLOSE_URL);
            if (callbackURL != null) {
                URLRouter.getInstance().routeUrl(callbackURL);
            }
        } else if (e.equals("close-all")) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing RootActivity forward and finishes every
            // activity above it in the task.
            Intent intent = new Intent(this, RootActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            final String url = value.get(Notification.ACTION_CLOSE_URL);
            if (url != null) {
                // The route is posted 10 ms later on this thread's looper rather than run inline,
                // so it runs only after this handler and the startActivity call have returned.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        URLRouter.getInstance().routeUrl(url);
                    }
                }, 10);
            }
        } else if (e.equals("ele_pay")) {
            // Passes the payload, payment id and both callback strings unchanged to ELEPayUtils.
            elePayUtils.postPaymentRequest(value.get("payload"), value.get("paymentId"),
                    value.get("success-callback"), value.get("failed-callback"));
            mInPurchase = true;
        } else if (e.equals(Notification.EVENT_ACTION_AVATAR_PHOTO)) {

            // Without storage permission the upload URL is kept, and either a rationale dialog is
            // shown or the permission is requested; only the request path leads on to
            // onRequestPermissionsResult.
            if (!PermissionChecker.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionRequestDialog.show(R.string.msg_permission_request_ext_storage_title,
                            R.string.msg_permission_request_ext_storage_body, this);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXT_STORAGE_PERMISSION_REQUEST_CODE);
                }
                mUploadAvatarURLString = value.get("url");
            } else {
                pickAvatarFromGallery(value.get("url"));
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted storage permission goes on to the pick it was requested for.
        if (requestCode == WRITE_EXT_STORAGE_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickAvatarFromGallery(mUploadAvatarURLString);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == WRITE_EXT_STORAGE_PERMISSION_REQUEST_CODE) {
            pickAvatarFromGallery(mUploadAvatarURLString);
        }

        // Only a successful gallery pick reaches the upload; a cancelled pick does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_AVATAR_FROM_GALLERY) {
                Uri uri = intent.getData();
                // Stays empty when the result has no URI, and getPath can return null; the isEmpty
                // check catches both cases.
                String file = "";
                if (uri != null) {
                    file = getPath(uri);
                }

                if (TextUtils.isEmpty(file)) {
                    MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.photo_pick_failed);
                    return;
                }

                final File imageFile = new File(file);
                // Copied into finals so the async callbacks keep this pick's values even if the
                // field changes later.
                final String uploadURL = mUploadAvatarURLString;
                final String fileUrl = file;

                mUploadingAvatarProgressDialog.show();
                try {
                    // Both callbacks dismiss the uploading dialog, and an exception thrown by
                    // uploadImage itself is handled the same way as a failed upload.
                    ImageUploader.uploadImage(uploadURL, imageFile, new APIClientResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String responseString) {
                            Log.i(Config.LOG_TAG, "Upload file successed");
                            mUploadingAvatarProgressDialog.dismiss();
                            finishAvatarUploading(responseString);
                        }

                        @Override
                        public void onFailure(Throwable e, String responseString) {
                            Log.e(Config.LOG_TAG, "Upload" + fileUrl + "to" + uploadURL + " failed : " + responseString);
                            mUploadingAvatarProgressDialog.dismiss();
                            MessageCenter.showMessage("error", "上传失败，请稍后再试");
                        }
                    });
                } catch (Exception e) {
                    mUploadingAvatarProgressDialog.dismiss();
                    MessageCenter.showMessage("error", "上传失败，请稍后再试");
                }
            }
        }
    }

    /**
     * Falls back to the URI's own path when the resolver returns no cursor. Otherwise it reads the
     * DATA column of the first row, and gives no path when the cursor has no such column or row.
     */
    private String getPath(Uri uri) {
        String file = uri.getPath();
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                file = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                // Closed in finally so the cursor is released even if reading the column throws.
                cursor.close();
            }
        }
        return file;
    }

    /**
     * Expects JSON such as {"code":"100000","data":{"img":...}}. Any other code shows an info
     * message, and invalid JSON or a missing key throws JSONException, which shows the error
     * message.
     */
    private void finishAvatarUploading(String responseString) {
        try {
            JSONObject obj = new JSONObject(responseString);

            String code = obj.getString("code");
            boolean success = false;
            if (code.equals("100000")) {
                JSONObject data = obj.getJSONObject("data");
                String url = data.getString("img");
                // The same image URL is passed as both the photo and the thumbnail.
                notifyWebViewUploadingFinished(url, url);
                success = true;
            }

            if (!success) {
                MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.upload_avatar_failed_msg);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "error occurred after uploading avatar. " + exception.getMessage());
            MessageCenter.showMessage("error", "上传失败，请稍后再试");
        }
    }

    /**
     * Stores the URL on the direct path too, so the result handler reads the same field whichever
     * way the pick was reached.
     */
    public void pickAvatarFromGallery(String completionURL) {
        this.mUploadAvatarURLString = completionURL;

        Intent localIntent = new Intent(Intent.ACTION_PICK);
        localIntent.setType("image/*");
        startActivityForResult(localIntent, PICK_AVATAR_FROM_GALLERY);
    }

    /**
     * Does nothing when the dialog is already showing or the activity is finishing, so a second
     * call cannot stack a dialog or show one on a closing window.
     */
    private void showProgressDialog(String message) {
        if (this.mProgressDialog == null) return;
        if (!this.mProgressDialog.isShowing() && !isFinishing()) {
            this.mProgressDialog.setMessage(message);
            this.mProgressDialog.show();
        }
    }

    /**
     * Dismisses only a showing dialog and clears its message so the next show starts empty; in
     * onCreate the dialog is not shown yet, so the call there changes nothing.
     */
    private void hideProgressDialog() {
        if (this.mProgressDialog == null) return;
        if (this.mProgressDialog.isShowing() && !isFinishing()) {
            this.mProgressDialog.dismiss();
            this.mProgressDialog.setMessage("");
        }
    }

    /**
     * Searches the Cookie header for Config.BASE_URL. With the header "a=1; token=abc" and key
     * "token", the pieces trim to "a=1" and "token=abc", and the second gives "abc". The trailing
     * "=" stops key "vip" from matching a cookie named "vipx". It returns an empty string, never
     * null, when there is no header or no match.
     */
    protected String getCookiesByKey(String key) {
        String searchString = key + "=";
        String cookieString = APIClient.getCookieHeader(Config.BASE_URL);

        if (cookieString != null) {
            for (String cookie : cookieString.split(";")) {
                String trimmedCookie = cookie.trim();
                if (trimmedCookie.startsWith(searchString)) {
                    return trimmedCookie.substring(searchString.length());
                }
            }
        }

        return "";
    }

    /**
     * Any non-empty token cookie counts as logged in.
     */
    protected boolean didLogin() {
        return getCookiesByKey("token").length() >= 1;
    }

    /**
     * A missing vip cookie gives level 0; otherwise the value must be a decimal integer, or
     * Integer.parseInt throws NumberFormatException.
     */
    protected int VIPLevel() {
        String level = getCookiesByKey("vip");

        if (level == null || level.length() == 0) return 0;

        return Integer.parseInt(level);
    }

    /**
     * Empty in this class; a subclass can override it to receive the uploaded image URL.
     */
    public void notifyWebViewUploadingFinished(String photoURL, String thumbnailURL){

    }
    /**
     * Hook for events that arrive while the activity is paused; empty in this class.
     */
    protected void onNonPausedNotificationEvent(Map<String, String> map) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Between onResume and onPause this class keeps only mNotificationListener registered;
        // after onPause it keeps only mNonPausedNotificationListener, until onDestroy removes that
        // one too.
        Notification.registerNotificationListener(this.mNotificationListener);
        Notification.unregisterNotificationListener(this.mNonPausedNotificationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Notification.unregisterNotificationListener(this.mNotificationListener);
        Notification.registerNotificationListener(this.mNonPausedNotificationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Notification.unregisterNotificationListener(this.mNonPausedNotificationListener);
    }

    /**
     * Held in fields so the same instances are passed to both register and unregister.
     */
    private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> value) {
            onNotificationEvent(value);
        }
    };

    private Notification.OnNotificationListener mNonPausedNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> value) {
            onNonPausedNotificationEvent(value);
        }
    };
}
