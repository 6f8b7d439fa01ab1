/*
 * Base for the profile fragments: it tracks which fragment is current in ProfileActivity, supplies
 * slide-in and slide-out animators, and runs the avatar flow. pickAvatarFromGallery opens an image
 * picker, and onActivityResult turns the picked URI into a file path. AvatarUploadTask uploads
 * that file off the UI thread behind a progress dialog, and the JSON reply reaches the page in
 * mWebViewController as an "update-avatar" event. Subclasses must assign mWebViewController in
 * their onCreateView, since the upload result is sent through it.
 */
package cn.com.obrafen.ideat.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.activity.ProfileActivity;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ImageUploader;
import cn.com.obrafen.ideat.utils.MessageCenter;
import cn.com.obrafen.ideat.view.WebViewController;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragmentBase extends Fragment {
    private static final String TAG = "ProfileFragmentBase";

    /**
     * Public and set by subclasses; the base reads it only when an upload succeeds.
     */
    public WebViewController mWebViewController;

    /**
     * Each animator is created on first use and then reused, so the screen width is read once per
     * fragment instance.
     */
    private ObjectAnimator mSlideInAnimator;
    private ObjectAnimator mSlideOutAnimator;

    private ProfileActivity mMainActivity;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only showing updates the activity; hiding leaves the current fragment unchanged.
        if (!hidden) {
            // 当前的fragment发生变化
            ((ProfileActivity) getActivity()).setCurrentFragment(this);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator ret = null;
        // The slide-in id slides in from the right screen edge and the slide-out id slides out to
        // it. Any other value returns null and leaves the default transition.
        switch (nextAnim) {
            case Config.FRAGMENT_SLIDE_IN_ANIMATION_ID:
                // SlideIn
                if (mSlideInAnimator == null) {
                    // With no view or activity, no animator is built and null is returned, so the
                    // next call tries again.
                    if (getView() == null || getActivity() == null) {
                        break;
                    }

                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    // Moves the view's x from the screen width to 0; on a 1080-pixel-wide screen
                    // it goes from 1080 to 0 in 300 ms.
                    mSlideInAnimator = ObjectAnimator.ofFloat(getView(), "x", point.x, 0);
                    mSlideInAnimator.setDuration(300);
                }
                ret = mSlideInAnimator;
                break;

            case Config.FRAGMENT_SLIDE_OUT_ANIMATION_ID:
                // SlideOut
                if (mSlideOutAnimator == null) {
                    if (getView() == null || getActivity() == null) {
                        break;
                    }

                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    // The reverse: x goes from 0 to the screen width, moving the view off the
                    // right edge.
                    mSlideOutAnimator = ObjectAnimator.ofFloat(getView(), "x", 0, point.x);
                    mSlideOutAnimator.setDuration(300);
                }
                ret = mSlideOutAnimator;
                break;

            default:
                break;
        }

        return ret;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a ProfileActivity, or the cast fails; the dialog built next is tied to
        // this activity.
        mMainActivity = (ProfileActivity) activity;

        mUploadingAvatarProgressDialog = new ProgressDialog(mMainActivity);
        mUploadingAvatarProgressDialog.setMessage(mMainActivity.getString(R.string.upoading_avatar));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and unknown request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_AVATAR_FROM_GALLERY:
                    Uri pickedImageUri = data.getData();
                    String filePath = "";
                    if (pickedImageUri != null) {
                        filePath = getPath(pickedImageUri);
                    }
                    // Covers a null URI, a URI that resolves to no path, and an empty path: the
                    // user sees the pick-failed message and nothing is uploaded.
                    if (TextUtils.isEmpty(filePath)) {
                        MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.photo_pick_failed);
                        break;
                    }
                    File imageFile = new File(filePath);
                    AvatarUploadTask uploadTask = new AvatarUploadTask(imageFile);
                    uploadTask.execute();

                    break;
                default:
                    break;
            }
        }
    }

    public void pickAvatarFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The result comes back to onActivityResult under PICK_AVATAR_FROM_GALLERY.
        startActivityForResult(intent, PICK_AVATAR_FROM_GALLERY);
    }

    /**
     * Request code that ties the picker's result back to this fragment.
     */
    private static final int PICK_AVATAR_FROM_GALLERY = 1000;

    private ProgressDialog mUploadingAvatarProgressDialog;

    private String getPath(Uri uri) {
        // When the content query returns no cursor, the URI's own path is used; a cursor without
        // the data column or without a row gives no path.
        String path = uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = mMainActivity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // Only the first row is read.
                path = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            } finally {
                // Closed in finally, so the cursor is released even if reading throws.
                cursor.close();
            }
        }

        return path;
    }

    private void finishAvatarUploading(JSONObject jsonResult) {
        try {
            // getString throws when a key is missing, so a reply without "status", or a success
            // reply without "url" or "avatar", is only logged and the user sees no message.
            String status = jsonResult.getString("status");

            boolean isOk = false;
            // Any status other than "success" shows the upload-failed message.
            if (status != null && status.equals("success")) {
                String url = jsonResult.getString("url");
                String avatarUrl = jsonResult.getString("avatar");

                notifyWebViewUploadingFinished(url, avatarUrl);

                isOk = true;
            }

            if (!isOk) {
                MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.upload_avatar_failed_msg);
            }
        } catch (JSONException e) {
            Log.e(TAG, "error occurred after uploading avatar. " + e.getMessage());
        }
    }

    private void notifyWebViewUploadingFinished(String url, String avatarUrl) {
        // Builds a two-element array literal: url "a" and avatar "b" give "['a', 'b']".
        String param = "['" + url + "', '" + avatarUrl + "']";
        mWebViewController.notifyWebViewEvent("update-avatar", param);
    }

    // 上传图片到服务器的任务
    private class AvatarUploadTask extends AsyncTask<Void, Void, JSONObject> {
        private File mAvatarFile;

        private AvatarUploadTask(File avatarFile) {
            mAvatarFile = avatarFile;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the upload starts, and onPostExecute
            // dismisses it before the result is handled.
            mUploadingAvatarProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs on a background thread; its return value reaches onPostExecute on the UI
            // thread.
            return ImageUploader.uploadAvatar(mAvatarFile);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            mUploadingAvatarProgressDialog.dismiss();
            finishAvatarUploading(result);
        }
    }
}
