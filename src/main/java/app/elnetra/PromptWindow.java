/*
 * Drives three overlay windows through one WindowManager: a small draggable prompt icon, a
 * centered volume ring and a full-screen arrow overlay. attachMainWindow builds all of them and
 * must run before any show method. The ring and arrow overlays share overlayParams and the
 * detached flag, so at most one of them is attached at a time. showPrompt, showKeyPrompt,
 * showVolumeRing and showFloatView each stamp a time and start a java.util.Timer whose ticks post
 * back to a view's UI thread and remove or restore a window once its quiet period has passed, with
 * an idle flag allowing one timer per kind. The prompt appears only while not suspended, and
 * updateIcon reports readiness to PhoneCallOverlay, which then decides whether the prompt may be
 * auto-hidden or removed.
 */
package app.elnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.gesture.AudioController;
import app.gesture.GestureManager;
import app.navi.ui.ConfigManager;
import app.phonecall.overlay.PhoneCallOverlay;
import app.util.ViewUtil;

import com.cyvivik.zbox.wget.ArrowAreaView;
import com.cyvivik.zbox.wget.FloatingWindowView;
import com.cyvivik.zbox.wget.RingVolumeView;
import com.cyvivik.zbox.wget.VPlayer;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class PromptWindow implements PromptHost{

    /* 初始化PromptWindow */
    private static PromptWindow instance = new PromptWindow();

    /* 所获得Activity的控制权 */
    private Activity activity;

    /* 悬浮主界面*/
    private View promptView;

    /* 悬浮主界面icon */
    private ImageView mainIcon;

    /* 悬浮主界面静音icon */
    private ImageView muteIcon;

    /* 声音大小变化动效（声音圆环）*/
    private RingVolumeView ringVolume;

    /* 悬浮窗管理 */
    private WindowManager windowManager;

    /* 全屏悬浮框（声音圆环、箭头）的布局参数 */
    private LayoutParams overlayParams;

    /* 悬浮主界面的布局参数 */
    private LayoutParams windowParams;

    /* 箭头提示悬浮框（全屏显示） */
    private View floatView;

    /**
     * Arrow-drawing view inside floatView; showFloatView gives it the activity and the gesture
     * name.
     */
    private ArrowAreaView arrowArea;

    /**
     * View taken from the player layout; show() hides it, and each drag release hands it the
     * prompt's screen margins.
     */
    private FloatingWindowView floatingView;

    /**
     * Volume source and sink; showVolumeRing uses it unguarded, so setAudioControl must be called
     * before any volume ring is shown.
     */
    private AudioController audioControl;

    /* 拖动时是否限制在状态栏之下 */
    private boolean keepBelowStatusBar = false;

    /**
     * Latest raw screen coordinates of the touch, refreshed on every event.
     */
    private float rawX,rawY;

    /**
     * Finger offset inside the prompt at ACTION_DOWN, subtracted while dragging so the icon keeps
     * its grab point.
     */
    private float touchStartX;

    /**
     * Vertical counterpart of touchStartX.
     */
    private float touchStartY;

    /* 控制component的位置，通过间隔时间内的距离是否超过10像素点，来判断component是否处于移动状态 */
    private float moveDistanceX,moveDistanceY;

    /**
     * Remembered prompt position, stored truncated to whole pixels and copied into windowParams by
     * each showPrompt.
     */
    private float posX;

    private float posY;

    /* 手势开关状态 */
    private boolean gestureOn = false;

    /* 判断全屏悬浮框是否已被移除 */
    private boolean detached = true;

    /**
     * While true, showPrompt does nothing; it starts true, so enable or unblock must run before
     * the prompt can appear.
     */
    private boolean suspended = true;

    /* 判断悬浮框是否被点按 true：点按  false：未点按 */
    private boolean tapped = true;

    /* 判断消息悬浮框是否已被删除 true：移除  false：显示 */
    private boolean promptRemoved = true;

    /**
     * Time of the last showPrompt; the auto-hide tick measures its 10 s quiet period from here.
     */
    private long promptShownAt;

    /**
     * True when no auto-hide timer is running; guards startAutoHideTimer and steers
     * scheduleViewRemoval.
     */
    private boolean autoHideIdle = true;

    /**
     * Kept in fields, unlike the other timers, so scheduleViewRemoval can cancel the auto-hide
     * timer from outside.
     */
    private Timer autoHideTimer;

    private TimerTask autoHideTask;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that loads this
     * class; scheduleViewRemoval removes the prompt through it.
     */
    Handler handler = new Handler();

    /**
     * Set only when the arrow overlay is attached, since showFloatView returns early while an
     * overlay is attached.
     */
    private long floatShownAt;

    /**
     * True when no arrow-hide timer is running.
     */
    private boolean floatTimerIdle = true;

    /**
     * Becomes true once checkOverlayPermission finds drawing over other apps allowed; until then
     * show() only checks.
     */
    private boolean overlayPermitted = false;

    /**
     * Keeps the overlay settings screen from being opened more than once per instance.
     */
    private boolean overlayRequested = false;

    /**
     * When true and GestureManager.enabled, the next showVolumeRing call is swallowed; set true
     * again each time the ring hides with gestures enabled.
     */
    private boolean skipOnce = true;

    /**
     * Set by setMuteRestore; the next volume ring shows maximum volume, unmutes and clears it.
     */
    private boolean volumeSuppressed = false;

    /**
     * Time of the last showVolumeRing; the ring stays until 1 s passes without a new call.
     */
    private long ringShownAt;

    private boolean ringTimerIdle = true;

    /**
     * Time of the last showKeyPrompt, stamped after the key timer is started.
     */
    private long keyShownAt;

    private boolean keyTimerIdle = true;

    /**
     * 获取特性单例类
     * @return PromptWindow
     */
    public static PromptWindow getInstance() {
        return instance;
    }

    /**
     * Stops the auto-hide timer and its task and drops both; both fields must be non-null, which
     * each caller checks first.
     */
    private void cancelAutoHide() {
        autoHideTimer.cancel();
        autoHideTask.cancel();
        autoHideTimer = null;
        autoHideTask = null;
    }

    /**
     * On API 23+ without overlay permission it opens the system settings screen once; otherwise it
     * marks the permission granted. A grant made in settings is only seen when a later show() call
     * repeats this check.
     */
    private void checkOverlayPermission(){
        /* 检查android6.0权限 */
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)){
            if (!overlayRequested){
                overlayRequested = true;
                Logger.log("zj", "request float view permission");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                activity.startActivity(intent);
            }
        } else {
            overlayPermitted = true;
        }
    }

    /**
     * Chooses the main icon from call state, gesture switch and volume, and tells PhoneCallOverlay
     * it is ready only when no call is active and volume is exactly 0; that readiness later keeps
     * the prompt from being auto-hidden.
     */
    private void updateIcon() {
        if (GestureManager.getInstance().isCallActive()){
            if (gestureOn) {
                mainIcon.setImageResource(R.drawable.icon_gesture_true);
            } else {
                mainIcon.setImageResource(R.drawable.icon_gesture_false);
            }
            PhoneCallOverlay.getInstance().setReady(false);
        } else {
            if (audioControl != null && audioControl.getVolume() == 0F) {
                mainIcon.setImageResource(R.drawable.icon_knob);
                PhoneCallOverlay.getInstance().setReady(true);
            } else {
                mainIcon.setImageResource(R.drawable.ic_gesture_trans);
                PhoneCallOverlay.getInstance().setReady(false);
            }
        }
    }

    /**
     * Starts at most one arrow-hide timer with 300 ms ticks on floatView's thread. Because
     * floatShownAt is not refreshed while attached, the overlay goes on the first tick at least
     * 300 ms after attaching.
     */
    private void startFloatHideTimer() {
        if (floatTimerIdle) {
            floatTimerIdle = false;
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    floatView.post(new Runnable() {
                        @Override
                        public void run() {
                            /* 300ms内没有新的提示则移除箭头悬浮框 */
                            if (System.currentTimeMillis() - floatShownAt >= 300) {
                                floatTimerIdle = true;
                                windowManager.removeView(floatView);
                                // Freeing detached lets either overlay attach again;
                                // showPrompt(true) then restores the prompt with refreshed icons.
                                detached = true;
                                showPrompt(true);
                                timer.cancel();
                            }
                        }
                    });
                }
            }, 0, 300);
        }
    }

    /**
     * With keys at t=0 and t=500 ms, the tick at 700 ms sees 200 ms and waits, and the tick at
     * 1400 ms sees 900 ms and restores the prompt.
     */
    private void startKeyTimer() {
        if (keyTimerIdle) {
            keyTimerIdle = false;
            final Timer timer = new Timer();
            // Same pattern as the arrow timer: one timer at a time, guarded by keyTimerIdle, with a
            // deadline pushed forward by every key.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mainIcon.post(new Runnable() {
                        @Override
                        public void run() {
                            /* 700ms内没有新的按键则恢复主界面icon */
                            if (System.currentTimeMillis() - keyShownAt >= 700) {
                                // Restoring re-enables gesture input, refreshes both icons through
                                // showPrompt(true) and clears PhoneCallOverlay's handled mark
                                // before the timer stops.
                                keyTimerIdle = true;
                                GestureManager.getInstance().setAcceptingInput(true);
                                showPrompt(true);
                                PhoneCallOverlay.getInstance().setHandled(false);
                                timer.cancel();
                            }
                        }
                    });
                }
            }, 0, 700);
        }
    }

    /**
     * 自动隐藏计时器
     */
    private void startAutoHideTimer() {

        // Only one auto-hide timer runs; later showPrompt calls just move promptShownAt. Shown at
        // t=0 and t=6 s, the 10 s tick sees 4 s and waits and the 20 s tick sees 14 s and hides,
        // so hiding lands 10 to 20 s after the last show.
        if (autoHideIdle) {
            autoHideIdle = false;
            autoHideTimer = new Timer();
            autoHideTask = new TimerTask() {
                @Override
                public void run() {
                    promptView.post(new Runnable() {
                        @Override
                        public void run() {
                            /* 10s内没有新的显示则隐藏悬浮主界面 */
                            if (System.currentTimeMillis() - promptShownAt >= 10000) {
                                // Expiry ends the call-active state; while PhoneCallOverlay is
                                // ready the prompt stays attached and promptRemoved stays false.
                                GestureManager.getInstance().setCallActive(false);
                                autoHideIdle = true;
                                if (!PhoneCallOverlay.getInstance().isReady()){
                                    windowManager.removeView(promptView);
                                    promptRemoved = true;
                                }
                                // autoHideTimer and its task stay non-null after this.
                                // scheduleViewRemoval still skips its first branch because
                                // autoHideIdle is already true.
                                autoHideTimer.cancel();
                            }
                        }
                    });
                }
            };
            autoHideTimer.scheduleAtFixedRate(autoHideTask, 0, 10*1000);
        }
    }

    /**
     * Hides the ring once 1 s passes without a new showVolumeRing, checked on 1 s ticks, so it
     * goes 1 to 2 s after the last volume change.
     */
    private void startRingHideTimer() {
        if (ringTimerIdle) {
            ringTimerIdle = false;
            final Timer timer = new Timer();

            /* 自动隐藏声音圆环设置 */
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ringVolume.post(new Runnable() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() - ringShownAt >= 1000) {
                                ringTimerIdle = true;
                                windowManager.removeView(ringVolume);
                                detached = true;
                                // Undoes what showVolumeRing set on attach: input is accepted
                                // again and both phone flags return to true.
                                GestureManager.getInstance().setAcceptingInput(true);
                                GestureManager.getInstance().setPhoneFlags(true, true);
                                PhoneCallOverlay.getInstance().setHandled(false);
                                // Re-arms skipOnce so the first volume event after the ring closes
                                // is ignored while gestures are enabled.
                                if (GestureManager.enabled){
                                    skipOnce = true;
                                }
                                showPrompt(true);
                                timer.cancel();
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Pushes windowParams only while the prompt is attached, because
     * WindowManager.updateViewLayout throws for a view that is not attached.
     */
    private void updatePromptLayout() {
        if (!promptRemoved) {
            // 更新悬浮框布局
            windowManager.updateViewLayout(promptView, windowParams);
        }
    }

    /**
     * Removes the prompt on the handler's thread. If the auto-hide timer is running, it is marked
     * idle and cancelled along with the removal. Otherwise removal happens only when
     * PhoneCallOverlay is ready and no timer runs, the case auto-hide leaves attached. An
     * IllegalArgumentException from removeView is logged and the view is still counted as removed.
     */
    private void scheduleViewRemoval() {
        if (autoHideTimer != null && autoHideTask != null && !autoHideIdle) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    autoHideIdle = true;
                    try {
                        windowManager.removeView(promptView);
                    } catch (IllegalArgumentException e) {
                        Log.e("zj", e.toString());
                    }
                    promptRemoved = true;
                    cancelAutoHide();
                }
            });
        } else if (PhoneCallOverlay.getInstance().isReady()) {
            if (autoHideIdle) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.removeView(promptView);
                        } catch (IllegalArgumentException e) {
                            Log.e("zj", e.toString());
                        }
                        promptRemoved = true;
                        if (autoHideTimer != null && autoHideTask != null) {
                            cancelAutoHide();
                        }
                    }
                });
            }

        }
    }

    /**
     * Shows the mute badge exactly when volume is 0; does nothing until both audioControl and the
     * views exist.
     */
    public void updateMuteIcon() {
        if (audioControl != null && muteIcon != null){
            if (audioControl.getVolume() == 0F){
                muteIcon.setVisibility(View.VISIBLE);
            } else {
                muteIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The casts drop the fraction, e.g. 812.9 becomes 812. windowParams changes only while the
     * prompt is attached, and the window itself moves on the next updatePromptLayout or
     * showPrompt.
     */
    public void setPosition(float x, float y) {
        posX = (int) x;
        posY = (int) y;
        if (!promptRemoved){
            windowParams.x = (int) posX;
            windowParams.y = (int) posY;
        }
    }

    /**
     * Only percent values of exactly -1F and 1F choose a new main icon; any other value leaves it.
     * The call then shows the prompt, links ring values to the audio volume, draws the ring and
     * attaches it if no overlay is attached.
     */
    public void showVolumeRing(float percent, int streamType){
        if (skipOnce && GestureManager.enabled) {
            skipOnce = false;
            return;
        }
        // With a pending mute restore, volume jumps to the maximum before the icon is set.
        if (percent == -1F) {
            if (volumeSuppressed) {
                muteIcon.setVisibility(View.GONE);
                audioControl.setVolume(audioControl.getMaxVolume());
                mainIcon.setImageResource(R.drawable.icon_sound_less);
            } else if (audioControl.getVolume() == 0F) {
                mainIcon.setImageResource(R.drawable.icon_mute_yellow);
            } else {
                mainIcon.setImageResource(R.drawable.icon_sound_less);
            }
        } else if (percent == 1F) {
            muteIcon.setVisibility(View.GONE);
            mainIcon.setImageResource(R.drawable.icon_sound_plus);
            showPrompt(false);
        }
        showPrompt(false);
        // Values reported by the ring are written straight to audioControl.
        ringVolume.setOnValueChange(new RingVolumeView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                audioControl.setVolume(value);
            }
        });

        /* 静音恢复时按最大音量显示圆环 */
        if (volumeSuppressed) {
            ringVolume.updateValue(audioControl.getMaxVolume(), percent, streamType);
            volumeSuppressed = false;
            GestureManager.getInstance().setMuted(volumeSuppressed);
            audioControl.unmute();
        } else {
            ringVolume.updateValue(audioControl.getVolume(), percent, streamType);
        }

        // overlayParams is shared with the arrow overlay, so every field the ring relies on is
        // rewritten here before use.
        overlayParams.width = GestureManager.RING_WIDTH;
        overlayParams.height = GestureManager.RING_HEIGHT;

        overlayParams.gravity = Gravity.CENTER;
        overlayParams.x = 0;
        overlayParams.y = 0;

        // The assignment replaces all earlier flags; FLAG_NOT_TOUCHABLE lets touches reach the
        // windows below.
        overlayParams.flags = LayoutParams.FLAG_NOT_TOUCHABLE;

        if (detached) {
            /* 添加声音图标的悬浮框（全屏） */
            windowManager.addView(ringVolume, overlayParams);
            detached = false;
            // Input is blocked while the ring is attached; the ring hide timer turns it back on.
            // While the arrow overlay holds the screen, the ring is not added and no timer starts.
            GestureManager.getInstance().setAcceptingInput(false);
            GestureManager.getInstance().setPhoneFlags(false, false);
            startRingHideTimer();
        }
        // Stamped on every call, attached or not, so repeated volume changes keep the ring up.
        ringShownAt = System.currentTimeMillis();
    }

    /**
     * Posts the icon change to the UI thread, shows the prompt and starts the key timer. Codes
     * without a case leave the icon unchanged, and -1 restores the regular icon through
     * updateIcon.
     */
    public void showKeyPrompt(final int keyCode) {

        updateMuteIcon();

        mainIcon.post(new Runnable() {
            @Override
            public void run() {
                switch (keyCode) {
                    /* KEYCODE_HOME */
                    case 3:
                        mainIcon.setImageResource(R.drawable.ic_home);
                        break;
                    case 1505:
                        mainIcon.setImageResource(R.drawable.telphone);
                        break;
                    case 1500:
                        mainIcon.setImageResource(R.drawable.ic_siri);
                        break;
                    /* KEYCODE_CALL */
                    case 5:
                        mainIcon.setImageResource(R.drawable.telphone);
                        break;
                    /* KEYCODE_ENDCALL */
                    case 6:
                        mainIcon.setImageResource(R.drawable.telphone_endcall);
                        break;
                    case 1504:
                        mainIcon.setImageResource(R.drawable.navi);
                        break;
                    /* KEYCODE_MEDIA_PREVIOUS */
                    case 88:
                        mainIcon.setImageResource(R.drawable.ic_pre_media);
                        break;
                    /* KEYCODE_MEDIA_NEXT */
                    case 87:
                        mainIcon.setImageResource(R.drawable.ic_next_media);
                        break;
                    /* KEYCODE_MEDIA_PLAY_PAUSE */
                    case 85:
                        mainIcon.setImageResource(R.drawable.icon_play_or_pause_yellow);
                        break;
                    case 1507:
                        mainIcon.setImageResource(R.drawable.music);
                        break;
                    case 1509:
                        mainIcon.setImageResource(R.drawable.icon_mute_yellow);
                        break;
                    case 1510:
                        mainIcon.setImageResource(R.drawable.icon_recover_yellow);
                        break;
                    case -1:
                        updateIcon();
                        break;
                    default:
                        break;
                }
            }
        });
        showPrompt(false);

        startKeyTimer();
        // Each later key moves the restore deadline forward.
        keyShownAt = System.currentTimeMillis();
    }

    /**
     * Builds every view and both layout parameter sets and remembers the activity used for
     * permission and resource lookups.
     */
    public void attachMainWindow(Activity activity, VPlayer player, boolean screenOn) {
        this.activity = activity;
        /* 加载悬浮框布局 */
        promptView = FrameLayout.inflate(activity, R.layout.view_prompt, null);
        /* 悬浮主界面icon */
        mainIcon = promptView.findViewById(R.id.iv_main_prompt);
        /* 悬浮主界面静音icon */
        muteIcon = promptView.findViewById(R.id.iv_prompt_mute);
        floatingView = player.findViewById(R.id.fwv_sv);

        // Drags move the prompt with the finger; a release counts as a tap when the summed
        // movement stays within 10 px, and a tap toggles gestureOn. Returning true consumes every
        // event.
        promptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                rawX = motionEvent.getRawX();
                rawY = motionEvent.getRawY();
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录手指按下时的坐标。
                        tapped = true;
                        touchStartX = motionEvent.getX();
                        touchStartY = motionEvent.getY();
                        moveDistanceX = 0;
                        moveDistanceY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window origin is the raw finger position minus the grab offset, e.g.
                        // a finger at (500, 300) grabbed at (20, 10) gives (480, 290); with
                        // keepBelowStatusBar the top is clamped to the status bar height.
                        windowParams.x = (int) (rawX - touchStartX);
                        if (!keepBelowStatusBar || (int) (rawY - touchStartY) >= ViewUtil.getStatusBarHeight(activity))
                            windowParams.y = (int) (rawY - touchStartY);
                        else
                            windowParams.y = ViewUtil.getStatusBarHeight(activity);
                        // The sums only grow until the next ACTION_DOWN, so once past 10 px on
                        // either axis the gesture stays a drag, e.g. three moves of 4 px give 12.
                        moveDistanceX += Math.abs(motionEvent.getX() - touchStartX);
                        moveDistanceY += Math.abs(motionEvent.getY() - touchStartY);
                        tapped = moveDistanceX > 10 || moveDistanceY > 10 ? false : true;
                        updatePromptLayout();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Uses the real on-screen location; the margins are distances to each
                        // screen edge, e.g. on a 1920 px wide screen a 100 px view at x=1800 has a
                        // right margin of 20.
                        int location[] = new int[2];
                        view.getLocationOnScreen(location);
                        floatingView.setPromptMargins(
                                location[0],
                                location[1],
                                activity.getResources().getDisplayMetrics().widthPixels - location[0] - view.getWidth(),
                                activity.getResources().getDisplayMetrics().heightPixels - location[1] - view.getHeight());
                        // Stores the final position so later showPrompt calls reopen the prompt
                        // here.
                        setPosition(location[0], location[1]);
                        updatePromptLayout();
                        if (tapped) {
                            updateMuteIcon();
                            if (gestureOn) {
                                gestureOn = false;
                            } else {
                                gestureOn = true;
                            }
                            updateIcon();
                            GestureManager.getInstance().setGestureEnabled(gestureOn);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // The ring is created in code and attached only by showVolumeRing.
        ringVolume = new RingVolumeView(activity);

		/* 加载消息悬浮框布局 */
        floatView = RelativeLayout.inflate(activity, R.layout.view_float_view, null);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin keeps the arrow area below the status bar.
        flp.topMargin = ViewUtil.getStatusBarHeight(this.activity);
        floatView.setLayoutParams(flp);
        arrowArea = floatView.findViewById(R.id.aav_float_view);

        /* 初始化windows */
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        overlayParams = new LayoutParams();

        /*
         * LayoutParams.TYPE_SYSTEM_ALERT 表示系统提示 , 总是出现在应用程序窗口之上，该优先级别较高，可以在状态栏弹出提示窗口，注意要使用该 Type，需要在
         * AndroidManifest.xml 中加入相应的授权，否则会抛出异常。
         */
        overlayParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.gravity = Gravity.CENTER;
        overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        windowParams = new LayoutParams();
        windowParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // LEFT|TOP makes x and y offsets from the top-left corner, matching the raw screen
        // coordinates used while dragging.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        /*
         * FLAG_NOT_FOCUSABLE 使按键事件透传给下层窗口
         */
        windowParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE;

        /* 设置初始位置为窗口右上方 */
        posX = activity.getResources().getDisplayMetrics().widthPixels - (int) (GestureManager.PROMPT_WIDTH * ConfigManager.getScale()) - GestureManager.PROMPT_MARGIN;

        // posX above ends at the right edge: screen width minus scaled prompt width minus margin,
        // e.g. 1920 - 120 - 20 = 1780; posY is the top offset, pushed below the status bar when
        // keepBelowStatusBar is set.
        posY = keepBelowStatusBar ? GestureManager.PROMPT_TOP + ViewUtil.getStatusBarHeight(this.activity) : GestureManager.PROMPT_TOP;
    }

    public void setAudioControl(AudioController audio) {
        this.audioControl = audio;
    }

    /**
     * Attaches the full-screen arrow overlay and plays the gesture's slide; it is ignored while
     * the ring or arrow overlay is attached, so overlays never stack.
     */
    public void showFloatView(String gestureName){
        if (!detached)
            return;

        overlayParams.width = LayoutParams.MATCH_PARENT;
        overlayParams.height = LayoutParams.MATCH_PARENT;

        overlayParams.gravity = Gravity.CENTER;
        overlayParams.x = 0;
        overlayParams.y = 0;

        overlayParams.flags = LayoutParams.FLAG_NOT_TOUCHABLE;

        arrowArea.setAct(activity);
        if (detached) {
            /* 添加红色箭头的悬浮框（全屏） */
            windowManager.addView(floatView, overlayParams);

            arrowArea.slide(gestureName);

            detached = false;

            startFloatHideTimer();
            floatShownAt = System.currentTimeMillis();
        }
    }

    public void setGestureOn(boolean on){
        gestureOn = on;
    }

    /**
     * 显示消息悬浮框
     */
    public void show() {
        // While permission is not yet recorded, a call only checks or requests it, and visibility
        // changes need a later call. Once it is recorded, floatingView is hidden and the overlay
        // views are made visible.
        if (!overlayPermitted) {
            checkOverlayPermission();
        } else {
            floatingView.setVisibility(View.GONE);
            promptView.setVisibility(View.VISIBLE);
            ringVolume.setVisibility(View.VISIBLE);
            floatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only toggles visibility; the window stays attached and its timers keep running.
     */
    public void setPromptVisible(boolean val){
        if (val){
            promptView.setVisibility(View.VISIBLE);
            updateMuteIcon();
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears suspension, then may remove the current prompt through scheduleViewRemoval; it
     * returns on the next showPrompt.
     */
    public void enable() {
        suspended = false;
        scheduleViewRemoval();
    }

    public void setMuteRestore(boolean flag){
        this.volumeSuppressed = flag;
    }

    /**
     * 隐藏消息悬浮框
     */
    public void disable() {
        // Blocks further showPrompt calls, then removes the prompt under scheduleViewRemoval's
        // conditions.
        suspended = true;
        scheduleViewRemoval();
    }

    /**
     * Re-adds the prompt if it was removed, applies the scaled size and stored position, and
     * extends the auto-hide deadline; activeChanged also refreshes both icons on the UI thread.
     */
    public void showPrompt(boolean activeChanged) {

        if (suspended)
            return;

        if (activeChanged)
            mainIcon.post(new Runnable() {
                @Override
                public void run() {
                    updateMuteIcon();
                    updateIcon();
                }
            });

        windowParams.width = (int) (GestureManager.PROMPT_WIDTH * ConfigManager.getScale());
        windowParams.height = (int) (GestureManager.PROMPT_HEIGHT * ConfigManager.getScale());

        windowParams.x = (int) posX;
        windowParams.y = (int) posY;

		/* 显示消息悬浮框 */
        if (promptRemoved) {
            windowManager.addView(promptView, windowParams);
            windowManager.updateViewLayout(promptView, windowParams);
            promptRemoved = false;
        }
        // Starting is a no-op while a timer runs; the new stamp pushes the hide deadline back.
        startAutoHideTimer();
        promptShownAt = System.currentTimeMillis();
    }

    /**
     * Clears suspension without touching the prompt window, unlike enable().
     */
    public void unblock() {
        suspended = false;
    }
}
