/*
 * Turns raw gesture codes into function key codes and drives on-screen feedback for them, all
 * through one eagerly created singleton. loadKeyMapping fills keyMapping, either from
 * ConfigManager or from four defaults, and rebuilds the gesture and function lists; initAdapter
 * then feeds the function list to the picker grid. bindViews must run before any method that
 * touches the phone or floating views. handleGesture maps each code with mapKeyCode, filters it
 * through shared flags such as acceptingInput, gestureAllowed and phoneUiAllowed, runs
 * handleKeyAction and forwards unconsumed actions to the KeyEventListener. Ringing and call
 * callbacks flip those flags and inCall, which turns left and right gestures into end-call and
 * answer keys.
 */
package app.gesture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.navi.ui.SoundEffectPlayer;
import app.phonecall.overlay.PhoneCallOverlay;
import app.elnetra.PromptWindow;
import app.util.ViewUtil;

import com.cyvivik.zbox.adapter.GesturePopAdapter;
import com.cyvivik.zbox.wget.FloatingWindowView;
import com.cyvivik.zbox.wget.PhoneCallView;
import com.cyvivik.zbox.wget.VPlayer;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手势控制管理类
 * <p>
 * 手势分类：
 * toLeft
 * toRight
 * toUp
 * toDown
 * toForward
 */
public class GestureManager implements GestureHost {

    // 手势定义
    public static int PROMPT_WIDTH = 150;
    public static int PROMPT_HEIGHT = 100;

    public static int PROMPT_MARGIN = 5;
    public static int PROMPT_TOP = 100;

    public static int RING_WIDTH = 200;
    public static int RING_HEIGHT = 200;

    public static boolean enabled = false;

    /**
     * Eagerly created single instance. The private constructor leaves every field at its declared
     * default until loadKeyMapping and bindViews run.
     */
    private static GestureManager INSTANCE = new GestureManager();

    /**
     * Five gesture definitions keyed by raw gesture code. initGestureSpecs builds new objects on
     * each loadKeyMapping, so funcDesc values written to the old objects are dropped.
     */
    private final List<GestureItem> gestureSpecs = new ArrayList<GestureItem>();
    /**
     * Assignable functions, each identified by the key code it dispatches. getFunctionItems writes
     * the current gesture icon and name into these same objects.
     */
    private final List<FunctionItem> functionItems = new ArrayList<FunctionItem>();

    private Activity activity;
    private PhoneCallView phoneCallView;
    private RelativeLayout phoneBackground;
    private ImageView phoneIcon;
    private FloatingWindowView floatingWindow;
    /**
     * Receives DOWN and UP actions that handleKeyAction did not consume. It must be set before
     * handleGesture or setGestureEnabled run, since both call it directly.
     */
    private KeyEventListener keyEventListener;

    private AudioController audioController;

    /**
     * Mirrors the phone call view's visibility, so setPhoneCallVisible only touches the view on a
     * real change.
     */
    private boolean phoneCallShown = false;
    /**
     * Set by setCallActive and read through isCallActive. onPhoneRinging clears it when no gesture
     * came in the last 10 seconds.
     */
    private boolean callActive = false;
    /**
     * Time of the last gesture that passed the forbidDispatchKey check. onPhoneRinging compares
     * against it for its 10 second window.
     */
    private long lastGestureTime = 0;
    /**
     * When false, handleGesture ignores raw codes 65 and 66. It is cleared by the answer status,
     * onCallStarted, or a ring shortly after a gesture, and restored by the end-call status,
     * onPhoneHungUp or onCallEnded.
     */
    private boolean gestureAllowed = true;
    /**
     * When false, handleGesture ignores raw codes 67 and 68. It is cleared by onCallStarted and
     * set again by the end-call status, onPhoneHungUp and onCallEnded.
     */
    private boolean phoneUiAllowed = true;
    /**
     * One-shot gate: dispatchKey and sendKeyWithFeedback clear it after acting once, and only
     * setAcceptingInput sets it again, so later keys are dropped until then.
     */
    private boolean acceptingInput = true;

    /**
     * Picker grid adapter created by initAdapter; showGesturePicker needs it to exist first.
     */
    GesturePopAdapter gestureAdapter;

    /**
     * List taken from getFunctionItems in initAdapter. It holds the same FunctionItem objects as
     * functionItems.
     */
    List<FunctionItem> functionList = new ArrayList<FunctionItem>();
    /**
     * Maps raw gesture code to function key code. Each gesture holds at most one function, since a
     * key has one value, but several gestures may share a function. saveKeyMapping persists it.
     */
    HashMap<Integer, Integer> keyMapping = new HashMap<Integer, Integer>();


    /**
     * Only stored and passed to the floating window in bindViews.
     */
    private boolean verticalScreen = false;

    /**
     * Gesture switch. handleGesture overwrites it with its gestureEnabled argument on every call
     * that gets past the acceptingInput check.
     */
    private boolean useGesture = false;

    /**
     * Chooses where output goes: false sends prompts and keys to PromptWindow, true sends them to
     * the floating window.
     */
    private boolean floatingMode = false;

    /**
     * When true, handleGesture still refreshes window state but returns before mapping or acting
     * on the code.
     */
    private boolean forbidDispatchKey = false;

    /**
     * True from onPhoneRinging until onCallStarted or onPhoneHungUp. While it is true, mapKeyCode
     * turns 67 into end call and 68 into answer.
     */
    private boolean inCall = false;

    /**
     * Mute state that persists across calls. toggleMute and setMuted write it; the ring, call-end,
     * muteAudio and unmuteAudio paths act on audio only while it is true.
     */
    private boolean mute = false;

    /**
     * While true, handleKeyAction lets one KEYCODE_CALL (callKeyAllowed) or KEYCODE_ENDCALL
     * (endCallKeyAllowed) through and then clears the flag. onPhoneRinging sets both back to true for
     * each ring.
     */
    private boolean callKeyAllowed = true;
    private boolean endCallKeyAllowed = true;

    private GestureManager() {
    }

    /**
     * Builds the nine assignable functions with labels from the context's resources. It clears the
     * earlier list first, so repeated loads do not duplicate entries.
     */
    private void initFunctionItems(Context context) {
        FunctionItem itemNext = new FunctionItem(KeyEvent.KEYCODE_MEDIA_NEXT, "nextSong",
                context.getResources().getString(R.string.KEYCODE_NEXT_TRACK));
        FunctionItem itemPre = new FunctionItem(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "preSong",
                context.getResources().getString(R.string.KEYCODE_PREVIOUS_TRACK));

        FunctionItem itemMap = new FunctionItem(1504, "openMap",
                context.getResources().getString(R.string.KEYCODE_OPEN_MAP));
        FunctionItem itemSiri = new FunctionItem(1500, "openSiri",
                context.getResources().getString(R.string.KEYCODE_OPEN_SIRI));
        FunctionItem itemMusic = new FunctionItem(1507, "openNowPlaying",
                context.getResources().getString(R.string.KEYCODE_OPEN_MUSIC));
        FunctionItem itemPhone = new FunctionItem(1505, "openPhoneCall",
                context.getResources().getString(R.string.KEYCODE_OPEN_PHONE));
        FunctionItem itemHome = new FunctionItem(KeyEvent.KEYCODE_HOME, "goHome",
                context.getResources().getString(R.string.KEYCODE_BACK_HOME));
        FunctionItem itemPlayPause = new FunctionItem(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "mediaPlayOrPause",
                context.getResources().getString(R.string.KEYCODE_MEDIA_PLAY_OR_PAUSE));
        FunctionItem itemMute = new FunctionItem(1508, "volumeMuteOrRecover",
                context.getResources().getString(R.string.KEYCODE_VOLUME_MUTE_OR_RECOVER));

        functionItems.clear();
        functionItems.add(itemNext);
        functionItems.add(itemPre);
        functionItems.add(itemMap);
        functionItems.add(itemSiri);
        functionItems.add(itemMusic);
        functionItems.add(itemPhone);
        functionItems.add(itemHome);
        functionItems.add(itemPlayPause);
        functionItems.add(itemMute);
    }

    /**
     * Linear search by dispatched key code. Returns the first match, or null when no function has
     * that code.
     */
    private FunctionItem findFunctionItem(int keyCode) {
        for (FunctionItem funcItem : functionItems) {
            if (funcItem.keyCode == keyCode) {
                return funcItem;
            }
        }
        return null;
    }

    /**
     * Works like dispatchKey, but always reports to the floating window regardless of floatingMode
     * and also flashes the call status overlay. It is skipped entirely once acceptingInput is
     * cleared.
     */
    private void sendKeyWithFeedback(int keyCode) {
        if (acceptingInput) {
            acceptingInput = false;
            floatingWindow.onMediaKeyChanged(keyCode);
            showPhoneStatus(keyCode);
        }
    }

    /**
     * Both checks compare against phoneCallShown, so repeated calls with the same value leave the
     * view untouched.
     */
    private void setPhoneCallVisible(boolean show) {
        if (show && !phoneCallShown) {
            phoneCallView.setVisibility(View.VISIBLE);
            phoneCallShown = true;
        }

        if (!show && phoneCallShown) {
            phoneCallView.setVisibility(View.INVISIBLE);
            phoneCallShown = false;
        }
    }

    /**
     * Answer colours the overlay green and blocks raw 65 and 66; end call colours it red and lifts
     * both blocks. Any code then gets a 700 ms fade and is hidden after 700 ms.
     */
    private void showPhoneStatus(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                phoneBackground.setBackgroundColor(android.graphics.Color.GREEN);
                phoneIcon.setImageResource(R.drawable.icon_phone_on);
                gestureAllowed = false;
                phoneBackground.setVisibility(View.VISIBLE);
                phoneBackground.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_ENDCALL:
                phoneBackground.setBackgroundColor(android.graphics.Color.RED);
                phoneIcon.setImageResource(R.drawable.icon_phone_down);
                phoneUiAllowed = true;
                gestureAllowed = true;
                phoneBackground.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Alpha goes from 1 to 0 over 700 ms, matching the delayed GONE below, so the view
        // disappears as the fade ends.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(700);
        phoneBackground.setAnimation(animation);
        animation.start();

        phoneBackground.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneBackground.setVisibility(View.GONE);
            }
        }, 700);
    }

    /**
     * Sends one key to PromptWindow or, in floating mode, to the floating window. It closes
     * acceptingInput first, so further keys are dropped until setAcceptingInput(true).
     */
    private void dispatchKey(int keyCode) {
        if (acceptingInput) {
            acceptingInput = false;
            if (!floatingMode) {
                PromptWindow.getInstance().showKeyPrompt(keyCode);
            } else {
                floatingWindow.onMediaKeyChanged(keyCode);
            }
        }
    }

    public static GestureManager getInstance() {
        return INSTANCE;
    }

    private void initGestureSpecs() {
        GestureItem itemDown = new GestureItem(
                R.drawable.ic_gesture_to_down,
                66,
                "toDown");
        GestureItem itemUp = new GestureItem(
                R.drawable.ic_gesture_to_up,
                65,
                "toUp");
        GestureItem itemLeft = new GestureItem(
                R.drawable.ic_gesture_to_left,
                67,
                "toLeft");
        GestureItem itemRight = new GestureItem(
                R.drawable.ic_gesture_to_right,
                68,
                "toRight");
        GestureItem itemForward = new GestureItem(
                R.drawable.ic_gesture_to_forward,
                105,
                "toForward");

        gestureSpecs.clear();
        gestureSpecs.add(itemLeft);
        gestureSpecs.add(itemRight);
        gestureSpecs.add(itemDown);
        gestureSpecs.add(itemUp);
        gestureSpecs.add(itemForward);
    }

    private void saveKeyMapping() {
        ConfigManager.saveKeyCodeMap(keyMapping);
    }

    /**
     * Saves the current volume only when not yet muted, so a second toggle does not overwrite the
     * saved level with zero. Does nothing when the maximum volume is 0.
     */
    private void toggleMute() {
        if (!mute) {
            audioController.setSavedVolume(audioController.getVolume());
        }

        if (audioController.getMaxVolume() != 0) {

            if (!floatingMode) {
                // The branch follows the live volume, not the mute flag: a volume of 0 unmutes and
                // shows 1510, and any other volume mutes and shows 1509.
                if (audioController.getVolume() == 0) {// mute
                    audioController.unmute();
                    mute = false;
                    PromptWindow.getInstance().showKeyPrompt(1510);
                } else {
                    audioController.mute();
                    mute = true;
                    PromptWindow.getInstance().showKeyPrompt(1509);
                }
            } else {
                if (audioController.getVolume() == 0) {
                    audioController.unmute();
                    mute = false;
                    floatingWindow.onMediaKeyChanged(1510);
                } else {
                    audioController.mute();
                    mute = true;
                    floatingWindow.onMediaKeyChanged(1509);
                }

                // Floating mode also pushes the new flag to the floating window and to
                // PromptWindow.
                floatingWindow.setMute(mute);
                PromptWindow.getInstance().setMuteRestore(mute);
            }
        }

    }

    /**
     * Translates a raw gesture code into an action code. Codes 58 to 64 have fixed targets and
     * skip keyMapping. Every other code goes through keyMapping and is returned unchanged when
     * absent. Example: with default mappings, 68 outside a call becomes KEYCODE_MEDIA_NEXT.
     */
    public int mapKeyCode(int keyCode) {
        // 左右上下方向手势
        switch (keyCode) {
            case 58:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case 59:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case 60:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case 61:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case 62:
                keyCode = 66;
                break;
            case 63:
                keyCode = 1501;
                break;
            case 64:
                keyCode = 1502;
                break;
            // 通话中：左滑挂断，右滑接听
            case 67:
                // With no break outside a call, 67 falls into the 68 test, which also fails, and
                // then into default, so it uses keyMapping; by default 67 becomes 1507.
                if (inCall) {
                    keyCode = KeyEvent.KEYCODE_ENDCALL;
                    break;
                }
            // Reached directly for 68, or by fall-through from 67 outside a call.
            case 68:
                if (inCall) {
                    keyCode = KeyEvent.KEYCODE_CALL;
                    break;
                }
            default:
                // With default mappings, 66 becomes KEYCODE_HOME and 65 becomes 1500.
                if (keyMapping.containsKey(keyCode)) {
                    keyCode = keyMapping.get(keyCode);
                }
                break;
        }

        return keyCode;

    }

    /**
     * For each function, finds the gesture mapped to it by reverse lookup and writes that
     * gesture's icon and name into the shared FunctionItem, or 0 and empty when unassigned.
     * Returns them in a new list.
     */
    public List<FunctionItem> getFunctionItems() {
        List<FunctionItem> items = new ArrayList<FunctionItem>();

        for (FunctionItem data : functionItems) {
            // When several gestures map to one function, the first in HashMap iteration order
            // wins.
            int gestureKey = findKeyByValue(data.keyCode);
            String value = "";
            if (gestureKey != -1) {
                GestureItem gestureItem = findGestureSpec(gestureKey);
                data.setGestureResId(gestureItem.getResId());
                value = gestureItem.name;
            } else {
                data.setGestureResId(0);
            }
            data.setGestureType(value);
            items.add(data);
        }

        return items;
    }

    // 结合 初始化
    public void bindViews(Activity activity, VPlayer decorView, boolean isVertical) {
        // Must run before any path that reaches phoneCallView, phoneBackground, phoneIcon or
        // floatingWindow, since those are only assigned here from the decor view.
        this.activity = activity;
        this.verticalScreen = isVertical;
        phoneCallView = decorView.findViewById(R.id.iv_phone_call);
        phoneBackground = decorView.findViewById(R.id.rl_phone_bg);
        phoneIcon = decorView.findViewById(R.id.iv_phone_bg);
        floatingWindow = decorView.findViewById(R.id.fwv_sv);
        floatingWindow.setVerticalScreen(isVertical);
    }

    /**
     * Requires loadKeyMapping first, since getFunctionItems reads functionItems and keyMapping.
     */
    public void initAdapter(Context context) {
        gestureAdapter = new GesturePopAdapter(context);
        functionList = getFunctionItems();
        gestureAdapter.setItems(functionList);
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * 显示手势弹窗
     *
     * @param context
     */
    public void showGesturePicker(Context context, GestureItem gesture, DismissListener listener) {
        // Builds a dialog with a 0.7 dim behind it. It shows the gesture's icon when its id is
        // positive, plus the function grid from initAdapter.
        Dialog dialog = new Dialog(context, R.style.ToConnectBTDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_gesture_pop, null, false);
        ViewUtil.collectViewIds(contentView, new ArrayList());
        ViewUtil.scaleViews(ConfigManager.getScale(), contentView);
        dialog.setContentView(contentView);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(attributes);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        ImageView ivGesture = dialog.findViewById(R.id.iv_left);
        // Captured as final for the click listener, which compares each function's icon id against
        // it to tell whether that function already carries this gesture.
        final int resId = gesture.gestureResId;
        if (resId > 0) ivGesture.setImageResource(resId);

        GridView gv = dialog.findViewById(R.id.gv_to_set_gesture);
        gv.setAdapter(gestureAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GesturePopAdapter adapter = (GesturePopAdapter) parent.getAdapter();
                FunctionItem data = (FunctionItem) adapter.getItem(position);

                Logger.info("GestureManager", " onItemClick, data:" + data);

                GesturePopAdapter.ViewHolder viewHolder = (GesturePopAdapter.ViewHolder) view.getTag();
                // Unassigned function: it receives this gesture, and the gesture code is mapped to
                // its key code, replacing any earlier function for this gesture in keyMapping;
                // then the mapping is persisted.
                if (data.getGestureResId() == 0) {

                    adapter.clearItemByName(gesture.name);
                    data.setGestureType(gesture.name);
                    data.setGestureResId(resId);
                    keyMapping.put(gesture.keyCode, data.keyCode);
                    saveKeyMapping();

                } else if (data.getGestureResId() == resId) {
                    // The function already holds this gesture's icon, so both the item and the
                    // mapping are unassigned. A function held by another gesture is left as is.
                    data.setGestureResId(0);
                    data.setGestureType("");
                    keyMapping.remove(gesture.keyCode);
                    saveKeyMapping();
                } else if (data.getGestureResId() != 0) {
                    data.getGestureResId();
                }

                // Redraws the grid after either change.
                adapter.notifyDataSetChanged();
            }
        });

        // Dismissal is reported to the optional listener; a null listener is skipped.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        dialog.show();
    }

    public void setAudioController(AudioController controller) {
        this.audioController = controller;
    }

    public void setKeyEventListener(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    /**
     * 手势管理 获取手势列表
     *
     * @return
     */
    public List<GestureItem> getGestureSpecs() {
        // Returns the shared GestureItem objects in list order, with funcDesc set to the mapped
        // function's label, or empty when the gesture has no mapping.
        List<GestureItem> items = new ArrayList<GestureItem>();

        for (GestureItem data : gestureSpecs) {
            String funcDesc = "";
            if (keyMapping.containsKey(data.keyCode)) {
                int mappedKey = getMappedKeyCode(data.keyCode);
                FunctionItem functionItem = findFunctionItem(mappedKey);
                if (functionItem != null) {
                    funcDesc = functionItem.functionDesc;
                    data.funcDesc = funcDesc;
                }
            } else {
                data.funcDesc = funcDesc;
            }

            items.add(data);
        }

        return items;
    }

    /**
     * 手势管理 加载默认手势配置
     *
     * @param context
     */
    public void loadKeyMapping(Context context) {
        // A stored mapping replaces everything. With none stored, four defaults apply: 66 to
        // KEYCODE_HOME, 65 to 1500, 68 to KEYCODE_MEDIA_NEXT and 67 to 1507. Both paths clear
        // first, so no stale entries remain.
        HashMap<Integer, Integer> keyCodeRefs = ConfigManager.getKeyRefs();
        if (keyCodeRefs == null) {
            keyMapping.clear();
            keyMapping.put(66, KeyEvent.KEYCODE_HOME);
            keyMapping.put(65, 1500);
            keyMapping.put(68, KeyEvent.KEYCODE_MEDIA_NEXT);
            keyMapping.put(67, 1507);
        } else {
            keyMapping.clear();
            keyMapping.putAll(keyCodeRefs);
        }

        // The lists are rebuilt after the mapping, so later getFunctionItems and getGestureSpecs
        // calls see fresh objects.
        initFunctionItems(context);
        initGestureSpecs();
    }

    public void setCallActive(boolean active) {
        this.callActive = active;
    }

    /**
     * Overrides both gesture blocks at once; the phone callbacks later overwrite them again.
     */
    public void setPhoneFlags(boolean allowGesture, boolean allowPhoneUi) {
        this.gestureAllowed = allowGesture;
        this.phoneUiAllowed = allowPhoneUi;
    }

    // 手势处理
    public void handleGesture(int keyCode, boolean gestureMode, boolean gestureEnabled, boolean showIcon) {
        // Window state is refreshed on every call, before the forbidDispatchKey check, so the
        // active surface is set up even when dispatch is forbidden.
        if (floatingMode) {
            floatingWindow.setVisibility(View.VISIBLE);
            floatingWindow.setCanUseGestureAndKnob(useGesture);
            floatingWindow.setMvDealer(audioController);
        } else {
            if (useGesture) PromptWindow.getInstance().show();
            PromptWindow.getInstance().setGestureOn(useGesture);
            PromptWindow.getInstance().setAudioControl(audioController);
        }

        if (forbidDispatchKey) return;

        // Recorded only for codes that pass the forbid check; onPhoneRinging measures its 10
        // second window from it.
        lastGestureTime = System.currentTimeMillis();
        int action = mapKeyCode(keyCode);

        // 音量调节
        if (gestureEnabled && action == 69 && gestureMode) {
            // A mapped 69 passes -1 and 104 passes 1 to the volume display. This happens on DOWN
            // only and before the acceptingInput check, so volume still responds while other keys
            // are blocked.
            PhoneCallOverlay.getInstance().setHandled(false);
            if (floatingMode) {
                floatingWindow.onVolumeChanged(-1, 0);
            } else {
                PromptWindow.getInstance().showVolumeRing(-1, 0);
            }
        } else if (gestureEnabled && action == 104 && gestureMode) {
            PhoneCallOverlay.getInstance().setHandled(false);
            if (floatingMode) {
                floatingWindow.onVolumeChanged(1, 0);
            } else {
                PromptWindow.getInstance().showVolumeRing(1, 0);
            }
        }

        // DOWN handling stops while acceptingInput is closed; UP events continue.
        if (gestureMode && !acceptingInput) return;

        // Updated only past that gate, so one call with gestureEnabled false turns gestures off
        // for later calls too.
        useGesture = gestureEnabled;

        // The raw codes are checked, so the block holds whatever those gestures are mapped to.
        if (!gestureAllowed && (keyCode == 65 || keyCode == 66)) {
            return;
        }

        if (!phoneUiAllowed && (keyCode == 67 || keyCode == 68)) {
            return;
        }

        // The lookup uses the raw code. Codes without a GestureItem skip the key action, keep
        // consumeSignal true and never reach the listener.
        GestureItem gestureItem = findGestureSpec(keyCode);
        boolean consumeSignal = true;
        // With gestures off, only the prompt is shown and nothing is dispatched.
        if (!useGesture) {
            if (!floatingMode) {
                PromptWindow.getInstance().showPrompt(true);
            } else {
                floatingWindow.refreshPrompt(true);
            }
            return;
        }
        // Code 108 shows the prompt only when PhoneCallOverlay reports the event as unhandled.
        if (keyCode == 108) {
            if (!PhoneCallOverlay.getInstance().isHandled()) {
                if (!floatingMode) {
                    PromptWindow.getInstance().showPrompt(true);
                } else {
                    floatingWindow.refreshPrompt(true);
                }
            }
        } else if (gestureItem != null && gestureMode) {
            if (!floatingMode) {
                PromptWindow.getInstance().showPrompt(false);
            } else {
                floatingWindow.refreshPrompt(false);
            }
        }

        // DOWN runs the action and, when showIcon is set, shows the gesture's arrow and plays its
        // sound. UP goes to handleKeyAction, which returns false for UP at once.
        if (gestureItem != null) {
            if (gestureMode) {
                consumeSignal = handleKeyAction(activity, null, action, "DOWN");
                if (showIcon) {
                    if (!floatingMode) {
                        PromptWindow.getInstance().showFloatView(gestureItem.name);
                    } else {
                        floatingWindow.showArrow(gestureItem.name);
                    }

                    SoundEffectPlayer.getInstance().play(gestureItem.name);
                }
            } else {
                consumeSignal = handleKeyAction(activity, null, action, "UP");
            }
        }
        // Unconsumed actions go to the listener, except 1508: on DOWN it toggles mute locally
        // instead, and on UP it is dropped. Example: a default right swipe outside a call sends
        // DOWN with KEYCODE_MEDIA_NEXT.
        if (!consumeSignal) {
            if (gestureMode) {//Down
                if (action == 1508) {
                    toggleMute();
                } else {
                    keyEventListener.onGestureKey("DOWN", action);
                }
            } else {//up
                if (action != 1508) {
                    keyEventListener.onGestureKey("UP", action);
                }
            }
        }
    }

    public boolean handleKeyAction(Context context, Handler handler, int keyCode, String type) {

        // Returns true only for 69 and 104 on DOWN, marking them consumed so handleGesture does
        // not forward them. Every other action is dispatched where allowed and returns false, so
        // it is also forwarded. UP returns before touching PhoneCallOverlay.
        if (TextUtils.equals(type, "UP")) return false;
        PhoneCallOverlay.getInstance().setHandled(false);
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:// 返回桌面
                dispatchKey(KeyEvent.KEYCODE_HOME);
                return false;
            case 69:
            case 104:
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE://播放暂停
                dispatchKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                return false;
            case 1500://开启siri
                dispatchKey(1500);
                return false;
            case KeyEvent.KEYCODE_CALL:
                if (!callKeyAllowed) return false;
                callKeyAllowed = false;
                sendKeyWithFeedback(KeyEvent.KEYCODE_CALL);
                return false;
            case KeyEvent.KEYCODE_ENDCALL:
                if (!endCallKeyAllowed) return false;
                endCallKeyAllowed = false;
                sendKeyWithFeedback(KeyEvent.KEYCODE_ENDCALL);
                return false;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                dispatchKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                return false;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                dispatchKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                return false;
            case 1504://打开地图
                // 1504, 1505 and 1507 are dispatched only when the connection name contains the
                // tested substring. Either way they return false and still reach the listener.
                if (AppState.getInstance().getConnectionName().contains("carplay")) {
                    dispatchKey(1504);
                }
                return false;
            case 1505://打开电话
                if (AppState.getInstance().getConnectionName().contains("carplay")) {
                    dispatchKey(1505);
                }
                return false;
            case 1507://打开音乐
                if (AppState.getInstance().getConnectionName().contains("carplay")) {
                    dispatchKey(1507);
                }
                return false;
            case 1508:
                dispatchKey(1508);
                return false;
            default:
                // Unknown actions dispatch -1, which still closes acceptingInput.
                dispatchKey(-1);
                return false;
        }
    }

    /**
     * Returns the function key code for a raw gesture code, or -1 when the code is unmapped.
     */
    public int getMappedKeyCode(int originalKeyCode) {
        if (keyMapping.containsKey(originalKeyCode)) {
            return keyMapping.get(originalKeyCode);
        }

        return -1;
    }

    /**
     * 保存手势数据
     */
    public static class GestureItem {

        /**
         * Stores the icon, raw gesture code and name. funcDesc stays null until getGestureSpecs
         * fills it.
         */
        public GestureItem(int gestureResId, int keyCode, String name) {
            this.gestureResId = gestureResId;
            this.keyCode = keyCode;
            this.name = name;
        }

        /**
         * 手势图标
         */
        public int gestureResId;
        /**
         * 手势类型
         */
        public int keyCode;
        /**
         * 手势名称
         */
        public String name;
         /**
         * 功能描述
         */
        public String funcDesc;

        public String getFuncDesc() {
            return funcDesc;
        }

        public int getResId() {
            return gestureResId;
        }

        @Override
        public String toString() {
            return "ItemData{" +
                    "gestureResId=" + gestureResId +
                    ", gestureType='" + name + '\'' +
                    ", funcDesc='" + funcDesc + '\'' +
                    '}';
        }
    }

    /**
     * 可设置功能列表中保存的数据
     */
    public static class FunctionItem {

        /**
         * Stores keyCode and functionDesc. gestureResId starts at 0, which the picker treats as
         * unassigned, and gestureType stays null until it is set.
         */
        public FunctionItem(int keyCode, String name, String functionDesc) {
            this.keyCode = keyCode;
            this.functionDesc = functionDesc;
        }
        /**
         * 手势图标
         */
        public int gestureResId;
        /**
         * 手势对应的类型
         */
        public String gestureType;
        /**
         * 功能描述
         */
        public String functionDesc;

        public int keyCode;


        public String getDescription() {
            return functionDesc;
        }

        public void setGestureResId(int gestureResId) {
            this.gestureResId = gestureResId;
        }

        public void setGestureType(String gestureType) {
            this.gestureType = gestureType;
        }

        public int getGestureResId() {
            return gestureResId;
        }

        @Override
        public String toString() {
            return "ItemData{" +
                    "gestureResId=" + gestureResId +
                    ", gestureType='" + gestureType + '\'' +
                    ", functionDesc='" + functionDesc + '\'' +
                    '}';
        }
    }

    /**
     * Reverse lookup in keyMapping. containsValue rules out a miss first; then the first matching
     * key in HashMap iteration order is returned, or -1. The Integer is unboxed for ==, so values
     * compare numerically.
     */
    public int findKeyByValue(int value) {

        if (keyMapping.containsValue(value)) {
            for (Map.Entry<Integer, Integer> entry : keyMapping.entrySet()) {
                if (entry.getValue() == value) {
                    return entry.getKey(); // 找到键，返回它
                }
            }
        }

        return -1;
    }

    /**
     * Answering ends the ringing state: 67 and 68 stop meaning call keys, and raw 65 to 68 stay
     * blocked until hang-up or call end.
     */
    public void onCallStarted() {
        floatingWindow.setPhoneRingOn(false);
        floatingWindow.setPhoneCallOn(true);
        setPhoneCallVisible(false);
        inCall = false;
        phoneUiAllowed = false;
        gestureAllowed = false;
    }

    public boolean isCallActive() {
        return callActive;
    }

    /**
     * Linear search by raw gesture code; returns null when the code is not one of the five
     * gestures.
     */
    public GestureItem findGestureSpec(int keyCode) {
        for (GestureItem gestureItem : gestureSpecs) {
            if (gestureItem.keyCode == keyCode) {
                return gestureItem;  // 找到匹配的 keyCode，返回相应的 GestureItem
            }
        }
        return null;
    }

    public void setMuted(boolean mute) {
        this.mute = mute;
    }

    /**
     * Clears the call indicator, reopens raw 65 to 68 and leaves call mode, so 67 and 68 go back
     * through keyMapping.
     */
    public void onPhoneHungUp(boolean show) {
        floatingWindow.setPhoneCallOn(false);
        phoneUiAllowed = true;
        gestureAllowed = true;
        inCall = false;
    }

    /**
     * Unmutes without clearing mute, so onCallEnded can mute again, and re-arms both call keys. If
     * the last gesture was under 10 seconds ago, gesture users get the call view with raw 65 and
     * 66 blocked, and others get the knob; otherwise callActive is cleared. Example: a gesture 3 s
     * before the ring shows the view.
     */
    public void onPhoneRinging() {
        if (mute) {
            audioController.unmute();
        }
        inCall = true;
        callKeyAllowed = true;
        endCallKeyAllowed = true;
        floatingWindow.setPhoneRingOn(true);
        if (System.currentTimeMillis() - lastGestureTime < 10000) {
            if (useGesture) {
                setPhoneCallVisible(true);
                gestureAllowed = false;
            } else {
                PhoneCallOverlay.getInstance().setKnobVisible(true);
            }
        } else {
            callActive = false;
        }

    }

    /**
     * Routes through setPhoneCallVisible, which changes the view only when the state differs.
     */
    public void setPhoneCallShown(boolean visible) {
        setPhoneCallVisible(visible);
        phoneCallShown = visible;
    }

    /**
     * Mutes again if the mute flag is still set, hides the call view and reopens raw 65 to 68.
     */
    public void onCallEnded() {
        if (mute) {
            audioController.mute();
        }
        floatingWindow.setPhoneCallOn(false);
        setPhoneCallVisible(false);
        phoneUiAllowed = true;
        gestureAllowed = true;
    }

    /**
     * Also notifies the listener, so setKeyEventListener must run first.
     */
    public void setGestureEnabled(boolean enabled) {
        this.useGesture = enabled;
        keyEventListener.onGestureEnabledChange(enabled);
    }

    /**
     * With forbidDispatch true, handleGesture returns right after refreshing the window.
     */
    public void setFloatingMode(boolean floating, boolean forbidDispatch) {
        this.floatingMode = floating;
        this.forbidDispatchKey = forbidDispatch;
    }

    public void setAcceptingInput(boolean accepting) {
        this.acceptingInput = accepting;
    }

    /**
     * muteAudio and unmuteAudio act only while the mute flag is set and leave the flag unchanged.
     */
    public void muteAudio() {
        if(mute) {
            audioController.mute();
        }
    }

    public void unmuteAudio() {
        if(mute) {
            audioController.unmute();
        }
    }
}
