/*
 * Shows a cached splash ad in a WebView and refreshes that cache in the background. loadSplashAd
 * reads the ad JSON saved in shared preferences and lets parseAdFolder pick a zip for the current
 * time. It then shows the container full screen, loads the unpacked index.html, and hides
 * everything after the staying duration. When shouldDownload is set and the network is up,
 * DownLoadAdFilesTask fetches the API data. If that data changed, the task deletes every
 * splash_ad_ folder, downloads and unzips each listed zip, and saves the new JSON and duration
 * only if all succeed. Both paths derive the folder name from the zip file name in the same way.
 */
package cn.com.obrafen.ideat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.view.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开屏广告加载器
 */
public class SplashAdLoader {

    private static final String TAG = "SplashAdLoader";
    private static final String SPLASH_AD_API_URL = Config.BASE_URL + Config.API_ADVERTISE;
    /**
     * Every cached ad folder is named with this prefix plus the zip's base name, and
     * removeOldAdFiles deletes everything starting with it.
     */
    private static final String SPLASH_AD_FOLDER_PREFIX = "splash_ad_";

    /**
     * Used when preferences hold no duration and when the API data lacks "stime".
     */
    private static final int DEFAULT_STAYING_DURATION_SEC = 5;

    private Activity mActivity;

    private ViewGroup mSplashAdContainer;
    private WebView mSplashAdWebView;

    /**
     * Starts from preferences, is overwritten by parseAdFolder with the chosen ad's "stime", and
     * becomes 0 when the chosen folder has no index.html.
     */
    private int mAdPostDurationInSecond;
    /**
     * Raw "data" JSON from the last fully successful download, or empty when none has been saved.
     */
    private String mSavedAdFiles;

    private String SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH;

    private Handler mHandler;

    /**
     * Becomes true once hideAdViews runs, so isAdShown reports that the splash phase is over
     * rather than that an ad is visible.
     */
    private boolean mIsAdShown;

    public SplashAdLoader(Activity activity, ViewGroup container) {
        mActivity = activity;

        mSplashAdContainer = container;

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                Config.APP_SHARD_PREFS_NAME, Context.MODE_PRIVATE);

        mSavedAdFiles = sharedPreferences.getString(
                Config.SHARD_PREFS_KEY_SPLASH_AD_FILES_API, "");

        mAdPostDurationInSecond = sharedPreferences.getInt(
                Config.SHARD_PREFS_KEY_SPLASH_AD_STAYING_DURATION, DEFAULT_STAYING_DURATION_SEC);

        mIsAdShown = false;

        // Ends with a slash so folder names can be appended directly.
        SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH = mActivity.getFilesDir().getAbsolutePath() + "/";

        mHandler = new Handler();

        mSplashAdWebView = (WebView) mSplashAdContainer.findViewById(R.id.splash_ad_web_view);
        mSplashAdWebView.setVerticalScrollbarOverlay(false);
        mSplashAdWebView.setVerticalScrollBarEnabled(false);
        mSplashAdWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only drag events are consumed, which keeps the page from scrolling while taps
                // still reach it.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    public void loadSplashAd(boolean shouldDownload) {
        Log.i(Config.LOG_TAG, "load splash ad, should download(" + shouldDownload + ").");

        try {
            boolean shouldLoad = false;

            // load ad package from local if get it before
            if ((mSavedAdFiles != null) && (!"".equals(mSavedAdFiles))) {
                Log.i(TAG, "has saved ad file.");

                // Malformed saved JSON throws here and is caught below, which hides the ad views.
                JSONObject jsAdData = new JSONObject(mSavedAdFiles);
                String zipFile = parseAdFolder(jsAdData);
                if ((zipFile != null) && (!"".equals(zipFile))) {
                    Log.i(TAG, "ad data is valid.");

                    // The full-screen flag is cleared by the delayed runnable in
                    // loadSplashAdFromLocal.
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mSplashAdContainer.setVisibility(View.VISIBLE);

                    shouldLoad = true;
                    int fileNameStartPos = zipFile.lastIndexOf('/');
                    int fileNameEndPos = zipFile.length() - ".zip".length();
                    // For a zip path ending in "/ads/summer.zip", the substring between the last
                    // '/' and ".zip" is "summer", which gives folder "splash_ad_summer".
                    loadSplashAdFromLocal(SPLASH_AD_FOLDER_PREFIX + zipFile.substring(fileNameStartPos + 1, fileNameEndPos));
                } else {
                    Log.i(TAG, "ad data is invalid.");
                }
            }

            // hide ad views if there is no valid ad to show
            if (!shouldLoad) {
                hideAdViews();
            }

            // load ad package from remote
            if (ConnectionUtils.isNetworkAvailable(mActivity) && shouldDownload) {
                DownLoadAdFilesTask downloadAdFilesTask = new DownLoadAdFilesTask();
                downloadAdFilesTask.execute();
            }

        } catch (JSONException e) {
            Log.e(TAG, "error occurred while parsing json result. " + e.getMessage());
            hideAdViews();
        }
    }

    public void hideAdViews() {
        mIsAdShown = true;
        if (mSplashAdContainer != null) {
            // Loading the blank URL replaces the ad page before the container is hidden.
            mSplashAdWebView.loadUrl(Config.BLANK_URL);
            mSplashAdContainer.setVisibility(View.GONE);
        }
    }

    public boolean isAdShown() {
        return mIsAdShown;
    }

    private void loadSplashAdFromLocal(String folderName) {
        File htmlFile = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + folderName + "/index.html");
        // The path matches the folder DownLoadAdFilesTask unzips into.
        if (htmlFile.exists()) {
            mSplashAdWebView.loadPath("file://" + htmlFile.getAbsolutePath());
        } else {
            // nothing to show, hide at once
            mAdPostDurationInSecond = 0;
        }

        // The delay is seconds times 1000, so a "stime" of 5 gives 5000 ms; a duration of 0 hides
        // the ad on the next message loop pass.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAdViews();
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, mAdPostDurationInSecond * 1000);
    }

    private int parseAdStayingDuration(JSONObject jsonObject) {
        // Reads the top-level "stime" only; the per-ad "stime" is applied in parseAdFolder.
        return (jsonObject.optInt("stime", DEFAULT_STAYING_DURATION_SEC));
    }

    /**
     * Entries with time_type "1" list [start, end] strings, and the first entry whose range
     * contains now wins and ends the scan. The first time_type "2" entry is kept as a fallback.
     * The chosen entry's "stime" updates mAdPostDurationInSecond as a side effect. Missing
     * required keys throw JSONException.
     */
    private String parseAdFolder(JSONObject jsonObject) throws JSONException {
        if ((jsonObject == null) || (!jsonObject.has("ad_list"))) {
            return (null);
        }

        String zipFileOfTimeType1 = null;
        String zipFileOfTimeType2 = null;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Now is formatted in the device's default time zone. Because every field is zero-padded
        // and ordered from year down to second, plain string comparison matches time order.
        String strNow = timeFormat.format(Calendar.getInstance().getTime());
        JSONObject jsonAdList = jsonObject.getJSONObject("ad_list");
        Iterator<String> iter = jsonAdList.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject jsonAdInfo = jsonAdList.getJSONObject(key);

            String timeType = jsonAdInfo.getString("time_type");
            if (timeType.equals("1")) {
                JSONArray timeRanges = jsonAdInfo.getJSONArray("time");
                int len = timeRanges.length();
                for (int i = 0; i < len; ++i) {
                    JSONArray t = timeRanges.getJSONArray(i);
                    String t1 = t.getString(0);
                    String t2 = t.getString(1);

                    // Both ends of the range are inclusive.
                    if ((t1.compareTo(strNow) <= 0) && (t2.compareTo(strNow) >= 0)) {
                        zipFileOfTimeType1 = jsonAdInfo.getString("zip_file");
                        mAdPostDurationInSecond = jsonAdInfo.optInt("stime", mAdPostDurationInSecond);
                        break;
                    }
                }

                if ((zipFileOfTimeType1 != null) && (!zipFileOfTimeType1.equals(""))) {
                    break;
                }
            } else if (timeType.equals("2")) {
                if (zipFileOfTimeType2 == null) {
                    zipFileOfTimeType2 = jsonAdInfo.getString("zip_file");
                    mAdPostDurationInSecond = jsonAdInfo.optInt("stime", mAdPostDurationInSecond);
                }
            }
        }

        // check time_type = 1
        if ((zipFileOfTimeType1 != null) && (!zipFileOfTimeType1.equals(""))) {
            return (zipFileOfTimeType1);
        }

        // check time_type = 2
        if ((zipFileOfTimeType2 != null) && (!zipFileOfTimeType2.equals(""))) {
            return (zipFileOfTimeType2);
        }

        // Reached with null or an empty string, and loadSplashAd treats both as no ad.
        return (zipFileOfTimeType1);
    }

    /**
     * Deletes every cached ad folder so only the newly downloaded set remains.
     */
    private void removeOldAdFiles() {
        File dirFolder = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH);
        String[] files = dirFolder.list();
        for (String filename : files) {
            if (filename.startsWith(SPLASH_AD_FOLDER_PREFIX)) {
                deleteAdFilesInFolder(filename);
            }
        }
    }

    /**
     * folder is a path relative to the base directory; recursion builds deeper relative paths such
     * as "splash_ad_x/img".
     */
    private void deleteAdFilesInFolder(String folder) {
        if (folder == null) {
            return;
        }

        File storageFile = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + folder);
        if (storageFile.exists()) {
            String[] files = storageFile.list();
            for (String filename : files) {
                File f = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + folder + "/" + filename);
                if (f.isDirectory()) {
                    deleteAdFilesInFolder(folder + "/" + filename);
                }
                // Runs after any recursion, because File.delete does not remove a directory that
                // still has contents.
                f.delete();
            }
            storageFile.delete();
        }
    }

    /**
     * Streams the zip straight from the URL into the folder without a temporary file. Returns the
     * folder on success or null on a rejected URL or I/O error. If mkdirs fails because the folder
     * already exists, the folder is reused without downloading.
     */
    private String saveAdFiles(String zipUrl, String adUnzipFolder) {
        if ((zipUrl == null) || (zipUrl.equals("")) || (!zipUrl.endsWith(".zip"))) {
            return (null);
        } else {
            File adFile = new File(adUnzipFolder);
            if (adFile.mkdirs()) {
                try {
                    URL url = new URL(zipUrl);
                    URLConnection connection = url.openConnection();
                    ZipInputStream zis = new ZipInputStream(connection.getInputStream());
                    try {
                        ZipEntry entry = zis.getNextEntry();
                        while (entry != null) {
                            // refuse entries that would be written outside the target folder
                            File entryFile = new File(adUnzipFolder + "/" + entry.getName());
                            // The separator is appended so a sibling such as "splash_ad_x2" does
                            // not pass as inside "splash_ad_x". The thrown IOException is caught
                            // below and yields null.
                            if (!entryFile.getCanonicalPath().startsWith(adFile.getCanonicalPath() + File.separator)) {
                                throw new IOException("invalid zip entry: " + entry.getName());
                            }
                            if (entry.isDirectory()) {
                                File dir = new File(adUnzipFolder + "/" + entry.getName());
                                dir.mkdirs();
                            } else {
                                FileOutputStream fous = new FileOutputStream(adUnzipFolder + "/" + entry.getName());
                                try {
                                    // Copies one byte at a time until read returns -1 at the end
                                    // of the current entry.
                                    int read = zis.read();
                                    while (read != -1) {
                                        fous.write(read);
                                        read = zis.read();
                                    }
                                    zis.closeEntry();
                                    fous.flush();
                                } finally {
                                    fous.close();
                                }
                            }
                            entry = zis.getNextEntry();
                        }
                    } finally {
                        zis.close();
                    }

                    return(adUnzipFolder);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "error while downloading zip file: " + e.getMessage());
                    return (null);
                } catch (IOException e) {
                    Log.e(TAG, "error while downloading zip file: " + e.getMessage());
                    return (null);
                }
            } else {
                // An existing folder is returned as already downloaded.
                if (adFile.exists()) {
                    return(adUnzipFolder);
                } else {
                    return (null);
                }
            }
        }
    }

    /**
     * commit writes synchronously. The constructor of a later loader reads these two keys.
     */
    private void saveParsedResult(int duration, String apiRet) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                Config.APP_SHARD_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putInt(Config.SHARD_PREFS_KEY_SPLASH_AD_STAYING_DURATION, duration)
                .putString(Config.SHARD_PREFS_KEY_SPLASH_AD_FILES_API, apiRet)
                .commit();
    }

    private class DownLoadAdFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a worker thread and touches only files and preferences, never views.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //download json and get all needed ad info
            JSONObject jsonDownloadedAdFiles = ConnectionUtils
                    .fetchJsonObjectByRequestingUrl(SPLASH_AD_API_URL);

            // Proceeds only when "code" equals 100000 and "data" exists; a missing "code" reads as
            // 0.
            if ((jsonDownloadedAdFiles != null)
                    && (jsonDownloadedAdFiles.optInt("code", 0) == 100000) && jsonDownloadedAdFiles.has("data")) {
                try {
                    // serialize parsed result
                    JSONObject jsonAdData = jsonDownloadedAdFiles.getJSONObject("data");
                    String jsonAdFiles = jsonAdData.toString();
                    // This top-level value is stored as the default duration, while a per-ad
                    // "stime" still overrides it at show time.
                    int stayingDuration = parseAdStayingDuration(jsonAdData);

                    // Identical text to the saved JSON skips all deletion and downloading.
                    if (("".equals(jsonAdFiles)) || (mSavedAdFiles.equals(jsonAdFiles))) {
                        Log.i(TAG, "same ad api data.");
                        return (null);
                    }

                    Log.i(TAG, "ad api data is modified.");

                    // remove old zip files in phone storage
                    removeOldAdFiles();
                    // save zip files into phone storage
                    JSONObject jsAdList = jsonAdData.getJSONObject("ad_list");
                    Iterator<String> iter = jsAdList.keys();
                    boolean hasError = false;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        JSONObject jsonAdInfo = jsAdList.getJSONObject(key);
                        // A missing "zip_file" throws JSONException, which aborts the loop so
                        // nothing is saved to preferences.
                        String zipFile = jsonAdInfo.getString("zip_file");
                        int fileNameStartPos = zipFile.lastIndexOf('/');
                        int fileNameEndPos = zipFile.length() - ".zip".length();
                        String folder = SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH
                                + SPLASH_AD_FOLDER_PREFIX
                                + zipFile.substring(fileNameStartPos + 1, fileNameEndPos);
                        Log.i(TAG, "DownloadAdFiles.doing(): going to save files to folder: " + folder);
                        String result = saveAdFiles(zipFile, folder);
                        // One failed zip keeps preferences unchanged, so the next launch sees
                        // different data and retries.
                        if (result == null) {
                            hasError = true;
                        }
                        Log.i(TAG, "DownloadAdFiles.doing(): result of saving: " + result);
                    }

                    // save parsed result if all is right
                    if (!hasError) {
                        // Preferences are updated only after every zip was saved.
                        saveParsedResult(stayingDuration, jsonAdFiles);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "error occurred while parsing json result. " + e.getMessage());
                }
            } else {
                Log.i(TAG, "ad api data is empty.");
            }

            return (null);
        }
    }

}
