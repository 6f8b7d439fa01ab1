/*
 * Checks the server for a newer app version and, if one exists, asks the user whether to open its
 * download page. checkUpdate fetches the version JSON on a background thread and compares it with
 * the installed versionName through shouldUpdate. On a newer version it stores the download URL in
 * the singleton's mUpdateUrl and hands the server version to showUpdateDialog on the main thread.
 * The dialog's positive button then opens that stored URL.
 */
package cn.com.obrafen.ideat.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.obrafen.ideat.R;

import org.json.JSONObject;

public class AppUpdater {
    private static AppUpdater ourInstance = new AppUpdater();
    /**
     * Shared across checks by the single instance; written in doInBackground before the dialog is
     * shown and read when the user taps the positive button.
     */
    private String mUpdateUrl = "";

    public static AppUpdater getInstance() {
        return ourInstance;
    }

    public void checkUpdate(final Context context) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject jsonRes = ConnectionUtils.fetchJsonObjectByRequestingUrl(Config.BASE_URL + Config.API_APP_VERSION);
                    if (jsonRes == null) return null;
                    // optInt defaults to 1, so a missing or non-numeric code counts as no update,
                    // and so does the error object ConnectionUtils returns on HTTP failures.
                    if (jsonRes.optInt("code", 1) == 100000 && jsonRes.has("version")) {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        String localVersion = packageInfo.versionName;
                        String serverVersion = jsonRes.optString("version", "1.0.0");
                        if (shouldUpdate(localVersion.split("\\."), serverVersion.split("\\."))) {
                            // When the response has no "url", the Play Store page for this package
                            // is used.
                            mUpdateUrl = jsonRes.optString("url", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                            return serverVersion;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {}
                // Reached on a failed package lookup or when no newer version is reported;
                // onPostExecute then shows nothing.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    showUpdateDialog(context, result);
                }
            }
        };

        task.execute();
    }

    /**
     * Compares at most the first three dot-separated parts, and only as many as both versions
     * have, so "1.2" against "1.2.1" compares two equal parts and returns false.
     */
    private boolean shouldUpdate(String[] localVers, String[] serverVers) {
        try {
            // The first part that differs decides, so 2.0.0 is newer than 1.5.0 and 1.0.1 than 1.0.0.
            for (int i = 0; i < Math.min(3, Math.min(localVers.length, serverVers.length)); i++) {
                int local = Integer.parseInt(localVers[i]);
                int server = Integer.parseInt(serverVers[i]);
                if (local != server) {
                    return local < server;
                }
            }
        } catch (Exception e) {
            // A non-numeric part throws in parseInt: "1.0-beta" splits into "1" and "0-beta", and
            // the second part fails. The exception is logged and counts as no update.
            Log.e("", e.getMessage(), e);
        }
        // Equal versions also end here with false.
        return false;
    }

    private void showUpdateDialog(final Context context, String serverVersion) {

        // The dialog is built with the given context and shown at once, so that context must be
        // able to host a dialog.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.ilady_update_tittle))
                .setMessage(String.format("%s %s", context.getString(R.string.ilady_update_message), serverVersion))
                .setPositiveButton(context.getString(R.string.ilady_update_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Lets startActivity work when the context is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(mUpdateUrl));
                        // Guards against failures such as no installed app being able to open the
                        // URL.
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).setNegativeButton(context.getString(R.string.ilady_update_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        dialogBuilder.create().show();
    }
}
