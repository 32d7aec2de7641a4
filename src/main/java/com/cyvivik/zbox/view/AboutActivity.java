/*
 * Shows an about screen with the app's version and channel, and lets the user start a remote
 * update check. While the activity is resumed, a runnable on the activity's handler reposts itself
 * and rewrites the version text each second. onPause removes that runnable, so the loop runs only
 * while the screen is in front. The update check needs a network connection and reuses one loading
 * dialog across clicks.
 */
package com.cyvivik.zbox.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.navi.ui.AppState;
import app.navi.ui.UpdateManager;
import app.notice.NoticeDialogHelper;
import app.util.SystemUtils;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

public class AboutActivity extends BaseActivity {
    TextView apkVersionView;
    Dialog updateDialog;

    /**
     * Created in onCreate, which always runs before onResume, so startVerInfoRefresh and
     * stopVerInfoRefresh always find it set.
     */
    Handler handler;

    // Refreshes the version info once per second while resumed
    Runnable verInfoRefresher = new Runnable() {
        @Override
        public void run() {
            showMoreVerInfo();
            // Reposting itself keeps the loop alive; only removeCallbacks in stopVerInfoRefresh
            // ends it.
            handler.postDelayed(this, 1000);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back row and the check-update view act here; any other view id falls to
            // default and does nothing.
            switch (v.getId()) {
                case R.id.ll_back:
                    onBackPressed();
                    break;
                case R.id.v_checkUpdate:
                    checkUpdate();
                    break;
                default:
            }
        }
    };

    /**
     * Launches this screen from the given activity with an explicit intent and no extras.
     */
    public static void start(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.ll_back).setOnClickListener(clickListener);

        handler = new Handler();

        findViewById(R.id.v_checkUpdate).setOnClickListener(clickListener);
        findViewById(R.id.v_download).setOnClickListener(clickListener);
        findViewById(R.id.v_update).setOnClickListener(clickListener);
        apkVersionView = findViewById(R.id.tv_apk_ver);
        TextView tvCopyright = findViewById(R.id.tv_copyright);
        tvCopyright.setText(String.format(getResources().getString(R.string.copyright), "2016-2026"));

        findViewById(R.id.tv_commpty).setVisibility(View.GONE);
        tvCopyright.setVisibility(View.GONE);
    }

    private void checkUpdate() {
        if (SystemUtils.isNetworkConnected(AppApplication.getInstance())) {
            // The loading dialog is built on the first check, then handed to UpdateManager again
            // on every later check.
            if (updateDialog == null) {
                updateDialog = NoticeDialogHelper.createLoadingDialog(this, getResources().getString(R.string.detection_update));
            }
            UpdateManager.getInstance().checkRemoteVer(this, false, false, updateDialog);
        } else {
            // Without a network the check is skipped, and only a centered toast and a log line
            // result.
            SystemUtils.showToastCenter(AppState.getInstance().getToast(), getResources().getString(R.string.netConnectErr));
            Logger.log(className, " checkUpdate, not connect interNet!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startVerInfoRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopVerInfoRefresh();
    }

    private void startVerInfoRefresh() {
        // Posts with no delay, so the text is set as soon as the screen resumes, and the runnable
        // then repeats each second.
        handler.post(verInfoRefresher);
    }

    private void showMoreVerInfo() {
        String zboxVer = AppState.getInstance().getZboxVersion();
        // Builds "APK version:" + version name + "-" + channel id; the Zbox version is only
        // logged, not shown.
        String apkVer = "APK version:" + SystemUtils.getVersionName(this) + "-" + SystemUtils.getChannelId(this);
        Logger.log(className, " showMoreVerInfo, zboxVer:" + zboxVer);
        apkVersionView.setText(apkVer);
    }

    private void stopVerInfoRefresh() {
        // Removes every pending post of the runnable, so the loop started in onResume stops while
        // the activity is paused.
        handler.removeCallbacks(verInfoRefresher);
    }
}
