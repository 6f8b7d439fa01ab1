/*
 * Handles taps on the root screen's logo by offering to switch between the dev and editor
 * versions, stored as a boolean under Config.DEV_FLAG_KEY in the default shared preferences. The
 * dialog shows the current version and a button naming the other one. Confirming writes the
 * negated flag, then after 200 ms clears the root flag and the invisible web view's cache and
 * kills the process, so the next start reads the new value.
 */
package cn.com.obrafen.ideat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.URLRouter;

class VersionSwitchClickListener implements View.OnClickListener {
    final RootActivity activity;

    VersionSwitchClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key counts as dev, so before any switch the dialog offers the editor version.
        final boolean isDev = sharedPreferences.getBoolean(Config.DEV_FLAG_KEY, true);
        String  fromVersion;
        if (isDev) {
            fromVersion = activity.getString(R.string.ilady_version_dev);
        }
        else {
            fromVersion = activity.getString(R.string.ilady_version_editor);
        }
        String toVersion = isDev ? activity.getString(R.string.ilady_version_editor) : activity.getString(R.string.ilady_version_dev);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.ilady_version_change))
                .setMessage(String.format("\n%s %s \n\n%s\n", activity.getString(R.string.ilady_version_current), fromVersion, activity.getString(R.string.ilady_version_change_message)))
                .setNegativeButton(activity.getString(R.string.ilady_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only dismisses the dialog; nothing is written.
                        return;
                    }
                })
                .setPositiveButton(String.format("%s %s", activity.getString(R.string.ilady_version_change_ok), toVersion), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the flag is stored before the process is
                        // killed below.
                        sharedPreferences.edit().putBoolean(Config.DEV_FLAG_KEY, !isDev).commit();

                        // restart the app so the switched version takes effect
                        activity.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                URLRouter.getInstance().setRootLoaded(false);
                                activity.mInvisibleWebView.clearCache(true);
                                // Killing the process ends every activity in it without running
                                // onDestroy, which is why the root flag is reset by hand just
                                // before.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }, 200);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
