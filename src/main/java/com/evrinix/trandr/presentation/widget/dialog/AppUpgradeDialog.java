/*
 * Shows an app upgrade prompt with a tip text, a yes button and a close button, driven by a small
 * state machine. The dialog starts in DOWNLOAD, where yes opens the upgrade URL in another app.
 * ApkDownloadTask moves the state to DOWNLOADING before it starts, then to INSTALL on success or
 * ERROR with a message on failure. INSTALL hands the saved APK to the system installer. The close
 * button cancels any running download and dismisses the dialog, and when the dialog is forced it
 * also calls the app's finishOnCrash.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpgradeDialog extends DialogPlus implements View.OnClickListener {
    private static final String TAG = "AppUpgradeDialog";
    /**
     * The download writes to this name and the install step reads from it, so both refer to the
     * same file.
     */
    private static final String APK_FILE_NAME = "Transdr-new.apk";



    public enum  State {
        DOWNLOAD, DOWNLOADING, INSTALL, ERROR;
    }

    private TextView tipView, yesButton;
    private ImageView noButton;
    private ProgressBar progressBar;
    private String downloadUrl;
    private String content;
    private State state;
    private Context context;
    /**
     * When true, closing the dialog also ends the app through finishOnCrash.
     */
    private boolean isForce = false;
    /**
     * Set only while a download runs. onPostExecute clears it, and the close button cancels
     * through it.
     */
    private ApkDownloadTask downloadTask;

    /**
     * The cast means only an AppUpgradeDialogBuilder can build this dialog. Views are not bound
     * here; init must run before the dialog is shown.
     */
    public AppUpgradeDialog(Builder builder) {
        super(builder);
        AppUpgradeDialogBuilder appBuilder = (AppUpgradeDialogBuilder)builder;
        content = appBuilder.upgradeTip;
        downloadUrl = appBuilder.url;
        context = builder.getContext();
    }

    /**
     * The views must be looked up before renderWithState runs, because it dereferences them.
     */
    public void init() {
        tipView = findViewById(R.id.dialog_app_upgrade_tip);
        progressBar = findViewById(R.id.dialog_app_download_pgbr);
        yesButton = findViewById(R.id.dialog_app_upgrade_yes);
        noButton = findViewById(R.id.dialog_app_upgrade_no);
        tipView.setText(content);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        state = State.DOWNLOAD;
        renderWithState("");
    }

    private void setState(State pState, String msg) {
        this.state = pState;
        renderWithState(msg);
    }

    /**
     * Each case changes only the views it names, and the others keep their earlier visibility. msg
     * is used only by ERROR, where it replaces the tip text.
     */
    private void renderWithState(String msg) {
        switch (state) {
            case DOWNLOAD:
                yesButton.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADING:
                progressBar.setVisibility(View.VISIBLE);
                tipView.setVisibility(View.GONE);
                yesButton.setVisibility(View.GONE);
                break;
            case INSTALL:
                yesButton.setVisibility(View.VISIBLE);
                yesButton.setText(R.string.install);
                break;
            case ERROR:
                tipView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipView.setText(msg);
                yesButton.setVisibility(View.GONE);
                break;
        }
    }

    public void setForce(boolean force) {
        isForce = force;
    }

    private void downloadApk() {
        Log.i(TAG, "Begin download url:" + downloadUrl);
        // An AsyncTask can execute only once, so each download needs a new task instance.
        downloadTask = new ApkDownloadTask(context);
        downloadTask.execute(downloadUrl);
    }

    /**
     * Returns false on Android O and newer when the app may not install packages. In that case the
     * system settings screen opens, the dialog stays open, and the user can tap install again.
     */
    private boolean installApk() {
        Log.i(TAG, "Begin install apk");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                return false;
            }
            doInstallApk();
        } else {
            doInstallApk();
        }
        return true;
    }

    private void doInstallApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI that FileUtils returns for the saved APK.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileUtils.getFileUri(APK_FILE_NAME, context, false), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Opens downloadUrl with ACTION_VIEW. If no activity handles it, startActivity throws, and the
     * catch shows a toast instead.
     */
    private void goToPlayStore() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            context.startActivity(intent);
        } catch (Exception exp){
            ToastUtil.showShort("Can not find any app market!");
        }
    }

    /**
     * Yes acts only in DOWNLOAD and INSTALL. An install dismisses the dialog only when installApk
     * reports it started. The close button always dismisses the dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_app_upgrade_yes:
                switch (state) {
                    case DOWNLOAD:
                        goToPlayStore();
                        break;
                    case INSTALL:
                        if (installApk()) {
                            this.dismiss();
                        }
                        break;
                }
                break;
            case R.id.dialog_app_upgrade_no:
                if (state == State.DOWNLOADING && downloadTask != null) {
                    // cancel(true) sets the cancelled flag. The download loop checks that flag
                    // after each read and stops.
                    downloadTask.cancel(true);
                }
                this.dismiss();
                if (isForce) {
                    EvriNix.getInstance().finishOnCrash();
                }
                break;
        }
    }

    /**
     * Dialog Builder
     */
    private static class AppUpgradeDialogBuilder extends Builder {
        /**
         * Read directly by the AppUpgradeDialog constructor.
         */
        public String upgradeTip;
        public String url;

        public AppUpgradeDialogBuilder(Context context) {
            super(context);
        }

        public AppUpgradeDialogBuilder setUpgradeTip(String tip) {
            this.upgradeTip = tip;
            return this;
        }

        public AppUpgradeDialogBuilder setURL(String url) {
            this.url = url;
            return this;
        }

        /**
         * Calls init so the views are bound before the caller shows the dialog.
         */
        @Override
        public DialogPlus create() {
            AppUpgradeDialog dialog = new AppUpgradeDialog(this);
            dialog.init();
            return dialog;
        }
    }

    /**
     * The cast is valid because the builder's create returns an AppUpgradeDialog. The 30 dp side
     * margins are converted to pixels first.
     */
    public static AppUpgradeDialog showDialog(Context context,
                                              String url,
                                              String tip,
                                              boolean isForce) {
        int horizontalMargin = CommonUtil.dip2px(context, 30);
        AppUpgradeDialog dialog = (AppUpgradeDialog) new AppUpgradeDialogBuilder(context)
                .setUpgradeTip(tip)
                .setURL(url)
                .setCancelable(false)
                .setContentHolder(new ViewHolder(R.layout.dialog_app_upgrade))
                .setMargins(horizontalMargin, 0, horizontalMargin, 0)
                .setGravity(Gravity.CENTER)
                .setInAnimation(R.anim.scale_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        // The force flag is set after create and before show, so it is in place before any click.
        dialog.setForce(isForce);
        dialog.show();
        return dialog;
    }

    /**
     * An inner class, so it can call setState and update the progress bar of the enclosing dialog.
     * It returns null on success or cancellation, and error text otherwise.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public ApkDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Download Apk file failed, Server returned HTTP"
                            + connection.getResponseCode() + " "
                            + connection.getResponseMessage());
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                File apkFile = FileUtils.getFile(APK_FILE_NAME, context);
                input = connection.getInputStream();
                output = new FileOutputStream(apkFile);

                // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop once the task has been cancelled
                    if (isCancelled()) {
                        input.close();
                        // A cancelled download returns null. The finally block still closes the
                        // streams and disconnects.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.e(TAG, "Download Apk file failed.", e);
                // This text becomes the tip message in the ERROR state.
                return e.toString();
            } finally {
                // Close failures are swallowed so that the disconnect below still runs.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            setState(State.DOWNLOADING, "");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the percentage computed in doInBackground.
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the wake lock taken in onPreExecute. A null result means success, and any
            // other value is shown as the error.
            mWakeLock.release();
            if (result == null) {
                setState(State.INSTALL, "");
            } else {
                setState(State.ERROR, result);
            }
            // Clearing the field means the close button no longer tries to cancel this task.
            AppUpgradeDialog.this.downloadTask = null;
        }
    }

}
