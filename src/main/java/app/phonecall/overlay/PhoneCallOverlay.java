/*
 * Turns hardware knob key messages into key codes for an audio sink and drives on-screen feedback
 * for volume, track changes and phone calls. One eagerly created instance, reached through
 * getInstance(), holds the bound views, the audio controller and the mode flags. bindViews must
 * run before anything that touches views, and setFloatingMode decides whether prompts go to the
 * floating window or to PromptWindow. handleKey picks a direction, volume-scroll, call or track
 * meaning for each key and forwards the result through AudioSink. onCallStart and onCallEnd switch
 * the call meaning on and off, and hideOverlay resets the per-session state.
 */
package app.phonecall.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.elnetra.PromptWindow;
import app.gesture.AudioController;
import app.gesture.GestureManager;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.protocol.MessageParser;
import app.box.core.audio.AudioSink;

import com.cyvivik.zbox.wget.FloatingWindowView;
import com.cyvivik.zbox.wget.KnobPhoneCallView;
import com.cyvivik.zbox.wget.VPlayer;
import com.cyvivik.zbox2.R;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneCallOverlay implements CallOverlayMarker {
    private KnobPhoneCallView knobView;
    private FloatingWindowView floatingWindow;
    private RelativeLayout phoneBackground;
    private ImageView phoneIcon;
    private AudioController audioController;
    private Activity activity;

    /**
     * phoneActive gives keys 60 and 61 their call meanings. floatingWindowShown routes prompts and
     * volume to the floating window. ignoreKeys makes handleKey return false right after showing
     * its window.
     */
    private boolean phoneActive = false;
    private boolean floatingWindowShown = false;
    private boolean ignoreKeys = false;
    private boolean handled = false;
    /**
     * keyLatched stays set while a scroll key is held, so repeated DOWN messages start only one
     * timer.
     */
    private boolean keyLatched = false;
    private boolean ready = false;
    /**
     * Both flags are armed in onCallStart, so each call flashes the green and the red icon at most
     * once.
     */
    private boolean greenIconPending;
    private boolean redIconPending;

    /**
     * Press timing for key 61. tapPhase alternates which of tapStart or tapEnd the next DOWN
     * overwrites, so the pair always holds the two latest DOWN times. longPressLatched records
     * that a DOWN dispatched a track key, so the following release sends its counterpart.
     */
    private boolean tapPhase = true;
    private boolean longPressLatched = false;
    private long tapStart = 0;
    private long tapEnd = 0;

    /**
     * The same timing state, kept separately for key 60.
     */
    private boolean tapPhaseAlt = true;
    private boolean longPressFlag = false;
    private long tapStartAlt = 0;
    private long tapEndAlt = 0;

    /**
     * Both are non-null only while a scroll repeat runs. stopTimer clears them so that
     * startTimerScroll can create a new pair.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Created together with the static instance, so it posts to the looper of the thread that
     * first loads this class.
     */
    Handler handler = new Handler();

    private static PhoneCallOverlay instance = new PhoneCallOverlay();

    public static PhoneCallOverlay getInstance() {
        return instance;
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timerTask = null;
            timer = null;
        }
    }

    /**
     * Calls scroll(delta) every 50 ms, starting at once, by posting from the Timer thread onto
     * handler so the view calls stay on that thread. Holding a scroll key for one second therefore
     * gives about 20 volume steps. A call made while a repeat runs is ignored, so delta stays
     * fixed until stopTimer.
     */
    public void startTimerScroll(final float delta) {
        if (timer == null && timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            synchronized (this) {
                                scroll(delta);
                            }
                        }
                    });
                }
            };
            timer.scheduleAtFixedRate(timerTask, 0, 50);
        }
    }

    /**
     * In floating mode, floatingWindow must already be bound through bindViews.
     */
    public void scroll(float delta) {
        if (floatingWindowShown) {
            floatingWindow.onVolumeChanged(delta, 1);
        } else {
            PromptWindow.getInstance().showVolumeRing(delta, 1);
        }
    }

    private void dispatchKey(int keyCode) {
        if (floatingWindowShown) {
            floatingWindow.onMediaKeyChanged(keyCode);
        } else {
            PromptWindow.getInstance().showKeyPrompt(keyCode);
        }
    }

    /**
     * KEYCODE_CALL flashes green with the phone-on icon, and KEYCODE_ENDCALL flashes red with the
     * phone-down icon; both then fade out. Each flash shows only while its pending flag is set,
     * and any other code does nothing.
     */
    public void showCallIcon(int callState) {
        if (callState == KeyEvent.KEYCODE_CALL) {
            if (greenIconPending) {
                phoneBackground.setBackgroundColor(Color.GREEN);
                phoneIcon.setImageResource(R.drawable.icon_phone_on);
                phoneBackground.setVisibility(View.VISIBLE);
                animateBackgroundFade();
                greenIconPending = false;
            }
        } else if (callState == KeyEvent.KEYCODE_ENDCALL && redIconPending) {
            phoneBackground.setBackgroundColor(Color.RED);
            phoneIcon.setImageResource(R.drawable.icon_phone_down);
            phoneBackground.setVisibility(View.VISIBLE);
            animateBackgroundFade();
            redIconPending = false;
        }
    }

    /**
     * Looks up the four views in vp by id and keeps act for AudioSink. Until this runs the views
     * are null, and methods that use them throw NullPointerException.
     */
    public void bindViews(Activity act, VPlayer vp, boolean showContainer) {
        activity = act;
        knobView = vp.findViewById(R.id.iv_phone_knob);
        floatingWindow = vp.findViewById(R.id.fwv_sv);
        phoneBackground = vp.findViewById(R.id.rl_phone_bg);
        phoneIcon = vp.findViewById(R.id.iv_phone_bg);
    }

    public void setAudioController(AudioController controller) {
        audioController = controller;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setFloatingMode(boolean shown, boolean ignoreKeysFlag) {
        floatingWindowShown = shown;
        ignoreKeys = ignoreKeysFlag;
    }

    /**
     * Returns whether the message was consumed. The target window is shown and given the
     * controller first, even when keys are ignored. Outside floating mode, keys 62, 63 and 64
     * return true at once, so nothing reaches AudioSink for them.
     */
    public boolean handleKey(MessageParser.HardKeyMsg msg) {
        if (floatingWindowShown) {
            floatingWindow.setVisibility(View.VISIBLE);
            floatingWindow.setMvDealer(audioController);
        } else {
            PromptWindow.getInstance().show();
            PromptWindow.getInstance().setAudioControl(audioController);
            if (msg.keyValue == 63 || msg.keyValue == 64 || msg.keyValue == 62) {
                return true;
            }
        }

        if (ignoreKeys) return false;

        int keyCode = 0;
        boolean consumed = true;

        // When the right-hand setting is false, every directional pair flips: 58 gives DPAD_DOWN
        // instead of DPAD_UP, and a press of 60 gives NEXT instead of PREVIOUS.
        boolean leftToRight = AppState.getInstance().isZknobRightHand();
        boolean directionMode = AppState.getInstance().isZknobDirection();

        switch (msg.keyValue) {
            case 58:
                if (directionMode) {
                    keyCode = leftToRight ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
                    dispatchKey(-1);
                } else {
                    // In scroll mode, DOWN starts the repeat at +1.0 (-1.0 when not right-handed),
                    // and any other state stops it. keyCode stays 0, so AudioSink receives code 0
                    // for these messages.
                    if (msg.state.equalsIgnoreCase("DOWN")) {
                        if (!keyLatched) {
                            keyLatched = true;
                            if (leftToRight) startTimerScroll(1.0f); else startTimerScroll(-1.0f);
                        }
                        break;
                    }
                    if (!keyLatched) break;
                    keyLatched = false;
                    stopTimer();
                    break;
                }
                break;
            case 59:
                if (directionMode) {
                    keyCode = leftToRight ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
                    dispatchKey(-1);
                } else {
                    if (msg.state.equalsIgnoreCase("DOWN")) {
                        if (!keyLatched) {
                            keyLatched = true;
                            if (leftToRight) startTimerScroll(-1.0f); else startTimerScroll(1.0f);
                        }
                        break;
                    }
                    if (!keyLatched) break;
                    keyLatched = false;
                    stopTimer();
                    break;
                }
                break;
            case 60:
                if (directionMode) {
                    keyCode = leftToRight ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
                    dispatchKey(-1);
                } else if (phoneActive) {
                    keyCode = leftToRight ? KeyEvent.KEYCODE_ENDCALL : KeyEvent.KEYCODE_CALL;
                    dispatchKey(keyCode);
                    showCallIcon(keyCode);
                } else {
                    // Trace: a DOWN at t=1000 stores tapStartAlt and is compared with the old
                    // tapEndAlt, so it dispatches. A DOWN at 1500 stores tapEndAlt; 500 < 700, so
                    // it returns true without reaching AudioSink or setting handled. A DOWN at
                    // 2600 stores tapStartAlt, is 1100 from 1500, and dispatches.
                    if (msg.state.equalsIgnoreCase("DOWN")) {
                        if (tapPhaseAlt) {
                            tapStartAlt = System.currentTimeMillis();
                            tapPhaseAlt = false;
                        } else {
                            tapEndAlt = System.currentTimeMillis();
                            tapPhaseAlt = true;
                        }
                        // Presses less than 700 ms apart are swallowed.
                        if (Math.abs(tapEndAlt - tapStartAlt) < 700) {
                            return true;
                        }
                        longPressFlag = true;
                        keyCode = leftToRight ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_NEXT;
                        dispatchKey(keyCode);
                        break;
                    }
                    // A release after a dispatched press sends the opposite track key to AudioSink
                    // without a prompt. With no dispatched press pending, the release keeps
                    // keyCode 0.
                    if (longPressFlag) {
                        longPressFlag = false;
                        keyCode = leftToRight ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                        break;
                    }
                    break;
                }
                break;
            case 61:
                if (directionMode) {
                    keyCode = leftToRight ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                    dispatchKey(-1);
                } else if (phoneActive) {
                    keyCode = leftToRight ? KeyEvent.KEYCODE_CALL : KeyEvent.KEYCODE_ENDCALL;
                    dispatchKey(keyCode);
                    showCallIcon(keyCode);
                } else {
                    // Same timing logic as key 60, with its own fields and the track keys swapped.
                    if (msg.state.equalsIgnoreCase("DOWN")) {
                        if (tapPhase) {
                            tapStart = System.currentTimeMillis();
                            tapPhase = false;
                        } else {
                            tapEnd = System.currentTimeMillis();
                            tapPhase = true;
                        }
                        // Presses less than 700 ms apart are swallowed.
                        if (Math.abs(tapEnd - tapStart) < 700) {
                            return true;
                        }
                        longPressLatched = true;
                        keyCode = leftToRight ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                        dispatchKey(keyCode);
                        break;
                    }
                    if (longPressLatched) {
                        longPressLatched = false;
                        keyCode = leftToRight ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_NEXT;
                    }
                    break;
                }
                break;
            case 62:
                // Keys 62 to 64 get here only in floating mode; each sends a fixed code with a
                // generic prompt.
                keyCode = 66;
                dispatchKey(-1);
                break;
            case 63:
                keyCode = 1501;
                dispatchKey(-1);
                break;
            case 64:
                keyCode = 1502;
                dispatchKey(-1);
                break;
            // Unknown key values return false and send nothing.
            default:
                consumed = false;
                break;
        }

        // Every consumed message goes to AudioSink with its state. While the AppState cache is
        // unset, this also sets HasFK in ConfigManager and in that cache.
        if (consumed) {
            AudioSink.getInstance(activity).sendKey(msg.state, keyCode);
            if (!AppState.hasFkCached()) {
                ConfigManager.setHasFK(true);
                AppState.setHasFkCached(true);
            }
            handled = true;
        }
        return consumed;
    }

    /**
     * With true, hides the knob and floating views if visible, clears call and press state, stops
     * any scroll repeat and recomputes ready; false does nothing. tapStart and tapEnd keep their
     * values, so the next DOWN is still compared with the last stored time.
     */
    public void hideOverlay(boolean hide) {
        if (hide) {
            if (knobView != null && knobView.getVisibility() == View.VISIBLE) {
                knobView.setVisibility(View.INVISIBLE);
            }
            if (floatingWindow != null && floatingWindow.getVisibility() == View.VISIBLE) {
                floatingWindow.setVisibility(View.INVISIBLE);
            }
            phoneActive = false;
            handled = false;
            tapPhase = true;
            longPressLatched = false;
            tapPhaseAlt = true;
            longPressFlag = false;
            stopTimer();
            updateReady();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setHandled(boolean flag) {
        handled = flag;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Needs bindViews first, as does setKnobVisible.
     */
    public void hideKnob() {
        knobView.setVisibility(View.INVISIBLE);
    }

    public void setKnobVisible(boolean visible) {
        knobView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Arms both icon flashes and the call meaning of keys 60 and 61. The knob is shown only when
     * GestureManager reports no active call.
     */
    public void onCallStart() {
        phoneActive = true;
        greenIconPending = true;
        redIconPending = true;
        if (!GestureManager.getInstance().isCallActive()) {
            knobView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the call meaning of keys 60 and 61 is cleared; the pending icon flags keep their
     * values.
     */
    public void onCallEnd() {
        phoneActive = false;
    }

    /**
     * Leaves ready unchanged while the gesture manager reports a call. Otherwise ready is true
     * only when an audio controller is set and its volume is exactly 0.0f.
     */
    protected void updateReady() {
        if (!GestureManager.getInstance().isCallActive()) {
            ready = audioController != null && audioController.getVolume() == 0.0f;
        }
    }

    /**
     * Fades the background from opaque to clear over 700 ms, then sets it GONE after the same
     * delay. Without that step the view would show again at full opacity when the animation ends,
     * since no fill-after is set.
     */
    public void animateBackgroundFade() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(700L);
        phoneBackground.setAnimation(anim);
        anim.start();
        phoneBackground.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneBackground.setVisibility(View.GONE);
            }
        }, 700L);
    }
}
