/*
 * Runs the main page of a phone-projection box. It shows one of four mode pages, chosen from the
 * phone type stored in ConfigManager, and keeps an AudioSink connection running with this activity
 * as its state listener. Each link callback sets connState (0 to 4) and calls refreshMode, which
 * updates the pages, the video and touch flags, the call overlays and the tips. Hardware keys are
 * mapped through AudioState.keyCodeMap and sent to the sink. The video player hides the root view
 * once it is ready. onCreate binds the overlays only after initViews has created the player,
 * onDestroy removes the listener and the receiver, and finish stops the connection.
 */
package com.cyvivik.zbox.main.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.box.core.audio.AudioSink;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.navi.ui.MicChecker;
import app.navi.ui.RouteOverlayManager;
import app.gesture.AudioController;
import app.gesture.GestureManager;
import app.gesture.KeyEventListener;
import app.phonecall.overlay.PhoneCallOverlay;
import app.elnetra.PromptWindow;
import app.notice.ContextUtils;
import app.notice.NoticeDialogHelper;
import app.notice.PopupNoticeManager;
import app.protocol.MessageParser;
import app.util.SystemUtils;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox.main.view.fragment.AirPlayFragment;
import com.cyvivik.zbox.main.view.fragment.AutoFragment;
import com.cyvivik.zbox.main.view.fragment.CarLifeFragment;
import com.cyvivik.zbox.main.view.fragment.CarPlayFragment;
import com.cyvivik.zbox.setting.SettingActivity;
import com.cyvivik.zbox.uptservice.UPTDataService;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;
import com.cyvivik.zbox.view.AboutActivity;
import com.cyvivik.zbox.view.HelpActivity;
import com.cyvivik.zbox.wget.BtAirPlayAnimationView;
import com.cyvivik.zbox.wget.BtCarPlayAnimationView;
import com.cyvivik.zbox.wget.ChangeModeView;
import com.cyvivik.zbox.wget.VPlayer;
import com.cyvivik.zbox2.R;

import java.util.List;

public class MainActivity extends BaseActivity implements ZboxConnection.StateListener {
    private FragmentManager fragmentManager;
    /**
     * Each of the four page fragments is created once in initViews and then reused. A mode switch
     * hides one page and adds or shows another, so none of them is created again.
     */
    private CarPlayFragment carPlayFragment;
    private CarLifeFragment carLifeFragment;
    private AutoFragment autoFragment;
    private AirPlayFragment airPlayFragment;
    /**
     * Set only in showFragment, from the mode being left. It names the page that the next
     * transaction hides.
     */
    private Fragment currentFragment;
    private ChangeModeView changeModeView;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it (the delayed finish,
     * dialogs, name updates) runs on the UI thread.
     */
    Handler uiHandler;
    RouteOverlayManager routeOverlayManager;
    private VPlayer videoPlayer;
    private View rootView;
    /**
     * touchForwarding and videoMode are always written together in refreshMode. Both are true only
     * while connState is 4, and onHardKey reads them to decide whether keys reach the gesture and
     * call overlays.
     */
    private boolean touchForwarding = false;
    private boolean videoMode = false;
    /**
     * Cleared the first time the gesture heartbeat dialog shows, which limits that dialog to one
     * showing per activity instance.
     */
    private boolean firstRun = true;
    private BtCarPlayAnimationView btCarPlayView;
    private BtAirPlayAnimationView btAirPlayView;
    /**
     * Loaded from ConfigManager in onCreate and saved back after the dialog shows. Once it reaches
     * 1, the check `< 1` in onHardKey keeps the dialog from appearing in any later instance.
     */
    private int gestureDialogCount;
    private ImageView noticeIcon;
    /**
     * The AudioSink singleton, taken with the application context. It receives this activity as
     * its state listener, key events, the selected phone, and restart and stop calls.
     */
    private AudioSink connectionManager;
    /**
     * Passes volume calls from the gesture and call overlays to AudioTaskDealer, and passes the
     * saved and maximum volume to ConfigManager. onCreate hands this one instance to both
     * PhoneCallOverlay and GestureManager.
     */
    AudioController volumeController = new AudioController() {
        @Override
        public float getVolume() {
            return AudioTaskDealer.getInstance().getVolume();
        }

        @Override
        public void setVolume(float volume) {
            AudioTaskDealer.getInstance().setVolume(volume);
        }

        @Override
        public void mute() {
            AudioTaskDealer.getInstance().mute();
        }

        @Override
        public void setSavedVolume(float volume) {
            // Stores the value in the ConfigManager cache only. It does not change the live output
            // volume.
            ConfigManager.setCacheVolume(volume);
        }

        @Override
        public void unmute() {
            AudioTaskDealer.getInstance().unmute();
        }

        @Override
        public float getMaxVolume() {
            // The maximum comes from ConfigManager.getVolume, not from AudioTaskDealer.
            return ConfigManager.getVolume();
        }
    };

    /**
     * Given to GestureManager. Gesture keys go to the sink with their state string, and changes to
     * the gesture switch are saved in ConfigManager.
     */
    KeyEventListener gestureKeyListener = new KeyEventListener() {

        @Override
        public void onGestureKey(String state, int key) {
            AudioSink.getInstance(MainActivity.this).sendKey(state, key);
        }

        @Override
        public void onGestureEnabledChange(boolean state) {
            ConfigManager.setCanUseGestureAndKnob(state);
        }
    };

    /**
     * Once the player reports ready, the root view is hidden so the video surface shows. The
     * change goes through runOnUiThread, so it runs on the UI thread whichever thread calls
     * onReady.
     */
    VPlayer.OnReadyListener playerListener = new VPlayer.OnReadyListener() {
        public void onReady() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (rootView != null) {
                        rootView.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * True until the first window focus. onWindowFocusChanged then syncs the mode selector once
     * and clears it.
     */
    private boolean focusPending = true;

    /**
     * Built on first use in checkVideoDecoder and kept, so a later decoder warning reuses the same
     * dialog.
     */
    Dialog decoderDialog = null;

    /**
     * One listener serves the back, about, help and settings buttons and the notice icon. Settings
     * is started for a result so that onActivityResult can restart the link when it returns
     * RESULT_OK.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_back:
                    moveToBackground();
                    break;
                case R.id.ll_about_box:
                    AboutActivity.start(MainActivity.this);
                    break;
                case R.id.ll_help_box:
                    HelpActivity.start(MainActivity.this);
                    break;
                case R.id.ll_setting_box:
                    SettingActivity.startForResult(MainActivity.this, MainActivity.REQ_CODE_TO_SETTING);
                    break;

                case R.id.iv_showNoticeMsg:
                    toggleNotice();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only a failed check does anything: it shows a centred toast and broadcasts a mic-usage
     * request. A passing check is only logged.
     */
    MicChecker.Callback micCallback = new MicChecker.Callback() {
        @Override
        public void onResult(boolean isMicOk) {
            Logger.info("MainActivity", " onCheckMic result, isMicOk:" + isMicOk);
            if (!isMicOk) {
                SystemUtils.showToastCenter(AppState.getInstance().getToast(),
                        MainActivity.this.getResources().getString(R.string.mic_empty_msg));
                ContextUtils.sendPhoneTypeBroadcast(MainActivity.this, "com.cyvivik.zbox", "REQ_MIC_USAGE", "");
            }
        }
    };

    /**
     * The numeric arguments are passed to MicChecker as they are. The result arrives later in
     * micCallback.
     */
    private void startMicCheck() {
        MicChecker.getInstance().start(this, 44100, 2, 2, 1000L, micCallback);
    }

    private void checkVideoDecoder() {
        // Called only when soft decoding is forced (see onStart). Without the native library, a notice
        // appears after 1 s. The dialog is built once and is not shown twice.
        if (!AppState.getInstance().isNativeLibAvailable()) {
            // The check runs at once, but the dialog is posted on uiHandler 1000 ms later.
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    String msg = MainActivity.this.getResources().getString(R.string.video_decoder_exception);
                    if (decoderDialog == null) {
                        decoderDialog = NoticeDialogHelper.createNoticeDialog(MainActivity.this, msg);
                    }
                    if (!decoderDialog.isShowing()) {
                        decoderDialog.show();
                    }
                }
            }, 1 * 1000);
        }
    }

    // 0: usb detached, 1: attached, 2: usb inited, 3: phone linked/running, 4: showing video
    int connState = 0;

    /**
     * The three tip strings stay empty until loadNoticeStrings runs, which happens on every
     * updateTipsForState call while notices are on. The strings therefore follow the resources
     * current at that time.
     */
    private String stepOneTip = "";
    private String stepTip = "";
    private String backTip = "";

    private void loadNoticeStrings() {
        SystemUtils.getLanguage2();
        stepOneTip = getResources().getString(R.string.notice_pop_stepOne);
        stepTip = getResources().getString(R.string.notice_pop_stepStr);
        backTip = getResources().getString(R.string.notice_pop_backToCar);
    }

    /**
     * Tag of the popup anchored to the back button. The same tag is used to show it in
     * updateTipsForState and to dismiss it on a mode change or when notices are turned off.
     */
    private static final String KEY_PAGE_CLOSE = "back";

    /**
     * Matched in onActivityResult to restart the link after settings returns RESULT_OK.
     */
    static final int REQ_CODE_TO_SETTING = 101;

    private void showVersion() {
        TextView versionText = findViewById(R.id.tv_apk_ver);
        versionText.setText("Ver: " + SystemUtils.getVersionName(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        uiHandler = new Handler();
        // When permissions are missing, the permission page opens and this activity finishes
        // before any setup. Because finish() is called in onCreate, the system goes straight to
        // onDestroy without onStart or onStop. That is why finish and onDestroy check
        // connectionManager for null and the receiver unregister tolerates
        // IllegalArgumentException.
        if (PermissionReqActivity.needsPermissionRequest(this)) {
            PermissionReqActivity.launch(this);
            finish();
            return;
        }
        routeOverlayManager = RouteOverlayManager.getInstance();
        routeOverlayManager.init(this);
        connectionManager = AudioSink.getInstance(getApplicationContext());
        // The listener is set before start(), so state callbacks raised while the link starts
        // already reach this page.
        connectionManager.setStateListener(this);
        gestureDialogCount = ConfigManager.getGestureHeartbeatDialogNum();
        // The connection is started only when UPTDataService is not running. Otherwise the running
        // service is reused.
        if (!UPTDataService.running) {
            Logger.info("MainActivity", "MainPage to start service...");
            connectionManager.start();
        }
        // initViews must run before the overlay bindings below, because it assigns videoPlayer.
        // Passing the player before that would pass null to PromptWindow, PhoneCallOverlay and
        // GestureManager.
        initViews();
        registerEventReceiver();
        // Paired with the "STOPED" broadcast sent in onDestroy.
        ContextUtils.sendCommandBroadcast(MainActivity.this, "com.cyvivik.zbox", "STARTED");
        PromptWindow.getInstance().attachMainWindow(this, videoPlayer, ConfigManager.isVerticalScreen());
        PhoneCallOverlay.getInstance().bindViews(this, videoPlayer, ConfigManager.isVerticalScreen());
        PhoneCallOverlay.getInstance().setAudioController(volumeController);
        GestureManager.getInstance().bindViews(this, videoPlayer, ConfigManager.isVerticalScreen());
        GestureManager.getInstance().setAudioController(volumeController);
        GestureManager.getInstance().setKeyEventListener(gestureKeyListener);
        startMicCheck();
        // Publishes the same sink instance through AppState.
        AppState.getInstance().setAudioSink(connectionManager);
    }

    // phone types: 1 CarPlay, 2 CarLife, 3 Android Auto, 4 AirPlay
    private void initViews() {
        fragmentManager = getSupportFragmentManager();
        carPlayFragment = CarPlayFragment.newInstance();
        carLifeFragment = CarLifeFragment.newInstance();
        autoFragment = AutoFragment.newInstance();
        airPlayFragment = AirPlayFragment.newInstance();
        findViewById(R.id.ll_back).setOnClickListener(clickListener);
        findViewById(R.id.ll_setting_box).setOnClickListener(clickListener);
        findViewById(R.id.ll_help_box).setOnClickListener(clickListener);
        findViewById(R.id.ll_about_box).setOnClickListener(clickListener);
        noticeIcon = findViewById(R.id.iv_showNoticeMsg);
        noticeIcon.setOnClickListener(clickListener);
        btCarPlayView = findViewById(R.id.bt_animation_view);
        btAirPlayView = findViewById(R.id.bt_ap_animation_view);
        rootView = findViewById(R.id.fl_root_view);
        changeModeView = findViewById(R.id.cmv_main);
        // The first page follows the stored phone type. Types 1, 3 and 4 also activate the audio
        // sink, and type 2 does not. Any other stored value adds no page.
        if (ConfigManager.getInitPhoneT() == 1) {
            AudioSink.getInstance(getApplicationContext()).activate();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fl_main, carPlayFragment);
            transaction.commit();
        } else if (ConfigManager.getInitPhoneT() == 2) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fl_main, carLifeFragment);
            transaction.commit();
        } else if (ConfigManager.getInitPhoneT() == 3) {
            AudioSink.getInstance(getApplicationContext()).activate();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fl_main, autoFragment);
            transaction.commit();
        } else if (ConfigManager.getInitPhoneT() == 4) {
            AudioSink.getInstance(getApplicationContext()).activate();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fl_main, airPlayFragment);
            transaction.commit();
        }
        // A mode switch first turns notice mode off if it is on. It then stores the new type, sets
        // which Bluetooth info view is visible, swaps the page and restarts the link. An unknown
        // toId returns from the default case before anything is stored, swapped or restarted.
        changeModeView.setOnClickListener(new ChangeModeView.ModeChangeListener() {
            @Override
            public void onModeChange(int fromId, int toId) {

                if (PopupNoticeManager.getInstance().isEnabled()) {
                    noticeIcon.setSelected(false);
                    PopupNoticeManager.getInstance().setEnabled(false);
                    PopupNoticeManager.getInstance().dismissPopup(KEY_PAGE_CLOSE);
                }

                // Only a placeholder. Every case that reaches showFragment assigns its own page.
                Fragment fragment = carPlayFragment;

                switch (toId) {
                    case 1:
                        ConfigManager.setInitPhoneT(1);
                        btCarPlayView.setVisibility(View.VISIBLE);
                        btAirPlayView.setVisibility(View.GONE);
                        btCarPlayView.showAnimation();
                        // showAnimation is called on both views whatever their visibility, so both
                        // restart together.
                        btAirPlayView.showAnimation();
                        fragment = carPlayFragment;
                        break;
                    case 4:
                        ConfigManager.setInitPhoneT(4);
                        btCarPlayView.setVisibility(View.GONE);
                        btAirPlayView.setVisibility(View.VISIBLE);
                        btCarPlayView.showAnimation();
                        btAirPlayView.showAnimation();
                        fragment = airPlayFragment;
                        break;
                    case 2:
                        ConfigManager.setInitPhoneT(2);
                        btCarPlayView.setVisibility(View.GONE);
                        btCarPlayView.showAnimation();
                        btAirPlayView.setVisibility(View.GONE);
                        btAirPlayView.showAnimation();
                        fragment = carLifeFragment;
                        break;
                    case 3:
                        ConfigManager.setInitPhoneT(3);
                        btCarPlayView.setVisibility(View.GONE);
                        btCarPlayView.showAnimation();
                        btAirPlayView.setVisibility(View.GONE);
                        btAirPlayView.showAnimation();
                        fragment = autoFragment;
                        break;
                    default:
                        return;
                }
                // The page is swapped before the link restarts, so the state callbacks that follow
                // the restart reach the new page.
                showFragment(fromId, fragment);
                connectionManager.restart();
            }
        });
        showVersion();
        // Assigned last in initViews. onCreate reads it only after initViews returns.
        videoPlayer = findViewById(R.id.v_player);
        // The player receives the sink, the UI handler and playerListener, which hides the root
        // view once video is ready.
        videoPlayer.setCallbacks(connectionManager, uiHandler, playerListener);
    }

    /**
     * Hides the page of fromId and adds the target the first time, or shows it later. For example,
     * a first switch from 1 to 4 adds airPlayFragment and hides carPlayFragment, and switching
     * back from 4 to 1 shows the already-added carPlayFragment and hides airPlayFragment. A fromId
     * outside 1 to 4 leaves currentFragment at its previous value.
     */
    private void showFragment(int fromId, Fragment fragment) {
        if (fromId == 1) {
            currentFragment = carPlayFragment;
        } else if (fromId == 2) {
            currentFragment = carLifeFragment;
        } else if (fromId == 3) {
            currentFragment = autoFragment;
        } else if (fromId == 4) {
            currentFragment = airPlayFragment;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The animations must be set before hide, add or show in the same transaction for them to
        // apply to those operations.
        transaction.setCustomAnimations(R.anim.anim_fragment_right_in, R.anim.anim_fragment_left_out);
        transaction.hide(currentFragment);
        if (!fragment.isAdded()) {
            transaction.add(R.id.fl_main, fragment);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
    }

    /**
     * Time of the last single back press that was consumed, used by onKeyDown to detect a second
     * press within 600 ms.
     */
    long lastBackPressTime;

    /**
     * Listens for the handbrake report and for test commands. The receiver is unregistered in
     * onDestroy.
     */
    private void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.microntek.report.event");
        filter.addAction("com.cyvivik.test");
        MainActivity.this.registerReceiver(eventReceiver, filter);
    }

    Dialog uptMismatchDialog;
    private Dialog phoneSelectDialog;

    private String selectedPhone;
    /**
     * Saves the chosen label, passes it to the sink if one exists, and closes the list dialog.
     */
    private NoticeDialogHelper.ItemSelectListener phoneSelectListener = new NoticeDialogHelper.ItemSelectListener() {

        @Override
        public void onItemSelected(String label) {
            selectedPhone = label;
            if (connectionManager != null) {
                connectionManager.setSelectedPhone(selectedPhone);
            }
            if (phoneSelectDialog != null) {
                phoneSelectDialog.dismiss();
            }
        }
    };

    /**
     * Passes connState to the page matching the stored phone type, then updates the tips and
     * handles the special states. For example, connState 4 with type 4 and the notice not yet seen
     * turns video and touch forwarding on, shows the prompt window, opens the AirPlay notice
     * dialog and unselects the notice icon.
     */
    private void refreshMode() {
        if (ConfigManager.getInitPhoneT() == 1) {
            carPlayFragment.setDeviceState(connState);
        } else if (ConfigManager.getInitPhoneT() == 2) {
            carLifeFragment.setDeviceState(connState);
        } else if (ConfigManager.getInitPhoneT() == 3) {
            autoFragment.setDeviceState(connState);
        } else if (ConfigManager.getInitPhoneT() == 4) {
            airPlayFragment.setDeviceState(connState);
        }
        if (PopupNoticeManager.getInstance().isEnabled()) {
            updateTipsForState(connState);
        }
        // On detach, each page for which isAdded() holds is told as well, not only the current one.
        if (connState == 0) {
            if (carPlayFragment.isAdded()) {
                carPlayFragment.setDeviceState(connState);
            }
            if (carLifeFragment.isAdded()) {
                carLifeFragment.setDeviceState(connState);
            }
            if (autoFragment.isAdded()) {
                autoFragment.setDeviceState(connState);
            }
            if (airPlayFragment.isAdded()) {
                airPlayFragment.setDeviceState(connState);
            }
        }
        // State 2 resets any call display: the call overlay is hidden and the gesture manager is
        // told the call ended and is no longer active.
        if (connState == 2) {
            PhoneCallOverlay.getInstance().hideOverlay(true);
            GestureManager.getInstance().onPhoneHungUp(true);
            GestureManager.getInstance().setCallActive(false);
        }

        // Only state 4 turns the video and touch flags on. Every other state turns them off and
        // dismisses the AirPlay notice.
        if (connState == 4) {
            videoMode = true;
            touchForwarding = true;
            PromptWindow.getInstance().setPromptVisible(true);

            if (ConfigManager.getInitPhoneT() == 4 && !ConfigManager.isNotice()) {
                NoticeDialogHelper.showAirplayNotice(this);
            }
            noticeIcon.setSelected(false);
            NoticeDialogHelper.dismissAirplayIntroduction();
        } else {
            touchForwarding = false;
            videoMode = false;
            PromptWindow.getInstance().setPromptVisible(false);
            NoticeDialogHelper.dismissAirplayNotice();
        }
    }

    /**
     * Sends the task back, then schedules a check 700 ms later. Removing the pending runnable
     * first keeps only one check queued. onPause also removes it, so the page is finished only if
     * it is still the top activity without having paused.
     */
    private void moveToBackground() {
        boolean rs = moveTaskToBack(true);
        Logger.info("MainActivity", " onClick back , move task back rs:" + rs);
        uiHandler.removeCallbacks(backgroundRunnable);
        uiHandler.postDelayed(backgroundRunnable, 700);
    }

    /**
     * Finishes this page, and through the finish override stops the connection, only when
     * AppApplication still reports a MainActivity on top.
     */
    Runnable backgroundRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppApplication.getTopActivity() instanceof MainActivity) {
                Logger.info("MainActivity", " isOnpauseCheckR, to finish MainPage ");
                MainActivity.this.finish();
            }
        }
    };

    /**
     * CheckHctEventState
     */
    private void checkHctPx3EventState() {
        Logger.info("MainActivity", " checkHctPx3EventState, ");
        // Asks for the handbrake state with type "handbrake". A report with action
        // "com.microntek.report.event" and the same type is handled in eventReceiver.
        Intent intent = new Intent("com.microntek.request.event");
        intent.putExtra("type", "handbrake");
        this.sendBroadcast(intent);
    }

    /**
     * Handles the two actions registered in registerEventReceiver. A handbrake report shows or
     * hides the driving-settings dialog. A test command changes the volume.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("MainActivity", " onReceive, action:" + action);
            if (action.equals("com.microntek.report.event")) {
                String type = intent.getStringExtra("type");
                if (type.equals("handbrake")) {
                    // The system setting DrivingVideoEN, read with default 0, decides the outcome:
                    // 0 posts the dialog, and any other value posts a dismissal of it if it is
                    // showing.
                    int driverValue = Settings.System.getInt(MainActivity.this.getContentResolver(), "DrivingVideoEN", 0);
                    Logger.info("MainActivity", " onReceive, videoEnable:" + driverValue);
                    if (driverValue == 0) {
                        Logger.info("MainActivity", " onReceive, post run to pop to hct-setting dialog");
                        uiHandler.post(showHctDialogRunnable);
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info("MainActivity", " run, dismiss HctOpenSettingDialog. ");
                                if (hctSettingDialog != null && hctSettingDialog.isShowing()) {
                                    hctSettingDialog.dismiss();
                                }
                            }
                        });

                    }
                }
            } else if ("com.cyvivik.test".equalsIgnoreCase(action)) {
                // Only "addv" and "minusv" act, compared case-insensitively. They pass 1.0f and
                // -1.0f to AudioTaskDealer.setVolume. Other commands, or no command extra, do
                // nothing.
                if (intent.hasExtra("command")) {
                    String command = intent.getStringExtra("command");
                    if ("addv".equalsIgnoreCase(command)) {
                        AudioTaskDealer.getInstance().setVolume(1.0f);
                    } else if ("minusv"
                            .equalsIgnoreCase(command)) {
                        AudioTaskDealer.getInstance().setVolume(-1.0f);
                    } else {
                        return;
                    }
                }
            }
        }
    };
    /**
     * Built on first need in showHctDialogRunnable and reused after that.
     */
    Dialog hctSettingDialog;
    NoticeDialogHelper.ClickListener dialogAction = new NoticeDialogHelper.ClickListener() {

        @Override
        public void onClick() {
            // Settings is opened before the dialog closes, so a failure to open it is logged and
            // the dialog still closes.
            openDrivingSettings();
            hctSettingDialog.dismiss();
        }
    };

    Runnable showHctDialogRunnable = new Runnable() {

        @Override
        public void run() {
            // The dialog is shown only when a MainActivity is the top activity, and on first
            // creation it uses that activity as its context.
            Activity context = AppApplication.getTopActivity();
            if (context != null && context instanceof MainActivity) {
                if (hctSettingDialog == null) {
                    String msg = MainActivity.this.getResources().getString(R.string.noticeMsg_dialog);
                    String btnLabel = MainActivity.this.getResources().getString(R.string.btnLabel_dialog);
                    Logger.info("MainActivity", " run, popDialog, msg:" + msg + ",btnLabel:" + btnLabel);
                    hctSettingDialog = NoticeDialogHelper.createClickDialog(context, msg, btnLabel, dialogAction);
                    hctSettingDialog.setCancelable(true);
                    hctSettingDialog.setCanceledOnTouchOutside(true);
                }
                if (!hctSettingDialog.isShowing()) {
                    Logger.info("MainActivity", " run, popDialog to show. ");
                    hctSettingDialog.show();
                }
            }
        }
    };

    // refreshes the test info text every second once posted
    Runnable testInfoRunnable = new Runnable() {

        @Override
        public void run() {
            updateTestInfo();
            // Reposts itself with a 1000 ms delay, so it keeps running until it is removed from
            // uiHandler.
            uiHandler.postDelayed(MainActivity.this.testInfoRunnable, 1000L);
        }
    };

    private void openDrivingSettings() {
        try {
            Intent intent = new Intent();
            // Targets the settings component explicitly by package and class name. Any exception,
            // such as a missing activity, is caught and logged instead of stopping the page.
            intent.setClassName("com.android.settings", "com.android.settings.hct.DrvingCarDashboardFragment");
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("MainActivity", e);
        }
    }

    /**
     * Flips notice mode. Turning it off removes all tips and the back popup. Turning it on shows
     * them and writes the state tip. In both cases, for types 1 and 4 the Bluetooth view is
     * refreshed with an empty name while connState is 0 or 1, or with cached info otherwise, and
     * the boolean follows the new mode. Types 2 and 3 leave the Bluetooth views as they are.
     */
    private void toggleNotice() {
        if (PopupNoticeManager.getInstance().isEnabled()) {
            noticeIcon.setSelected(false);
            setTipsVisible(false);
            PopupNoticeManager.getInstance().setEnabled(false);
            PopupNoticeManager.getInstance().dismissPopup(KEY_PAGE_CLOSE);
            if (ConfigManager.getInitPhoneT() == 1) {
                if (connState == 0 || connState == 1) {
                    btAirPlayView.setVisibility(View.GONE);
                    btCarPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.updateName("", false);
                } else {
                    btAirPlayView.setVisibility(View.GONE);
                    btCarPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.updateName(AppState.getInstance().getCacheKey(), false);
                }
            } else if (ConfigManager.getInitPhoneT() == 4) {
                if (connState == 0 || connState == 1) {
                    btAirPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.setVisibility(View.GONE);
                    btAirPlayView.updateInfo("", "", false);
                } else {
                    btAirPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.setVisibility(View.GONE);
                    btAirPlayView.updateInfo(AppState.getInstance().getAppVersion(), AppState.getInstance().getDeviceName(), false);
                }
            }
        } else {
            noticeIcon.setSelected(true);
            setTipsVisible(true);
            PopupNoticeManager.getInstance().setEnabled(true);
            // -1 is sent first to show the back popup and set the step-one tip. The real state
            // then overwrites that tip only if it is 0 or 2. States 1, 3 and 4 return early, so
            // the step-one tip from -1 stays.
            updateTipsForState(-1);
            updateTipsForState(connState);
            if (ConfigManager.getInitPhoneT() == 1) {
                if (connState == 0 || connState == 1) {
                    btAirPlayView.setVisibility(View.GONE);
                    btCarPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.updateName("", true);
                } else {
                    btAirPlayView.setVisibility(View.GONE);
                    btCarPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.updateName(AppState.getInstance().getCacheKey(), true);
                }
            } else if (ConfigManager.getInitPhoneT() == 4) {
                if (connState == 0 || connState == 1) {
                    btAirPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.setVisibility(View.GONE);
                    btAirPlayView.updateInfo("", "", true);
                } else {
                    btAirPlayView.setVisibility(View.VISIBLE);
                    btCarPlayView.setVisibility(View.GONE);
                    btAirPlayView.updateInfo(AppState.getInstance().getAppVersion(), AppState.getInstance().getDeviceName(), true);
                }
            }
        }
    }

    /**
     * Paired with registerEventReceiver and called from onDestroy.
     */
    private void unregisterEventReceiver() {
        try {
            this.unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException e) {
            // not registered when onCreate stopped early for the permission request
            Logger.error("MainActivity", e);
        }
    }

    /**
     * 显示蓝牙信息
     */
    private void updateBtName() {
        // Posted to uiHandler, so the view updates run on the main thread. The type is read when
        // the runnable runs, not when it is posted. Types other than 1 and 4 hide both Bluetooth
        // views.
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                Logger.info("MainActivity", " set BtName:" + AppState.getInstance().getCacheKey());
                if (ConfigManager.getInitPhoneT() == 1) {
                    btAirPlayView.setVisibility(View.GONE);
                    btCarPlayView.setVisibility(View.VISIBLE);
                    if (PopupNoticeManager.getInstance().isEnabled()) {
                        btCarPlayView.updateName(AppState.getInstance().getCacheKey(), true);
                    } else {
                        btCarPlayView.updateName(AppState.getInstance().getCacheKey(), false);
                    }
                } else if (ConfigManager.getInitPhoneT() == 4) {
                    btCarPlayView.setVisibility(View.GONE);
                    btAirPlayView.setVisibility(View.VISIBLE);
                    if (PopupNoticeManager.getInstance().isEnabled()) {
                        btAirPlayView.updateInfo(AppState.getInstance().getAppVersion(), AppState.getInstance().getDeviceName(), true);
                    } else {
                        btAirPlayView.updateInfo(AppState.getInstance().getAppVersion(), AppState.getInstance().getDeviceName(), false);
                    }
                } else {
                    btCarPlayView.setVisibility(View.GONE);
                    btAirPlayView.setVisibility(View.GONE);
                }
            }
        });
    }


    private int convertKeyCode(int rawKey) {
        // Looks the raw code up in AppState.keyCodeMap. A code without an entry passes through
        // unchanged, so an unmapped key is sent to the sink as it arrived.
        return (AppState.keyCodeMap.containsKey(rawKey)) ? AppState.keyCodeMap.get(rawKey) : rawKey;
    }

    /**
     * Types 1 and 4 show the step-one tip or clear the text depending on showTip. Types 2 and 3
     * always show stepTip and ignore showTip.
     */
    private void updateStateTip(boolean showTip) {
        if (ConfigManager.getInitPhoneT() == 1) {
            if (showTip) {
                carPlayFragment.setStateText(stepOneTip);
            } else {
                carPlayFragment.setStateText("");
            }
        } else if (ConfigManager.getInitPhoneT() == 2) {
            carLifeFragment.setStateText(stepTip);
        } else if (ConfigManager.getInitPhoneT() == 3) {
            autoFragment.setStateText(stepTip);
        } else if (ConfigManager.getInitPhoneT() == 4) {
            if (showTip) {
                airPlayFragment.setStateText(stepOneTip);
            } else {
                airPlayFragment.setStateText("");
            }
        }
    }

    private void updateTestInfo() {
        // Each "#" in the result becomes a newline. For example, "TEST INFO #a#b" is shown on
        // three lines.
        StringBuffer sb = new StringBuffer();
        sb.append("TEST INFO #").append(AppState.stats.summarize());
        String str = sb.toString();
        str = str.replace("#", "\n");
        testInfoView.setText(str);
    }

    TextView testInfoView;

    /**
     * Does nothing while notices are off. State 0 shows the tip. -1 also shows the back popup.
     * State 2 clears the tip for types 1 and 4. Any other state returns before updateStateTip,
     * leaving the current tip text as it is.
     */
    private void updateTipsForState(int state) {
        if (!PopupNoticeManager.getInstance().isEnabled()) {
            return;
        }
        loadNoticeStrings();
        boolean showTip = false;
        switch (state) {
            case 0:
                showTip = true;
                break;
            case -1:
                PopupNoticeManager.getInstance().showPopup(KEY_PAGE_CLOSE, this.findViewById(R.id.ll_back), backTip);
                showTip = true;
                break;
            case 2:
                showTip = false;
                break;
            default:
                return;
        }
        updateStateTip(showTip);
    }

    /**
     * One popup per mode button, each with its own tag. Hiding dismisses them by the same four
     * tags.
     */
    private void setTipsVisible(boolean visible) {
        if (visible) {
            PopupNoticeManager.getInstance().showPopupAt("cpTag", this.findViewById(R.id.ll_change_mode_cp)
                    , getResources().getString(R.string.cp_tips_pop), true);
            PopupNoticeManager.getInstance().showPopupAt("apTag", this.findViewById(R.id.ll_change_mode_ap)
                    , getResources().getString(R.string.ap_tips_pop), true);
            PopupNoticeManager.getInstance().showPopupAt("clTag", this.findViewById(R.id.ll_change_mode_cl)
                    , getResources().getString(R.string.cl_tips_pop), true);
            PopupNoticeManager.getInstance().showPopupAt("autoTag", this.findViewById(R.id.ll_change_mode_at)
                    , getResources().getString(R.string.at_tips_pop), true);
        } else {
            PopupNoticeManager.getInstance().dismissPopup("cpTag");
            PopupNoticeManager.getInstance().dismissPopup("apTag");
            PopupNoticeManager.getInstance().dismissPopup("clTag");
            PopupNoticeManager.getInstance().dismissPopup("autoTag");
        }
    }

    public static void openMain(Context context) {
        Logger.info("MainActivity", " skipTo");
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        if (context instanceof Context) {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as a service, start this
            // page.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("MainActivity", "onActivityResult....requestCode:" + requestCode + ",resultCode:" + resultCode
                + ",delegate:" + connectionManager.getController());
        // The link restarts only when settings returned RESULT_OK and the sink already has a
        // controller.
        if (requestCode == REQ_CODE_TO_SETTING) {
            if (resultCode == RESULT_OK) {
                if (connectionManager.getController() != null) {
                    Logger.info("MainActivity", "toRestartZbox");
                    connectionManager.restart();
                }
            }
        }
    }

    /**
     * 连接设备不匹配
     */
    @Override
    public void showNotice(String execResult) {
        Logger.info("zj", " mainPage, notice UI AoaApp misMatch");
        // The dialog is built once, using the activity on top at that time, and later calls only
        // show it again. onText and onFindDevices dismiss it.
        if (uptMismatchDialog == null) {
            uptMismatchDialog = NoticeDialogHelper.createConfirmDialog(AppApplication.getTopActivity(),
                    getResources().getString(R.string.notice_title), getResources().getString(R.string.reinsert_android_phone));
        }
        if (uptMismatchDialog != null && !uptMismatchDialog.isShowing()) {
            uptMismatchDialog.show();
        }
    }

    @Override
    public void onVoiceModeChanged(boolean on) {
        // Maps the voice-mode flag directly to unmuting or muting gesture audio.
        if (on) {
            GestureManager.getInstance().unmuteAudio();
        } else {
            GestureManager.getInstance().muteAudio();
        }
    }

    @Override
    public void onError(String result) {

    }

    @Override
    public void onPhoneCallEnd() {
        // The gesture manager and the call overlay are both told the call ended.
        GestureManager.getInstance().onCallEnded();
        PhoneCallOverlay.getInstance().onCallEnd();
    }

    @Override
    public void onAirplayClientsChanged(boolean pending) {
        // The AirPlay introduction follows this flag. It is also dismissed when video starts
        // (state 4) and in onStop.
        if (pending) {
            NoticeDialogHelper.showAirplayIntroduction(this);
        } else {
            NoticeDialogHelper.dismissAirplayIntroduction();
        }
    }

    /**
     * 返回桌面
     */
    @Override
    public void onIphoneWifiConnecting() {
        Logger.info("MainActivity", " onRecieveToBackgroundNotice, ");
        moveToBackground();
    }

    /**
     * 收到调试消息
     */
    @Override
    public void showToast(String msg) {
        Logger.info("MainActivity", "noticeDebug, msg:" + msg);
        SystemUtils.showToastCenter(AppState.getInstance().getToast(), msg);
    }

    @Override
    public void onNoticeAction(int state) {
        // The state is passed through to the sink without changing connState here.
        connectionManager.setConnectState(state);
    }

    @Override
    public void onIphoneLinked() {

    }

    @Override
    public void onPlayVideo() {
        Logger.info("MainActivity", "toShowVideo...." + AppApplication.getTopActivity());
        // Video state is entered only while a MainActivity is on top. Otherwise connState and the
        // player stay as they were and the call is only logged.
        if (AppApplication.getTopActivity() != null && AppApplication.getTopActivity() instanceof MainActivity) {
            connState = 4;
            refreshMode();
            if (videoPlayer != null) {
                videoPlayer.play();
            }
            // Notice mode is turned off after refreshMode. refreshMode has already unselected the
            // icon for state 4.
            PopupNoticeManager.getInstance().setEnabled(false);
        } else {
            Logger.info("MainActivity", "toShowVideo...MainPage not shown");
        }
    }

    @Override
    public void onUsbAttached() {
        Logger.info("MainActivity", "Atttach...");
        // State 1 makes updateTipsForState return early and turns the video and touch flags off.
        connState = 1;
        refreshMode();
    }

    @Override
    public void onChannelBreak() {
        Logger.info("MainActivity", "usbDetach...");
        // State 0 notifies every added page, then pauses the player and shows the root view again.
        // The Bluetooth info is then refreshed.
        connState = 0;
        refreshMode();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        updateBtName();
    }

    @Override
    public void onUsbInited() {
        Logger.info("MainActivity", "usbInited...");
        connState = 2;
        refreshMode();
    }

    @Override
    public void onPhoneRunning() {
        Logger.info("MainActivity", "phoneRunning....");
        // Both onPhoneRunning and onPhoneLinked map to state 3.
        connState = 3;
        refreshMode();
    }

    @Override
    public void onPhoneLinked() {
        Logger.info("MainActivity", "phoneLinked....");
        connState = 3;
        refreshMode();
    }

    @Override
    public void onVideoReset() {
        Logger.info("MainActivity", "onVideoDataStop....");
        // Pauses the video and shows the root view without changing connState, so the flags from
        // state 4 stay set.
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAndroidLinked() {
        Logger.info("MainActivity", " onPhoneDisconnected ");
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onText(final String aoaDev) {
        // Closes the mismatch dialog and the phone list dialog if they are showing. The device
        // name is only logged.
        if (uptMismatchDialog != null && uptMismatchDialog.isShowing()) {
            uptMismatchDialog.dismiss();
        }
        if (phoneSelectDialog != null && phoneSelectDialog.isShowing()) {
            phoneSelectDialog.dismiss();
        }
        Logger.info("zj", " mainPage, notice aoaDev detached :" + aoaDev);
    }

    @Override
    public void onFindDevices(final List<String> aoaDevs) {
        if (uptMismatchDialog != null && uptMismatchDialog.isShowing()) {
            uptMismatchDialog.dismiss();
        }
        // The select dialog is built anew from each list, with the current activity; one still
        // open from an older list is closed first.
        if (phoneSelectDialog != null && phoneSelectDialog.isShowing()) {
            phoneSelectDialog.dismiss();
        }
        // Created with the current top activity and titled from resources. Choosing an entry goes
        // to phoneSelectListener.
        phoneSelectDialog = NoticeDialogHelper.createListDialog(AppApplication.getTopActivity(),
                getResources().getString(R.string.select_phone_to_select), aoaDevs, phoneSelectListener);
        if (phoneSelectDialog != null && !phoneSelectDialog.isShowing()) {
            phoneSelectDialog.show();
        }
        Logger.info("zj", " onFoundAoalist " + aoaDevs.size());
        for (String name : aoaDevs) {
            Logger.info("zj", " usb-dev: " + name);
        }
    }

    @Override
    public void onChannelMatch(boolean isMatch) {
        Logger.info("MainActivity", " onGetZboxCMatchRs, match:" + isMatch);
        // Shows the mismatch text only when isMatch is false, and hides the view otherwise.
        TextView mismatch = MainActivity.this.findViewById(R.id.tv_notice);
        if (!isMatch) {
            mismatch.setVisibility(View.VISIBLE);
            mismatch.setText(getResources().getString(R.string.hardware_do_not_match_software));
        } else {
            mismatch.setVisibility(View.GONE);
        }
    }

    /**
     * 更新蓝牙信息
     */
    @Override
    public void onZboxInfo(MessageParser.ZBoxInfoMsg zboxinfo) {
        Logger.info("MainActivity", "onGetZboxInfo");
        // The message content is not read. Only the Bluetooth views are refreshed from AppState.
        updateBtName();
    }

    @Override
    public void onCpModeChanged(boolean on) {
        // True maps to ringing plus the start of the call overlay. False maps to a started
        // call with the knob hidden.
        if (on) {
            GestureManager.getInstance().onPhoneRinging();
            PhoneCallOverlay.getInstance().onCallStart();
        } else {
            GestureManager.getInstance().onCallStarted();
            PhoneCallOverlay.getInstance().hideKnob();
        }
    }

    @Override
    public void onHardKey(final MessageParser.HardKeyMsg keyMsg) {
        // In video mode the call overlay gets the key first. If it handles the key, nothing else
        // sees it.
        if (videoMode && PhoneCallOverlay.getInstance().handleKey(keyMsg)) {
            return;
        }
        // For types other than 4, the heartbeat dialog appears on the first key of this instance
        // only while the saved count is below 1. For example, a saved count of 0 shows it and
        // saves 1, and every later key or instance skips it.
        if (ConfigManager.getInitPhoneT() != 4 && firstRun && gestureDialogCount < 1) {
            firstRun = false;
            gestureDialogCount++;
            ConfigManager.setGestureHeartbeatDialogNum(gestureDialogCount);
            NoticeDialogHelper.showGestureHeartbeat(this);
        }
        // Keys reach the gesture manager only while touchForwarding is set (state 4). A state
        // equal to "DOWN" in any case counts as pressed, and every other state counts as released.
        if (touchForwarding) {
            if (ConfigManager.getInitPhoneT() == 4) {
                // For type 4 only these three key values are forwarded, and the call is not marked
                // active.
                if (keyMsg.keyValue == 108
                        || keyMsg.keyValue == 69
                        || keyMsg.keyValue == 104) {
                    if ("DOWN".equalsIgnoreCase(keyMsg.state)) {
                        GestureManager.getInstance().handleGesture(keyMsg.keyValue,
                                true, ConfigManager.isCanUseGestureAndKnob(), ConfigManager.isGestureAnimationAndVolume());
                    } else {
                        GestureManager.getInstance().handleGesture(keyMsg.keyValue,
                                false, ConfigManager.isCanUseGestureAndKnob(), ConfigManager.isGestureAnimationAndVolume());
                    }
                }
            } else {
                if ("DOWN".equalsIgnoreCase(keyMsg.state)) {
                    GestureManager.getInstance().handleGesture(keyMsg.keyValue,
                            true, ConfigManager.isCanUseGestureAndKnob(), ConfigManager.isGestureAnimationAndVolume());
                } else {
                    GestureManager.getInstance().handleGesture(keyMsg.keyValue,
                            false, ConfigManager.isCanUseGestureAndKnob(), ConfigManager.isGestureAnimationAndVolume());
                }
                // For the other types every key is forwarded and the call is marked active after
                // each key.
                GestureManager.getInstance().setCallActive(true);
            }
        }
    }

    @Override
    public void showMessage(MessageParser.NoticeMsg noticeMsg) {
        // Route messages are passed straight to the route overlay.
        routeOverlayManager.onRouteMsg(noticeMsg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("MainActivity", " onStart, Gl-cache IfSlowFrame:" + AppState.getInstance().isSlowFrame());
        // On each start the gesture and call overlays get the same mode flags and the prompt
        // window is disabled. onStop and onDestroy undo this only when ConfigManager allows
        // showing gestures and the knob.
        GestureManager.getInstance().setFloatingMode(true, false);
        PhoneCallOverlay.getInstance().setFloatingMode(true, false);
        PromptWindow.getInstance().disable();
        // The root view is hidden only if frames are not slow and the phone is already running.
        // Otherwise it stays visible until the player reports ready.
        if (!AppState.getInstance().isSlowFrame() && ZboxConnection.getInstance().isPhoneRunning()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
        // The handbrake state is requested on every start, so the driving-settings dialog can
        // reappear after returning to the page.
        checkHctPx3EventState();
        if (ConfigManager.isOnlySoftVDecode()) {
            checkVideoDecoder();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Audio focus and main audio are taken back only in car mode.
        if (AppState.getInstance().isCarMode()) {
            AudioTaskDealer.getInstance().requestAudioFocus(true);
            AudioTaskDealer.getInstance().resumeMainAudio();
        }
        if (!ZboxConnection.getInstance().isPhoneRunning()) {
            // Sent only while no phone is running.
            ContextUtils.sendPhoneTypeBroadcast(this, "com.cyvivik.zlink", "REQ_OS_AUDIO_FOCUS", "ios_carplay");
        }
        // The player's GL mode is set from the soft-decode setting on every resume, so a change
        // made in settings applies when the page comes back.
        videoPlayer.setGlMode(ConfigManager.isOnlySoftVDecode());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending delayed finish, so a page that really went to the background is kept
        // alive.
        uiHandler.removeCallbacks(backgroundRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ConfigManager.isCanShowGestureAndKnob()) {
            GestureManager.getInstance().setFloatingMode(false, false);
            PhoneCallOverlay.getInstance().setFloatingMode(false, false);
            PromptWindow.getInstance().unblock();
        }
        // The root view is made visible on stop. onStart works out its visibility again on return.
        rootView.setVisibility(View.VISIBLE);
        NoticeDialogHelper.dismissAirplayIntroduction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ConfigManager.isCanShowGestureAndKnob()) {
            GestureManager.getInstance().setFloatingMode(false, true);
            PhoneCallOverlay.getInstance().setFloatingMode(false, true);
            PromptWindow.getInstance().enable();
        }
        // Safe after an early finish in onCreate, because the unregister catches the
        // not-registered error.
        unregisterEventReceiver();
        // The link goes on without this page; a MainActivity opened later sets itself in onCreate.
        if (connectionManager != null) {
            connectionManager.removeStateListener(this);
        }
        // Paired with the "STARTED" broadcast sent in onCreate.
        ContextUtils.sendCommandBroadcast(MainActivity.this, "com.cyvivik.zbox", "STOPED");
        AudioTaskDealer.getInstance().unregisterMediaButtonReceiver();
    }


    @Override
    public void finish() {
        // Every finish, including the delayed one from backgroundRunnable, also stops the
        // connection. connectionManager is null only when onCreate stopped for the permission
        // request.
        super.finish();
        Logger.info("MainActivity", "finish....");
        if (connectionManager != null) {
            connectionManager.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is first mapped and sent to the sink as DOWN, including back. With the root
        // view showing, back backgrounds the page at once. While video covers it, a first back
        // press records the time and is consumed, and a second press within 600 ms backgrounds the
        // page. For example, presses at 1000 and 1400 ms are 400 apart and background the page,
        // while presses at 1000 and 1800 ms only record 1800.
        int destKeyCode = convertKeyCode(keyCode);
        Logger.info("MainActivity", "covertKeyCode, rawKey:" + keyCode + ", dest:" + destKeyCode);
        MainActivity.this.connectionManager.sendKey("DOWN", destKeyCode);
        // The mapped code replaces keyCode, so the back checks and the super call use the mapped
        // value, not the raw one.
        keyCode = destKeyCode;
        if (keyCode == KeyEvent.KEYCODE_BACK && rootView.getVisibility() == View.VISIBLE) {
            Logger.info("MainActivity", "onKeyDown.. mainActivity not inCP or AA ,backkey to exit.");
            moveToBackground();
            AudioTaskDealer.getInstance().abandonMainFocus();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // a second back press within 600 ms sends the page to the background
            if (System.currentTimeMillis() - lastBackPressTime > 600l) {
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                Logger.info("MainActivity", "onKeyDown..mainActivity tobackground...");
                moveToBackground();
                AudioTaskDealer.getInstance().abandonMainFocus();
                AudioTaskDealer.getInstance().notifyStopAudio();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logger.info("MainActivity", "onKeyLongPress...keyCode:" + keyCode);
        int destKeyCode = convertKeyCode(keyCode);
        Logger.info("MainActivity", "onKeyLongPress...covertKeyCode:" + destKeyCode);
        // A long press is sent with state "LONG PRESS" and then handled normally by super.
        MainActivity.this.connectionManager.sendKey("LONG PRESS", destKeyCode);
        keyCode = destKeyCode;
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.info("MainActivity", "onKeyUp...keyCode:" + keyCode);
        int destKeyCode = convertKeyCode(keyCode);
        Logger.info("MainActivity", "onKeyUp...covertKeyCode:" + destKeyCode);
        // A key release is sent with state "UP" and mapped the same way as key presses.
        MainActivity.this.connectionManager.sendKey("UP", destKeyCode);
        keyCode = destKeyCode;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain, syncing the mode selector to the stored phone type.
        if (hasFocus && focusPending) {
            changeModeView.setType(ConfigManager.getInitPhoneT());
            focusPending = false;
        }
    }


}
