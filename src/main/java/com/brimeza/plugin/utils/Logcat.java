/*
 * Collects a diagnostic report on a background task and offers it for sending by email. send
 * stores the context and extra text in static fields and starts a CollectLogTask. The task shows a
 * cancelable progress dialog and runs a fixed list of shell commands through Utils.executeShell
 * into a timestamped log file. It then attaches that file to an ACTION_SEND intent and opens a
 * chooser. All state is static, so a second send replaces the references held for the first.
 */
package com.brimeza.plugin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.brimeza.plugin.R;

import java.io.File;

public class Logcat {
    private static final String TAG = "TBPlayer/Logcat";

    private static Context mContext = null;
    private static CollectLogTask mCollectLogTask = null;
    private static ProgressDialog mProgressDialog = null;
    private static String mAdditionParams = null;

    /**
     * Cancels only a task that is still running, interrupting its thread; onCancelled then
     * dismisses the dialog.
     */
    private static void cancelCollectTask() {
        if (mCollectLogTask != null && mCollectLogTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    private static void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public static void send(Context context, String additionParams) {
        mContext = context;
        // A null value becomes an empty string, so the message text does not print "null".
        mAdditionParams = additionParams != null ? additionParams : "";
        // AsyncTask.execute must be called on the main thread, where onPreExecute then shows the
        // dialog.
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute();
    }

    private static void showProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Send logs...");
        // Cancelling the dialog stops log collection through the listener below.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCollectTask();
            }
        });
        mProgressDialog.show();
    }

    private static class CollectLogTask extends AsyncTask<Void, Void, File> {
        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected File doInBackground(Void... params) {
            // The file name is stamped with the current time in yyyyMMdd_kkmmss form;
            // onPostExecute treats a null result as a failed collection.
            return Utils.executeShell(String.format("report_%s.log", DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())),
                new String[]{
                    "cat /proc/version",
                    "cat /proc/cpuinfo",
                    "cat /proc/stat",
                    "cat /proc/meminfo",
                    "cat /proc/mounts",
                    "df",
                    "cat /system/build.prop",
                    "logcat -v time -d",
                });
        }

        @Override
        protected void onCancelled() {
            dismissProgressDialog();
        }

        @Override
        protected void onPostExecute(File newFile) {
            dismissProgressDialog();
            if (newFile != null) {
                // The version name and code fill the first line and the extra text the second,
                // followed by a prompt for the user's own message.
                String message = String.format("Version application: %s (%d)\n\nAddition params: %s\n\nYour message: ", Utils.getVersionName(), Utils.getVersionCode(), mAdditionParams);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The recipient comes from the reportEmail setting and the subject from the device
                // identifier, and the log is attached as a file URI.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Preference.getReportEmail()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.getAndroidID());
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
                mContext.startActivity(Intent.createChooser(emailIntent, "Select"));
            } else {
                Toast.makeText(mContext, R.string.toast_cannot_send_logs, Toast.LENGTH_LONG).show();
            }
        }
    }
}
