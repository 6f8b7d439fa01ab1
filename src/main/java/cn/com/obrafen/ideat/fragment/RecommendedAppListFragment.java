/*
 * Fetches a list of recommended apps from Config.RECOMMEND_BASE_URL, downloads each icon, then
 * fills a grid container with tappable icons that open each item's link. FetchRecommendedAppsTask
 * parses the JSON on a worker thread into mRecommendedAppList. On the UI thread it then records
 * every image URL in mUnfinishedUrlList and starts one AppIconDownloadTask per item on the thread
 * pool. Each download stores a downsampled bitmap in its item's mPendingBitmap. The task whose
 * onPostExecute removes the last pending URL builds the grid and stops the loading indicator,
 * which otherwise stops only when the fetch fails or the list is empty.
 */
package cn.com.obrafen.ideat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.activity.ProfileActivity;
import cn.com.obrafen.ideat.datasource.RecommendedAppItem;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.view.ImageLoadingIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedAppListFragment extends ProfileFragmentBase {
    private static final String TAG = "RecommendedAppListFragment";

    private ProfileActivity mMainActivity;

    private List<RecommendedAppItem> mRecommendedAppList;

    /**
     * Holds one entry per item still downloading; duplicate URLs are kept as separate entries, and
     * remove(Object) drops one at a time, so two items with the same URL each account for their
     * own entry.
     */
    private LinkedList<String> mUnfinishedUrlList;

    /**
     * Guards every add to and remove from mUnfinishedUrlList.
     */
    private final Object mLock = new Object();

    private ImageLoadingIndicator mRecommendedAppsLoadingIndicator;

    /**
     * Read from an integer resource; used as the divisor when sizing grid cells.
     */
    private int mColumnsOfRecommendedAppGrid;

    private ViewGroup mRecommendedAppListContainer;

    public static RecommendedAppListFragment newInstance() {
        return new RecommendedAppListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (ProfileActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recommended_app_list, container, false);

        mColumnsOfRecommendedAppGrid = getResources().getInteger(
                R.integer.setting_recommended_app_grid_column_count);

        mUnfinishedUrlList = new LinkedList<String>();

        mRecommendedAppListContainer = (ViewGroup) root.findViewById(
                R.id.recommended_app_list_container);

        mRecommendedAppsLoadingIndicator = (ImageLoadingIndicator) root.findViewById(
                R.id.recommended_app_list_loading_indicator);
        FetchRecommendedAppsTask task = new FetchRecommendedAppsTask();
        task.execute();

        return root;
    }

    /**
     * Runs on the worker thread and expects data.frag to be an array of objects with "img_url" and
     * "img_outlink"; any missing key throws JSONException, which the caller treats as a failed
     * fetch.
     */
    private void parseRecommendedApps(JSONObject jsonData) throws JSONException {
        JSONArray jsonRecommendedApps = jsonData.getJSONObject("data").getJSONArray("frag");
        final int count = jsonRecommendedApps.length();

        // Replaced on each parse, sized to the array length.
        mRecommendedAppList = new ArrayList<RecommendedAppItem>(count);

        for (int i = 0; i < count; ++i) {
            JSONObject jsonRecommendedApp = jsonRecommendedApps.getJSONObject(i);
            RecommendedAppItem appItem = new RecommendedAppItem();
            appItem.mImageUrl = jsonRecommendedApp.getString("img_url");
            appItem.mLinkUrl = jsonRecommendedApp.getString("img_outlink");
            appItem.mPendingBitmap = null;
            mRecommendedAppList.add(appItem);
        }
    }

    private void onFinishDownloadingAppIcons() {
        // Screen width minus 144dp, shared across the columns; for example, 1080px wide at density
        // 3.0 with 3 columns gives (1080 - 432) / 3 = 216px.
        int cellWidth = Math.round(
                (
                    getResources().getDisplayMetrics().widthPixels -
                    144 * getResources().getDisplayMetrics().density
                ) / mColumnsOfRecommendedAppGrid);

        for (int i = 0; i < mRecommendedAppList.size(); ++i) {
            // Declared final so the click listener below can capture this item.
            final RecommendedAppItem item = mRecommendedAppList.get(i);
            ViewGroup appItemView = (ViewGroup) LayoutInflater
                    .from(mMainActivity)
                    .inflate(R.layout.recommended_app_item,
                             mRecommendedAppListContainer, false);
            ImageView appIconView = (ImageView) appItemView.findViewById(
                    R.id.recommended_app_item_icon);

            // Items whose icon failed to download keep a null bitmap and get no view at all, so
            // the grid can hold fewer cells than the list.
            if (item.mPendingBitmap != null) {
                appIconView.setImageBitmap(item.mPendingBitmap);

                // Keeps the bitmap's aspect ratio using integer arithmetic; a 200x150 bitmap
                // (width x height) with a 216px cell gives 150 * 216 / 200 = 162px.
                int cellHeight = Math.round(
                        item.mPendingBitmap.getHeight() * cellWidth / item.mPendingBitmap.getWidth()
                );

                // The ImageView now holds the bitmap, so the item drops its own reference.
                item.mPendingBitmap = null;

                mRecommendedAppListContainer.addView(appItemView);

                appItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is opened only if it is non-empty and some activity can handle
                        // the VIEW intent; otherwise the tap does nothing, which keeps
                        // startActivity from throwing ActivityNotFoundException.
                        if (!TextUtils.isEmpty(item.mLinkUrl)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(item.mLinkUrl));
                            if (getActivity() != null) {
                                PackageManager pm = getActivity().getPackageManager();
                                if (pm != null) {
                                    List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                                    if (resInfo != null && !resInfo.isEmpty()) {
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    };
                });

                // Inflating with the container as parent produced these layout params, so this
                // cast holds only while that container is a GridLayout.
                GridLayout.LayoutParams lp = (GridLayout.LayoutParams) appItemView.getLayoutParams();
                lp.width = cellWidth;
                lp.height = cellHeight;
                appItemView.setLayoutParams(lp);
            }
        }
    }

    private class FetchRecommendedAppsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mRecommendedAppsLoadingIndicator.startIndicating();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            JSONObject jsonResult = ConnectionUtils.fetchJsonObjectByRequestingUrl(
                    Config.RECOMMEND_BASE_URL);
            if (jsonResult != null) {
                try {
                    // A reply whose code is anything other than "100000", or that lacks data.frag,
                    // returns false without parsing.
                    if (jsonResult.getString("code").equals("100000") &&
                        jsonResult.getJSONObject("data").has("frag")) {
                        parseRecommendedApps(jsonResult);
                        ret = true;
                    }
                } catch (JSONException e) {
                    // Ignored...
                }
            }
            return ret;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(mMainActivity,
                               R.string.indexed_list_activity_fetch_data_error_msg,
                               Toast.LENGTH_SHORT)
                        .show();
                mRecommendedAppsLoadingIndicator.stopIndicating();
            } else if (mRecommendedAppList.isEmpty()) {
                // No icon to download, so no download task stops the indicator.
                mRecommendedAppsLoadingIndicator.stopIndicating();
            } else {
                // Each URL is added before its task starts; every onPostExecute is posted to the
                // UI thread and runs only after this loop ends, so the pending count reaches zero
                // only after the last download.
                for (RecommendedAppItem item : mRecommendedAppList) {
                    synchronized (mLock) {
                        mUnfinishedUrlList.add(item.mImageUrl);
                    }
                    AppIconDownloadTask downloadImageTask = new AppIconDownloadTask(item);
                    // The thread pool runs the downloads in parallel rather than one after another
                    // on the default serial executor.
                    downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    private class AppIconDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The smaller side the decoder aims for when choosing a sample size.
         */
        private final int TARGET_SCALE_DIMENSION = 100;

        private RecommendedAppItem mTargetAppItem;

        private AppIconDownloadTask(RecommendedAppItem targetAppItem) {
            mTargetAppItem = targetAppItem;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(mTargetAppItem.mImageUrl);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
                // stream is consumed, so the image is requested a second time below.
                options.inJustDecodeBounds = true;

                /* Just to get information about the original size of the image for scale down -
                 * we do not need to actually return the image (null result). */
                InputStream in = url.openStream();
                try {
                    BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }

                /* In this step, get the image and scale down to the target dimension. */
                options.inSampleSize = Math.min(
                        options.outWidth, options.outHeight
                ) / TARGET_SCALE_DIMENSION;
                // The sample size above is the smaller side divided by 100 with integer division,
                // so 450x300 gives 3; BitmapFactory treats values below 1 as 1 and rounds others
                // down to a power of two.
                options.inJustDecodeBounds = false;
                in = url.openStream();
                try {
                    // decodeStream returns null for data it cannot decode, and the item is then
                    // skipped when the grid is built.
                    mTargetAppItem.mPendingBitmap = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            } catch (MalformedURLException e) {
                String msg = "AppIconDownloadTask.doInBackground() MalformedURLException " +
                             "occured while create from URL:" + mTargetAppItem;
                Log.e(TAG, msg);
            } catch (IOException e) {
                // Ignored...
            }
            // Failures still return normally, so onPostExecute removes this URL and the grid is
            // built anyway.
            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            synchronized (mLock) {
                mUnfinishedUrlList.remove(mTargetAppItem.mImageUrl);
                // Only the task finishing last sees the list empty, so the grid is built exactly
                // once.
                if (mUnfinishedUrlList.size() <= 0) {
                    onFinishDownloadingAppIcons();
                    mRecommendedAppsLoadingIndicator.stopIndicating();
                }
            }
        }
    }
}
