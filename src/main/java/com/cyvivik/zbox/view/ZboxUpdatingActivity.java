/*
 * Drives an update screen for two kinds of work, chosen by the launch extra "type": "downloadApk"
 * and "downloadLoaderApk" download and install an APK, and "updateZloader" shows the progress of a
 * firmware upgrade. The activity receives download events as UpdateManager's listener. It receives
 * firmware events from UpdateLoaderTask or from UpdateZloaderTask, picked by AppState's pid group.
 * Every UI change is posted through a handler created on the UI thread, so views are touched there
 * whatever thread calls back. A new intent delivered through onNewIntent rereads the extras and
 * can continue a loader download once an APK URL arrives.
 */
package com.cyvivik.zbox.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.navi.ui.AppState;
import app.navi.ui.UpdateManager;
import app.util.SystemUtils;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox.uptservice.task.UpdateLoaderTask;
import com.cyvivik.zbox.uptservice.task.UpdateProgressListener;
import com.cyvivik.zbox.uptservice.task.UpdateZloaderTask;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

public class ZboxUpdatingActivity extends BaseActivity implements UpdateProgressListener, UpdateManager.DownloadListener {
    private TextView noticeView;
    private TextView processView;
    private TextView downloadButton;
    private TextView installButton;

    /**
     * These start empty, but readIntentExtras replaces actionType with the extra, which is null if
     * the extra is absent; the equals checks against constants then match nothing.
     */
    private String actionType = "";
    private String updateInfo = "";
    private String apkUrl = "";
    private String zloaderState = "";

    /**
     * Set when the user starts the loader flow; onNewIntent uses it to start the APK download once
     * a later "downloadApk" intent carries an apkUrl.
     */
    private boolean isLoaderDownload = false;

    /**
     * Built while the activity is constructed on the UI thread, so runnables posted by the
     * callbacks below run on that thread.
     */
    private Handler handler = new Handler();

    public static void start(Context context, String type, String updateInfo, String apkUrl, String zloaderState) {
        Logger.log("zj", "skipTo...type:" + type);
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("updateInfo", updateInfo);
        intent.putExtra("apkUrl", apkUrl);
        intent.putExtra("zloaderState", zloaderState);
        intent.setClass(context, ZboxUpdatingActivity.class);
        // A non-activity context has no task to join, so the new-task flag is added for it.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        noticeView = findViewById(R.id.tv_notice);
        processView = findViewById(R.id.tv_process);
        downloadButton = findViewById(R.id.v_download);
        installButton = findViewById(R.id.v_install);
        // The install button stays hidden until onDownloadSuccess shows it.
        installButton.setVisibility(View.GONE);

        // Extras must be read before the branches below, which all depend on actionType.
        readIntentExtras();
        bindListeners();

        if ("downloadApk".equals(actionType)) {
            noticeView.setText(updateInfo);
            downloadButton.setText(getResources().getString(R.string.download_install));
        } else if ("downloadLoaderApk".equals(actionType)) {
            noticeView.setText(getResources().getString(R.string.network_upgrade_firmware));
            downloadButton.setText(getResources().getString(R.string.download_install));
        } else if ("updateZloader".equals(actionType)) {
            // The firmware flow shows no buttons; showUpgrading hides both.
            showUpgrading();
        }
    }

    // Reads the launch extras and registers for firmware progress when upgrading
    private void readIntentExtras() {
        actionType = getIntent().getStringExtra("type");
        if ("downloadApk".equals(actionType)) {
            updateInfo = getIntent().getStringExtra("updateInfo");
            apkUrl = getIntent().getStringExtra("apkUrl");
        } else if ("updateZloader".equals(actionType)) {
            // Only one of the two firmware tasks reports to this screen, chosen by the pid group.
            if (AppState.getInstance().isPidGroup2()) {
                UpdateLoaderTask.getInstance().setProgressListener(this);
            } else {
                UpdateZloaderTask.getInstance().setProgressListener(this);
            }
            zloaderState = getIntent().getStringExtra("zloaderState");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 matches startInstall; a canceled install re-enables the install button
        // that was disabled when it was clicked.
        if (requestCode == 101 && resultCode == RESULT_CANCELED) {
            installButton.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on each resume makes this activity UpdateManager's download listener again
        // whenever it returns to the front.
        UpdateManager.getInstance().setListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, readIntentExtras would reread the extras of the original launch.
        setIntent(intent);
        readIntentExtras();
        if ("updateZloader".equals(actionType)) {
            showUpgrading();
        }
        // Continues the loader flow: if the user had started a loader download, the APK URL from
        // the new intent is downloaded.
        if (isLoaderDownload && !TextUtils.isEmpty(apkUrl)) {
            downloadApk(apkUrl);
        }
    }

    private void bindListeners() {
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInstall();
                installButton.setEnabled(false);
            }
        });

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void onDownloadClicked() {
        // Without a network only a toast is shown, and the button stays enabled.
        if (!isNetworkConnected()) {
            SystemUtils.showToastCenter(AppState.getInstance().getToast(), getResources().getString(R.string.netConnectErr));
            return;
        }
        // The button stays disabled until onDownloadFailed re-enables it.
        downloadButton.setEnabled(false);
        // A direct APK download uses the URL from the extras, while the loader flow first runs a
        // remote version check and downloads only when a later intent brings a URL.
        if ("downloadApk".equals(actionType)) {
            isLoaderDownload = false;
            downloadApk(apkUrl);
        } else if ("downloadLoaderApk".equals(actionType)) {
            isLoaderDownload = true;
            startLoaderDownload();
        }
    }

    private void showUpgrading() {
        // Any state other than "begin", including null, is shown as a finished upgrade.
        if ("begin".equals(zloaderState)) {
            noticeView.setText(getResources().getString(R.string.zbox_upgrading));
            noticeView.setTextColor(getResources().getColor(R.color.write));
        } else {
            showUpgradeSuccess();
        }

        downloadButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
    }

    private void downloadApk(String downUrl) {
        UpdateManager.getInstance().downloadFile(downUrl);
    }

    private void startLoaderDownload() {
        UpdateManager.getInstance().checkRemoteVer(this, false, true, null);
    }

    private void showUpgradeSuccess() {
        noticeView.setText(getString(R.string.zbox_upgrad_suc));
        noticeView.setTextColor(getResources().getColor(R.color.yellow_fe6100));
        // Blank spaces overwrite the last progress text.
        processView.setText("  ");
    }

    @Override
    public void onDownloadSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                processView.setText(getResources().getString(R.string.apk_download_completed));
                downloadButton.setText(getResources().getString(R.string.download_completed));
                installButton.setText(getResources().getString(R.string.installation));
                installButton.setVisibility(View.VISIBLE);
            }
        });
        // Installation is started outside the posted runnable, so it can begin before the
        // completed texts appear.
        startInstall();
    }

    private void startInstall() {
        // The result returns to onActivityResult under request code 101.
        UpdateManager.getInstance().installApk(this, 101);
    }

    // Returns whether the network is available
    private boolean isNetworkConnected() {
        return SystemUtils.isNetworkConnected(AppApplication.getInstance());
    }

    @Override
    public void onProgress(final int current, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Arguments go total first, then current, so the string's placeholders must take
                // them in that order; for 3 of 10, the call passes 10, then 3.
                processView.setText(String.format(getResources().getString(R.string.downloadProcessDesc), total, current));
            }
        });
    }

    @Override
    public void onProgress(int current, int step, int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onFileEnd(final int totalFile) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When a file ends, the upgrade-step text shows the total file count.
                final String str = String.format(getResources().getString(R.string.upgrade_step), totalFile);
                processView.setText(str);
            }
        });
    }

    @Override
    public void onFileRead(int fileNumber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                noticeView.setText(getString(R.string.zbox_upgrading));
            }
        });
    }

    @Override
    public void onDownloadFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Lets the user retry: a failed download shows the network error both as a toast
                // and in the progress line.
                SystemUtils.showToast(AppState.getInstance().getToast(), getResources().getString(R.string.netConnectErr));
                processView.setText(getResources().getString(R.string.netConnectErr));
                downloadButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onDownloadStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                processView.setText(getResources().getString(R.string.apk_downloading));
            }
        });
    }

    @Override
    public void onFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The end of the firmware upgrade switches the notice to the success text and
                // clears the progress line.
                showUpgradeSuccess();
            }
        });
    }
}
