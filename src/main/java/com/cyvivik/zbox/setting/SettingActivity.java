/*
 * Runs the settings screen, which reads saved options from ConfigManager into its views and writes
 * the user's changes back. onCreate inflates the layout, fills switches and selectors from the
 * saved config, builds the gesture grid and the press animation, and only then attaches listeners.
 * Setting up the views first means the initial setChecked calls do not persist values or pop
 * dialogs. Log upload goes through a busy state with a per-second counter. A worker thread then
 * mails the log with JavaMail and reports through logUploadCallback, which resets the UI on the
 * main thread. Cache clearing, update checks and the icon picker fragment hosted in fl_setting
 * hang off the same click listener.
 */
package com.cyvivik.zbox.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.storage.StoragePaths;
import app.util.FileUtil;
import app.util.SystemUtils;
import app.box.core.audio.AudioSink;
import app.navi.ui.AppState;
import app.navi.ui.CloudSetup;
import app.navi.ui.ConfigManager;
import app.navi.ui.UpdateManager;
import app.gesture.GestureManager;
import app.notice.NoticeDialogHelper;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.adapter.SettingRecyclerViewAdapter;
import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox.setting.fragment.OemIconSettingFragment;
import com.cyvivik.zbox.wget.CustomRecyclerView;
import com.cyvivik.zbox2.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 设置类
 *
 */
public class SettingActivity extends BaseActivity {
    /**
     * Frame that hosts the icon settings fragment; made visible when the fragment is added or
     * shown, and set to GONE when the fragment reports close.
     */
    private View settingContainer;
    private CustomRecyclerView gestureRecyclerView;
    private ImageView currentIcon;
    private ImageView driverPositionNoticeIcon;
    private ImageView knobPositionNoticeIcon;
    private ImageView knobDirectionIcon;
    private ImageView knobPhoneIcon;
    private SettingRecyclerViewAdapter adapter;
    private OemIconSettingFragment iconSettingFragment;
    /**
     * Expansion flags for the two collapsible notice rows; each starts false and is flipped only
     * by its toggle method, which keeps the arrow icon's selected state in step.
     */
    private boolean driverPositionExpanded = false;
    private boolean knobPositionExpanded = false;
    Dialog updateDialog;

    /**
     * Passed to GestureManager.showGesturePicker; when the picker closes it reloads the adapter so
     * any new gesture assignment shows up in the grid.
     */
    GestureManager.DismissListener gestureRefreshCallback = new GestureManager.DismissListener() {
        @Override
        public void onDismiss() {
            // adapter is always assigned in setupGestureList before the grid exists, so no picker
            // can be open while it is still null.
            adapter.setGestureItems(GestureManager.getInstance().getGestureSpecs());
        }
    };

    /**
     * Obtained and initialised in onCreate; the upload itself goes through sendLogEmail, which
     * reports through logUploadCallback.
     */
    private CloudSetup cloudSetup;
    /**
     * Called from the upload worker thread inside sendLogEmail, not from the UI thread, so every
     * toast is posted through runOnUiThread. onSuccess and onFailed both end the busy state
     * through resetUploadState.
     */
    CloudSetup.SetupListener logUploadCallback = new CloudSetup.SetupListener() {
        @Override
        public void onSuccess() {
            Logger.info(className, " onSuc, ");
            // The busy state is cleared before the toast so the button is usable again as soon as
            // the result is known.
            resetUploadState();
            // Logger is closed only after a successful upload; the failure path leaves it open.
            Logger.close();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SystemUtils.showToastCenter(AppState.getInstance().getToast(),getResources().getString(R.string.upload_log_suc));
                }
            });
        }

        @Override
        public void onFailed(String errorT) {
            Logger.info(className, " onFailed, errT:" + errorT);
            resetUploadState();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error text from sendLogEmail is appended in brackets, e.g. "(...
                    // email:<exception message>)", so the user sees why the mail failed.
                    SystemUtils.showToastCenter(AppState.getInstance().getToast(),getResources().getString(R.string.upload_log_fail) +",("+ errorT + ")");
                }
            });
        }

        @Override
        public void onProgress(int pro) {
            // sendLogEmail reports progress once, with the value 1, just before the blocking send;
            // the value is only logged.
            Logger.info(className, " onOploadPro, pro:" + pro);
        }
    };
    /**
     * Set by beginUploadState and cleared by resetUploadState; uploadLog returns early while it is
     * true, so one upload runs at a time.
     */
    boolean isUploading = false;
    /** set click listener */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // targetView and isClick decide after the switch whether the press animation plays;
            // unknown view ids set isClick to false.
            ImageView targetView = null;
            boolean isClick = true;
            switch (view.getId()) {
                // back
                case R.id.ll_back:
                    SettingActivity.this.onBackPressed();
                    break;
                // settings for current icon
                case R.id.ll_setting_current_icon:
                    // The container must be visible before the fragment appears, because the
                    // fragment is placed inside fl_setting.
                    settingContainer.setVisibility(View.VISIBLE);
                    // The fragment instance is created once in initViews and reused. The first
                    // click adds it, and later clicks only show it again, because onClose hides it
                    // rather than removing it.
                    if (!iconSettingFragment.isAdded()) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.fl_setting, iconSettingFragment);
                        ft.commit();
                    } else {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.show(iconSettingFragment);
                        ft.commit();
                    }
                    break;
                case R.id.ll_setting_driver_position_btn:
                    toggleDriverPosition();
                    break;
                case R.id.ll_setting_knob_position_btn:
                    toggleKnobPosition();
                    break;
                case R.id.tv_upload_log:
                    uploadLog();
                    break;
                case R.id.tv_clear_zbox_cache:
                    // An empty Zbox version from AppState is treated as "no Zbox connected". The
                    // method returns with a toast before asking AudioSink to clear the cache.
                    if (TextUtils.isEmpty(AppState.getInstance().getZboxVersion())) {
                        SystemUtils.showToastCenter(AppState.getInstance().getToast(), getResources().getString(R.string.insert_zbox_first));
                        return;
                    }
                    AudioSink.getInstance(SettingActivity.this).getController().clearBoxCache();
                    break;
                // 驾驶位置 左驾
                case R.id.tv_setting_driver_left:
                    // The choice is saved first, then both labels are restyled so the selected
                    // side is orange and the other grey. updateSelectorStates repaints the same
                    // way from the saved value.
                    ConfigManager.setDriverLeft(true);
                    // View.setBackground needs API 16, so on older devices only the text colours
                    // change.
                    if (Build.VERSION.SDK_INT >= 16) {
                        driverLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                        driverRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
                    }
                    driverLeftText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
                    driverRightText.setTextColor(getResources().getColor(R.color.gray_82));
                    break;
                // 驾驶位置 右驾
                case R.id.tv_setting_driver_right:
                    ConfigManager.setDriverLeft(false);
                    if (Build.VERSION.SDK_INT >= 16) {
                        driverRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                        driverLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
                    }
                    driverLeftText.setTextColor(getResources().getColor(R.color.gray_82));
                    driverRightText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
                    break;
                // 旋钮位置 右
                case R.id.tv_setting_knob_right:
                    // Knob side works like driver side. The highlighted label is restyled and the
                    // flag is written to AppState (true means right-hand), and
                    // updateSelectorStates reads it back through ConfigManager.isZknobRightHand.
                    if (Build.VERSION.SDK_INT >= 16) {
                        knobRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                        knobLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
                    }
                    knobLeftText.setTextColor(getResources().getColor(R.color.gray_82));
                    knobRightText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
                    AppState.getInstance().setZknobRightHandFlag(true);
                    break;
                // 旋钮位置 左
                case R.id.tv_setting_knob_left:
                    if (Build.VERSION.SDK_INT >= 16) {
                        knobLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                        knobRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
                    }
                    knobLeftText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
                    knobRightText.setTextColor(getResources().getColor(R.color.gray_82));
                    AppState.getInstance().setZknobRightHandFlag(false);
                    break;
                case R.id.tv_check_beta:
                    checkUpdate();
                    break;
                case R.id.ll_knob_function_direction:
                    // The highlight is redrawn immediately and the choice is stored after it.
                    selectKnobDirection();
                    // true stores the direction function and false stores the phone function.
                    // selectSavedKnobFunction reads the choice back through
                    // ConfigManager.isZknobHandDirection.
                    AppState.getInstance().setZknobDirection(true);
                    targetView = knobDirectionIcon;
                    break;
                case R.id.ll_knob_function_phone:
                    selectKnobPhone();
                    AppState.getInstance().setZknobDirection(false);
                    targetView = knobPhoneIcon;
                    break;
                default:
                    isClick = false;
                    break;
            }
            // Only the two knob function rows set targetView, so only they play the press
            // animation. clickAnimationSet stays null until initClickAnimation runs in onCreate.
            if (isClick && targetView != null && clickAnimationSet != null) {
                targetView.startAnimation(clickAnimationSet);
            }
        }
    };

    /**
     * Runs the update check only with a network connection. Otherwise it shows a toast and logs
     * the reason.
     */
    private void checkUpdate() {
        boolean isNetConnect = SystemUtils.isNetworkConnected(AppApplication.getInstance());
        if (isNetConnect) {
            // The loading dialog is created lazily on the first check and reused on later checks,
            // so repeated taps do not stack new dialogs.
            if (updateDialog == null) {
                updateDialog = NoticeDialogHelper.createLoadingDialog(SettingActivity.this, getResources().getString(R.string.detection_update));
            }
            UpdateManager.getInstance().checkRemoteVer(SettingActivity.this, true, false, updateDialog);
        } else {
            SystemUtils.showToastCenter(AppState.getInstance().getToast(), getResources().getString(R.string.netConnectErr));
            Logger.info(className, " checkUpdate, not connect interNet!");
        }
    }


    /**
     * Receives the close event from the icon fragment. It hides the fragment, collapses the
     * container and redraws the current icon from the possibly new saved path.
     */
    private OemIconSettingFragment.Callback iconSettingCallback = new OemIconSettingFragment.Callback() {
        @Override
        public void onClose() {
            // Guards against a close event when the fragment was never added, in which case there
            // is nothing to hide.
            if (iconSettingFragment.isAdded()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(iconSettingFragment);
                ft.commit();
                settingContainer.setVisibility(View.GONE);

                refreshCurrentIcon();
            }
        }
    };

    /**
     * Shows the icon at the saved OEM icon path, or the default drawable when no path is saved.
     * Called after the fragment closes and whenever the window regains focus.
     */
    private void refreshCurrentIcon() {
        if (currentIcon != null) {
            // The saved path is treated as a path inside the app's assets, not on storage.
            if (!TextUtils.isEmpty(ConfigManager.getOemIcomPath())) {
                String oemIcomPath = ConfigManager.getOemIcomPath();
                try {
                    // If the asset cannot be opened the IOException is only printed, and the icon
                    // keeps whatever image it showed before.
                    currentIcon.setImageBitmap(BitmapFactory.decodeStream(getBaseContext().getAssets().open(oemIcomPath)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                // Empty or null path falls back to the built-in drawable.
                currentIcon.setImageResource(R.drawable.icon_exit);
            }
        }
    }

    /** 上传log 计时器 */
    Timer uploadTimer;
    /**
     * Seconds shown in the upload label; each timer tick adds one, e.g. after three ticks the
     * label ends in "(3)".
     */
    int uploadElapsedSeconds = 0;
    /**
     * Starts a one-second ticker that updates the "uploading" label while the log is being sent.
     * beginUploadState calls it and resetUploadState stops it through cancelUploadTimer.
     */
    private void startUploadTimer(){
        // Cancels any earlier timer first so two tickers never update the label at once.
        if(uploadTimer != null){
            uploadTimer.cancel();
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the counter and label
                // are changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadElapsedSeconds++;
                        uploadLogText.setText(getResources().getString(R.string.uploading_log_label) + "(" + uploadElapsedSeconds + ")");
                    }
                });
            }
        };

        uploadTimer = new Timer();
        // First tick after 1000 ms, then every 1000 ms until cancel.
        uploadTimer.schedule(task, 1000, 1000);
    }
    /**
     * A cancelled Timer cannot be rescheduled, which is why startUploadTimer always builds a new
     * one.
     */
    private void cancelUploadTimer(){
        if(uploadTimer != null){
            uploadTimer.cancel();
        }
    }
    /**
     * Formats the log file size for the mail subject and attachment name. Sizes above 1 MiB use
     * "M", above 1 KiB use "K", and the rest stay in bytes. Example: 2621440 bytes gives 2.5 and
     * prints "2.50M", 1536 bytes prints "1.50K", and exactly 1024 bytes prints "1024B" because the
     * test is strictly greater. A missing file has length 0 and gives "0B".
     */
    private String getLogFileSizeText(){
        File f = new File(StoragePaths.logFile);
        long fSize = f.length();
        DecimalFormat nf = new DecimalFormat(".00");
        if(fSize > 1048576){ // 1024*1024
            return nf.format(fSize*1.0f/(1024*1024)) + "M";
        } else if(fSize > 1024) {
            return nf.format(fSize*1.0f/1024) + "K";
        } else {
            return fSize + "B";
        }
    }
    /**
     * A missing file and an empty file both count as "no log", so uploadLog refuses both.
     */
    private boolean hasLogFile(){
        File f = new File(StoragePaths.logFile);
        return f.exists() && f.length() > 0;
    }

    /**
     * Built by initClickAnimation in onCreate and shared by the two knob function rows.
     */
    private AnimationSet clickAnimationSet;

    /**
     * Thin wrapper kept as the onCreate entry point for the gesture grid.
     */
    private void initGestureList(){
        setupGestureList();
    }

    private void setupGestureList(){
        // In vertical screen mode the grid gets a fixed height of 300 px and full width. Otherwise
        // it keeps the size from the layout.
        if (ConfigManager.isVerticalScreen()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.height = 300;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            gestureRecyclerView.setLayoutParams(lp);
        }


        //设置间隔
        LinearLayoutManager linearLayoutManager = new GridLayoutManager(this, 2);
        // A two-span GridLayoutManager set to horizontal gives two rows that scroll sideways.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gestureRecyclerView.setLayoutManager(linearLayoutManager);
        // Every item gets 5 px on each side, so neighbouring items end up 10 px apart.
        gestureRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = 5;
                outRect.bottom = 5;
                outRect.right = 5;
                outRect.top = 5;
            }
        });
        // Nested scrolling is turned off so the grid's scrolling is not passed on to an enclosing
        // scrolling parent.
        gestureRecyclerView.setNestedScrollingEnabled(false);
        // GestureManager is initialised with this activity before its gesture specs are read on
        // the next lines.
        GestureManager.getInstance().initAdapter(this);
        adapter = new SettingRecyclerViewAdapter(this, "GESTURE_SETTING");
        adapter.setGestureItems(GestureManager.getInstance().getGestureSpecs());
        gestureRecyclerView.setAdapter(adapter);
        // Tapping a gesture item opens the picker for that item; gestureRefreshCallback refreshes
        // the grid when the picker is dismissed.
        adapter.setListener(new SettingRecyclerViewAdapter.OnSettingClickListener() {
            @Override
            public void onSettingClick(GestureManager.GestureItem gestureItem) {
                GestureManager.getInstance().showGesturePicker(SettingActivity.this, gestureItem, gestureRefreshCallback);
            }
        });

    }
    /** 绑定事件 */
    private void bindListeners() {
        // GO BACK
        findViewById(R.id.ll_back).setOnClickListener(clickListener);
        // The back and expand rows are looked up directly. The other clickable views were found in
        // initViews, which must run first or these calls hit null fields.
        findViewById(R.id.ll_setting_current_icon).setOnClickListener(clickListener);
        findViewById(R.id.ll_setting_driver_position_btn).setOnClickListener(clickListener);
        findViewById(R.id.ll_setting_knob_position_btn).setOnClickListener(clickListener);
        uploadLogText.setOnClickListener(clickListener);
        clearCacheText.setOnClickListener(clickListener);
        driverLeftText.setOnClickListener(clickListener);
        driverRightText.setOnClickListener(clickListener);
        knobLeftText.setOnClickListener(clickListener);
        knobRightText.setOnClickListener(clickListener);
        checkBetaText.setOnClickListener(clickListener);
        knobDirectionLayout.setOnClickListener(clickListener);
        knobPhoneLayout.setOnClickListener(clickListener);

        // 听音模式
        listeningModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every switch handler follows the same three steps: log the new state, restyle
                // the switch text through applySwitchTextStyle, and persist the value with the
                // matching ConfigManager setter. They fire only for changes after bindListeners,
                // because refreshSwitchStates set the initial states earlier.
                Logger.info(className, " listening mode, isChecked:" + isChecked);
                applySwitchTextStyle(listeningModeSwitch, isChecked);
                ConfigManager.setListeningMode(isChecked);
            }
        });
        // 开启/关闭 麦克风增益
        micGainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " micGain, isChecked:" + isChecked);
                applySwitchTextStyle(micGainSwitch, isChecked);
                ConfigManager.setMicGain(isChecked);
            }
        });
        // 手势动画和音效
        gestureVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " gesture animation and volume, isChecked:" + isChecked);
                applySwitchTextStyle(gestureVolumeSwitch, isChecked);
                ConfigManager.setGestureAnimationAndVolume(isChecked);
            }
        });
        // 发现手机时打开应用
        openAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isOpenApp) {
                Logger.info(className, " is open app, isChecked:" + isOpenApp);
                applySwitchTextStyle(openAppSwitch, isOpenApp);
                ConfigManager.setOpenApp(isOpenApp);
            }
        });

        // 优先使用手机内置麦克风
        useMicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " is user built-in mic, isChecked:" + isChecked);
                applySwitchTextStyle(useMicSwitch, isChecked);
                ConfigManager.setUseMic(isChecked);
            }
        });
        //导航抬升音量
        navigationSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " is navigation sound up , isChecked:" + isChecked);
                applySwitchTextStyle(navigationSoundSwitch, isChecked);
                ConfigManager.setNavigationSoundUp(isChecked);
            }
        });

        // 显示手势球和旋钮
        showGestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " is show gesture , isChecked:" + isChecked);
                applySwitchTextStyle(showGestureSwitch, isChecked);
                ConfigManager.setCanShowGestureAndKnob(isChecked);
            }
        });

        // 视频解码模式
        videoDecodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " is video decode mode , isChecked:" + isChecked);
                applySwitchTextStyle(videoDecodeSwitch, isChecked);
                // The setting is saved before the notice is shown, so the value is stored whether
                // or not the dialog appears.
                ConfigManager.setOnlySoftVDecode(isChecked);
                String text = getResources().getString(R.string.video_decode_mode_notice);
                // Turning the mode on shows a countdown notice with 7000 passed as its length.
                // Turning it off dismisses any notice still open, and onStop dismisses it as well.
                if(isChecked){
                    NoticeDialogHelper.showCountdownDialog(SettingActivity.this, text, 7000);
                } else {
                    NoticeDialogHelper.dismissCountdownDialog();
                }
            }
        });

        // 经典视频宽高模式
        videoWhSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " Classic-Video-wh , isChecked:" + isChecked);
                applySwitchTextStyle(videoWhSwitch, isChecked);
                // Same pattern as the decode switch, but with a shorter countdown length of 5000
                // and its own notice text.
                ConfigManager.setWhClassic(isChecked);
                String text = getResources().getString(R.string.video_classic_mode_notice);
                if(isChecked){
                    NoticeDialogHelper.showCountdownDialog(SettingActivity.this, text, 5000);
                } else {
                    NoticeDialogHelper.dismissCountdownDialog();
                }
            }
        });

        // appin模式悬浮球显示
        appInShowGestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " appin-show-gesture , isChecked:" + isChecked);
                applySwitchTextStyle(appInShowGestureSwitch, isChecked);
                ConfigManager.setAppInGestureShow(isChecked);
            }
        });
        // vrate-30
        vrate30Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " vrate-30, isChecked:" + isChecked);
                applySwitchTextStyle(vrate30Switch, isChecked);
                ConfigManager.setVrLow(isChecked);
            }
        });
        // pc-sound 展开
        pcSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(className, " pc-sound-expand, isChecked:" + isChecked);
                applySwitchTextStyle(pcSoundSwitch, isChecked);
                ConfigManager.setPcExpand(isChecked);
            }
        });
    }
    private LinearLayout driverPositionNotice;/** 显示车位置相关 */
    private LinearLayout knobPositionNotice;/** knob位置相关 */
    /**
     * Clickable text views found in initViews and wired to clickListener in bindListeners; the
     * driver and knob labels are also restyled by updateSelectorStates.
     */
    private TextView uploadLogText, clearCacheText, driverLeftText, driverRightText, knobLeftText, knobRightText, checkBetaText;
    /**
     * One switch per persisted boolean option. Each is filled from ConfigManager in
     * refreshSwitchStates and writes back to ConfigManager in its listener.
     */
    private Switch listeningModeSwitch, gestureVolumeSwitch, openAppSwitch, useMicSwitch, navigationSoundSwitch
    ,showGestureSwitch,videoDecodeSwitch,micGainSwitch,videoWhSwitch,appInShowGestureSwitch,vrate30Switch,pcSoundSwitch;
    /**
     * Labels and rows for the two knob function choices; selectKnobDirection and selectKnobPhone
     * restyle them as a pair.
     */
    private TextView knobDirectionText, knobPhoneText;
    private LinearLayout knobDirectionLayout,knobPhoneLayout;
    /**
     * Inflates the layout and caches every view the screen uses. It then creates the icon fragment
     * and loads saved values into the switches. It must run before initGestureList and
     * bindListeners, which use these fields.
     */
    private void initViews() {
        // setContentView comes first because every findViewById below looks in the inflated
        // layout.
        setContentView(R.layout.activity_setting);
        settingContainer = findViewById(R.id.fl_setting);
        gestureRecyclerView = findViewById(R.id.crv_gesture_setting);
        currentIcon = findViewById(R.id.iv_setting_current_icon);
        driverPositionNoticeIcon = findViewById(R.id.iv_show_driver_position_notice);
        knobPositionNoticeIcon = findViewById(R.id.iv_show_knob_position_notice);
        knobDirectionIcon = findViewById(R.id.iv_setting_knob_direction);
        knobPhoneIcon = findViewById(R.id.iv_setting_knob_phone);

        driverPositionNotice = findViewById(R.id.ll_driver_position_notice);
        knobPositionNotice = findViewById(R.id.ll_knob_position_notice);
        knobDirectionLayout = findViewById(R.id.ll_knob_function_direction);
        knobPhoneLayout = findViewById(R.id.ll_knob_function_phone);
        uploadLogText = findViewById(R.id.tv_upload_log);
        clearCacheText = findViewById(R.id.tv_clear_zbox_cache);
        listeningModeSwitch = findViewById(R.id.sw_listening_mode);
        micGainSwitch = findViewById(R.id.sw_mic_gain);
        videoWhSwitch = findViewById(R.id.sw_video_wh_spec);
        gestureVolumeSwitch = findViewById(R.id.sw_gesture_volume_animation);
        openAppSwitch = findViewById(R.id.sw_phonefound_openApp);
        useMicSwitch = findViewById(R.id.sw_use_mic);
        navigationSoundSwitch = findViewById(R.id.sw_navigation_sound);
        showGestureSwitch = findViewById(R.id.sw_show_gesture_knob);
        videoDecodeSwitch = findViewById(R.id.sw_video_decode_mode);
        appInShowGestureSwitch = findViewById(R.id.sw_appin_show_gesture_knob);
        vrate30Switch = findViewById(R.id.sw_vrate30);
        pcSoundSwitch = findViewById(R.id.sw_pc_sound);
        driverLeftText = findViewById(R.id.tv_setting_driver_left);
        driverRightText = findViewById(R.id.tv_setting_driver_right);
        knobLeftText = findViewById(R.id.tv_setting_knob_left);
        knobRightText = findViewById(R.id.tv_setting_knob_right);
        checkBetaText = findViewById(R.id.tv_check_beta);
        knobDirectionText = findViewById(R.id.tv_setting_knob_direction);
        knobPhoneText = findViewById(R.id.tv_setting_knob_phone);

        // The fragment is created once per activity instance; the click handler adds it on first
        // use and shows it afterwards.
        iconSettingFragment = new OemIconSettingFragment();
        iconSettingFragment.setCallback(iconSettingCallback);
        // Initial states are applied here, before bindListeners attaches listeners, so loading
        // saved values does not write them back or open countdown dialogs.
        refreshSwitchStates();
    }

    /**
     * Toast used by uploadLog when there is no network.
     */
    private void showNetworkError() {
        String errText = getResources().getString(R.string.notify_network_error);
        SystemUtils.showToastCenter(AppState.getInstance().getToast(), errText);
    }

    /**
     * Starts a log upload after three checks in order: network available, no upload running, and a
     * non-empty log file. Each failed check returns with at most a toast and leaves the UI
     * unchanged.
     */
    private void uploadLog(){
        if (!SystemUtils.isNetworkConnected(this)){
            showNetworkError();
            return;
        }
        if (isUploading) {
            return;
        }
        if (!hasLogFile()){
            SystemUtils.showToastCenter(AppState.getInstance().getToast(), getResources().getString(R.string.upload_log_not_found));
            return;
        }
        // The busy state is entered on the UI thread before the worker starts, so a second tap
        // sees isUploading already true.
        beginUploadState();
        // The mail send blocks on the network, and Android forbids network access on the main
        // thread, so the work runs on a new thread.
        new Thread(new Runnable() {
            public void run() {
                Logger.info("upload", " ===================== ");
                Logger.info("upload", " apk-ver: " + SystemUtils.getVersionName(SettingActivity.this));
                Logger.info("upload", " setting: " + ConfigManager.getAllSettings());
                // Version and settings are logged and then flushed, so these lines are in the log
                // file before it is read for the mail.
                Logger.flush();
                Logger.info(className, " ============UPLOAD LOG============== ");
                // From here all results come back through logUploadCallback on this worker thread.
                sendLogEmail(logUploadCallback);
            }
        }).start();
    }


    /**
     * Repaints the driver side and knob side selectors from the saved config. Called on each
     * window focus gain so the labels match values that may have changed elsewhere.
     */
    private void updateSelectorStates(){
        if(ConfigManager.isDriverLeft()){
            if (Build.VERSION.SDK_INT >= 16) {
                driverLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                driverRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
            }
            driverLeftText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
            driverRightText.setTextColor(getResources().getColor(R.color.gray_82));
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                driverRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                driverLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
            }
            driverLeftText.setTextColor(getResources().getColor(R.color.gray_82));
            driverRightText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
        }
        // 旋钮位置
        if(!ConfigManager.isZknobRightHand()){
            // The knob test is negated: a config value of false highlights the left label, true
            // highlights the right.
            if (Build.VERSION.SDK_INT >= 16) {
                knobLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                knobRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
            }
            knobLeftText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
            knobRightText.setTextColor(getResources().getColor(R.color.gray_82));
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                knobRightText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_yellow_fe6100_stroke));
                knobLeftText.setBackground(getResources().getDrawable(R.drawable.shape_r_5_gray_82_stroke));
            }
            knobLeftText.setTextColor(getResources().getColor(R.color.gray_82));
            knobRightText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
        }
    }

    private void refreshSwitchStates(){
        //  初始化显示控件的状态
        // 听音模式
        listeningModeSwitch.setChecked(ConfigManager.isListeningMode());
        // Each switch is set checked and then given the matching text style; both read the same
        // ConfigManager getter, so style and state agree.
        applySwitchTextStyle(listeningModeSwitch, ConfigManager.isListeningMode());
        // 开启/关闭 麦克风增益
        micGainSwitch.setChecked(ConfigManager.isMicGain());
        applySwitchTextStyle(micGainSwitch, ConfigManager.isMicGain());
        // 经典视频宽高模式
        videoWhSwitch.setChecked(ConfigManager.isWhClassic());
        applySwitchTextStyle(videoWhSwitch, ConfigManager.isWhClassic());
        // 手势动画和音效
        gestureVolumeSwitch.setChecked(ConfigManager.isGestureAnimationAndVolume());
        applySwitchTextStyle(gestureVolumeSwitch, ConfigManager.isGestureAnimationAndVolume());
        // 发现手机时打开应用
        openAppSwitch.setChecked(ConfigManager.isOpenApp());
        applySwitchTextStyle(openAppSwitch, ConfigManager.isOpenApp());

        // 优先使用手机内置麦克风
        useMicSwitch.setChecked(ConfigManager.isUseMic());
        applySwitchTextStyle(useMicSwitch, ConfigManager.isUseMic());

        //导航时音量抬升
        navigationSoundSwitch.setChecked(ConfigManager.isNavigationSoundUp());
        applySwitchTextStyle(navigationSoundSwitch, ConfigManager.isNavigationSoundUp());

        //是否显示手势球和旋钮
        showGestureSwitch.setChecked(ConfigManager.isCanShowGestureAndKnob());
        applySwitchTextStyle(showGestureSwitch, ConfigManager.isCanShowGestureAndKnob());

        //是否开启软解模式
        videoDecodeSwitch.setChecked(ConfigManager.isOnlySoftVDecode());
        applySwitchTextStyle(videoDecodeSwitch, ConfigManager.isOnlySoftVDecode());

        //是否在appin模式下显示手势球
        appInShowGestureSwitch.setChecked(ConfigManager.isAppInGestureShow());
        applySwitchTextStyle(appInShowGestureSwitch, ConfigManager.isAppInGestureShow());

        //是否开启30fps
        vrate30Switch.setChecked(ConfigManager.isVrLow());
        applySwitchTextStyle(vrate30Switch, ConfigManager.isVrLow());

        //是否开启pc-sound展开
        pcSoundSwitch.setChecked(ConfigManager.isPcExpand());
        applySwitchTextStyle(pcSoundSwitch, ConfigManager.isPcExpand());

        // 展开item
        driverPositionNoticeIcon.setSelected(driverPositionExpanded);
        // The arrow icons reflect the expansion flags, which are false on a freshly created
        // activity, so both notices start collapsed.
        knobPositionNoticeIcon.setSelected(knobPositionExpanded);

        // Highlights the stored knob function; this only repaints and does not write the config.
        selectSavedKnobFunction();
    }
    /**
     * Flips the driver notice between shown and hidden and marks the arrow icon selected while it
     * is open.
     */
    private void toggleDriverPosition(){
        if(!driverPositionExpanded){
            driverPositionExpanded = true;
            driverPositionNotice.setVisibility(View.VISIBLE);
        } else {
            driverPositionExpanded = false;
            driverPositionNotice.setVisibility(View.GONE);
        }
        driverPositionNoticeIcon.setSelected(driverPositionExpanded);
    }

    /**
     * Same show/hide toggle as toggleDriverPosition, for the knob position notice.
     */
    private void toggleKnobPosition(){
        if(!knobPositionExpanded){
            knobPositionExpanded = true;
            knobPositionNotice.setVisibility(View.VISIBLE);
        } else {
            knobPositionExpanded = false;
            knobPositionNotice.setVisibility(View.GONE);
        }
        knobPositionNoticeIcon.setSelected(knobPositionExpanded);
    }

    /** 上传log返回后重置状态 */
    private void resetUploadState(){
        // May run on the upload worker thread. The flag and timer are handled directly, and the
        // label and button state are posted to the UI thread.
        isUploading = false;
        cancelUploadTimer();
        // Restores the idle label and re-enables the button that beginUploadState disabled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadLogText.setEnabled(true);
                uploadLogText.setText(getResources().getString(R.string.upload_log_label));
            }
        });
    }

    /**
     * Runs on the UI thread from uploadLog. It shows the uploading label, starts the seconds
     * counter and disables the button.
     */
    private void beginUploadState(){
        uploadLogText.setText(getResources().getString(R.string.uploading_log_label));
        startUploadTimer();
        uploadLogText.setEnabled(false);
        // Set last; uploadLog checks it to reject a second upload until resetUploadState clears
        // it.
        isUploading = true;
    }

    /**
     * Opens this screen for a result with the caller's request id; onBackPressed sets the result.
     */
    public static void startForResult(Activity activity, int requestId) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingActivity.class);
        activity.startActivityForResult(intent, requestId);
    }

    /**
     * Only the switch text appearance changes: style s_true when on, s_false when off.
     */
    private void applySwitchTextStyle(Switch sw, boolean isOn){
        sw.setSwitchTextAppearance(this, isOn ? R.style.s_true : R.style.s_false);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK, so the caller of startForResult sees OK whatever was changed.
        setResult(RESULT_OK);
        // finish is called right after setResult, so the result is set before the activity closes.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters. initViews creates the views and applies saved states, the gesture grid
        // and animation need those views, and listeners are bound last so loading states does not
        // trigger them.
        initViews();
        initGestureList();
        initClickAnimation();

        bindListeners();
        cloudSetup = CloudSetup.getInstance();
        // init is given this activity and a null second argument.
        cloudSetup.init(this, null);
        // Results of reset, which is started from the click handler, come back through
        // cacheClearCallback as a toast.
        AudioSink.getInstance(this).setClearListener(cacheClearCallback);
    }

    /**
     * Shows a plain toast when AudioSink reports the cache was cleared; only the success case is
     * handled here.
     */
    private AudioSink.ClearListener cacheClearCallback = new AudioSink.ClearListener() {
        @Override
        public void onClearSuccess() {
            String ret = getResources().getString(R.string.clear_success);
            SystemUtils.showToast(AppState.getInstance().getToast(), ret);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // Closes any countdown notice opened by the decode or classic-size switches so it does not
        // stay up after the screen is no longer visible.
        NoticeDialogHelper.dismissCountdownDialog();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus, e.g. after a dialog or another screen closes, redraws the icon and the
        // driver and knob selectors from saved values.
        if (hasFocus) {
            refreshCurrentIcon();
            updateSelectorStates();
        }
    }

    /**
     * Builds the press animation used by the knob function rows. Both scale animations pivot on
     * the view's centre, change size by 2% and last 200 ms, and the set's shared linear
     * interpolator applies to both.
     */
    public void initClickAnimation() {
        clickAnimationSet = new AnimationSet(true);
        ScaleAnimation shrinkAnim = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnim.setDuration(200);
        ScaleAnimation restoreAnim = new ScaleAnimation(0.98f, 1.0f, 0.98f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        restoreAnim.setDuration(200);
        clickAnimationSet.setInterpolator(new LinearInterpolator());
        clickAnimationSet.addAnimation(shrinkAnim);
        clickAnimationSet.addAnimation(restoreAnim);
    }


    /***
     * 日志上传邮件部分
     ****/
    private void sendLogEmail(final CloudSetup.SetupListener cb){
        // Builds and sends the log mail, then reports the result through cb, which may be null.
        // The call blocks, so it must run off the UI thread.
        try{
            Properties props = new Properties();

            // STARTTLS is enabled and required, so the session fails instead of sending in plain
            // text if the server does not offer it. Server identity checking is turned on as well.
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");

            //1、获取连接对象，通过会话得到session对象
            Session session = Session.getInstance(props, null);

            MimeMessage msg = new MimeMessage(session);
            // The sender address serves as both the From header and the SMTP user name passed to
            // Transport.send.
            msg.setFrom(senderAddress);
            msg.setRecipients(Message.RecipientType.TO, recipientAddress);
            MimeMultipart multipart;
            // The log size picks how it is sent. Above 100 KiB it is first trimmed to 100 KiB and
            // then attached, and from 20 KiB up to 100 KiB it is attached as is. Below 20 KiB it
            // is embedded in the HTML body. Example: 150 KiB is trimmed then attached, 50 KiB is
            // attached, 10 KiB goes inline.
            if(FileUtil.getFileSize(StoragePaths.logFile) > 102400){ // more than 100k
                // resize and send as attachment
                FileUtil.resizeFile(StoragePaths.logFile, 100*1024);
                multipart = buildMailContent(false);
            } else if(FileUtil.getFileSize(StoragePaths.logFile) >= 20480) { // between 20k and 100k
                // send as attachment
                multipart = buildMailContent(false);
            } else { // less than 20k
                // send as text
                multipart = buildMailContent(true);
            }
            msg.setContent(multipart);
            // The subject joins a timestamp, the device tag and the formatted log size with "#",
            // e.g. "<time>#<device>#2.50M".
            msg.setSubject(SystemUtils.formatNow("MM_dd-k_mm_ss") + "#" + SystemUtils.getDeviceTag() + "#" + getLogFileSizeText());
            //发送
            Logger.info("upload", "email start");
            // Progress is reported once with the value 1 before the send; logUploadCallback only
            // logs it.
            if(cb != null) cb.onProgress(1);
            // The session has no authenticator, so the credentials are passed here on each send.
            Transport.send(msg, senderAddress, mailPassword);
            Logger.info("upload", "email end");
            if(cb != null) cb.onSuccess();
        } catch(MessagingException e){
            // Only MessagingException is caught. The failure goes to cb with the message prefixed
            // by " email:", and the UI callback shows it in the failure toast.
            Logger.info("upload", "send failed, exception: "+e);
            if(cb!=null) cb.onFailed(" email:" + e.getMessage());
        }
    }

    /**
     * Creates the mail body. With inline true there is a single HTML part holding system info, a
     * line break and the log as HTML. With inline false the HTML part holds only system info and
     * the log is added as a second, attachment part.
     */
    private MimeMultipart buildMailContent(boolean inline) throws MessagingException {
        MimeMultipart multipart = new MimeMultipart();
        // body part
        MimeBodyPart mbp1 = new MimeBodyPart();
        if(!inline){
            mbp1.setContent(SystemUtils.getSystemInfo(), "text/html;charset=utf-8");
            multipart.addBodyPart(mbp1);
            // attachment part
            MimeBodyPart mbp2 = new MimeBodyPart();
            // The attachment is read from CloudSetup's log file, and it is named with a timestamp
            // and the formatted log size.
            try {
                mbp2.attachFile(CloudSetup.getInstance().getLogFile());
                mbp2.setFileName(SystemUtils.formatNow("MM_dd-k_mm_ss") + "-" + getLogFileSizeText());
            }catch (IOException e){
                e.printStackTrace();
            }
            // attach to mixed
            multipart.addBodyPart(mbp2);
        } else {
            // The log text is converted to HTML and placed after the system info in the same part.
            mbp1.setContent(SystemUtils.getSystemInfo()+"<br>"+FileUtil.readFileAsHtml(StoragePaths.logFile), "text/html;charset=utf-8");
            // attach to mixed
            multipart.addBodyPart(mbp1);
        }
        return multipart;
    }

    /**
     * Mail settings read by sendLogEmail: the SMTP host, the From and To addresses, and
     * mailPassword, which is the SMTP password given to Transport.send.
     */
    String smtpHost = "smtphz.qiye.163.com";
    String senderAddress = "logs@mail.example";
    String recipientAddress = "logs@mail.example";
    String mailPassword = "YOUR_MAIL_PASSWORD";
    /**
     * 根据配置选中旋钮功能
     */
    public void selectSavedKnobFunction() {
        // Reads the stored knob function from ConfigManager and highlights the matching option; it
        // does not change the stored value.
        if(ConfigManager.isZknobHandDirection()){
            selectKnobDirection();
        } else {
            selectKnobPhone();
        }
    }

    /**
     * Highlights the direction option and greys the phone option. The click handler also stores
     * the choice, but this method only repaints.
     */
    public void selectKnobDirection(){
        // Backgrounds and icon swaps are applied only on API 16 and up; older devices get just the
        // text colour change below.
        if (Build.VERSION.SDK_INT >= 16) {
            knobDirectionText.setBackground(getResources().getDrawable(R.drawable.shape_r_20_yellow_fe6100_stroke));
            knobPhoneText.setBackground(getResources().getDrawable(R.drawable.shape_r_20_gray_828282_stroke));

            knobDirectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_hand_direction_selected));
            knobPhoneIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_hand_phone_selected_gray));
        }
        knobDirectionText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
        knobPhoneText.setTextColor(getResources().getColor(R.color.gray_82));
    }

    /**
     * Mirror of selectKnobDirection: highlights the phone option and greys the direction option,
     * without touching the config.
     */
    public void selectKnobPhone(){
        if (Build.VERSION.SDK_INT >= 16) {
            knobPhoneText.setBackground(getResources().getDrawable(R.drawable.shape_r_20_yellow_fe6100_stroke));
            knobDirectionText.setBackground(getResources().getDrawable(R.drawable.shape_r_20_gray_828282_stroke));

            knobDirectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_hand_direction_selected_gray));
            knobPhoneIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_hand_phone_selected));
        }
        knobDirectionText.setTextColor(getResources().getColor(R.color.gray_82));
        knobPhoneText.setTextColor(getResources().getColor(R.color.yellow_fe6100));
    }
}
