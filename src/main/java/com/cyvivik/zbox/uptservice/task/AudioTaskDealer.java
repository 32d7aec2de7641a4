/*
 * Routes audio playback and microphone capture for the connected device through one process-wide
 * instance. The instance holds a main decoder, an alt decoder, the audio focus state and a media
 * session. The connection drives it through playAudio, playAltAudio, stopAudio, stopAltAudio and
 * onMicRequest. init must run first, because it supplies the audio manager, decoders, context and
 * handler; until it runs, focus requests, focus release and media-button registration return
 * early. Main focus changes toggle the command sink's active flag and the media session. The alt
 * stream takes transient duckable focus and gives it back when its decoder reports the end.
 */
package com.cyvivik.zbox.uptservice.task;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.zjintelligent.commonlib.utils.log.Logger;

import app.box.core.audio.AudioSink;
import app.audio.AudioDecoder;
import app.audio.MicRecorder;
import app.audio.MicRecorder2;
import app.listener.CommandSink;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.notice.ContextUtils;
import app.util.SystemUtils;
import dalvik.system.BaseDexClassLoader;

public class AudioTaskDealer implements ZboxConnection.AudioListener {


    /**
     * Set only by the first effective init call and shared with both decoders and the recorders;
     * main focus gain and loss switch it active or inactive.
     */
    CommandSink audioCallback;

    /**
     * Listener for the main focus requested in requestAudioFocus. Every change is first stored as
     * AppState's mode, so requestAudioFocus and abandonMainFocus read and reset the same value
     * this listener writes.
     */
    AudioManager.OnAudioFocusChangeListener mainFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.d("zj", "Main  focusChange:" + focusChange);
            AppState.getInstance().setMode(focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (audioCallback != null) {
                        audioCallback.setActive(true);
                    }
                    if (mainPlayer != null) {
                        mainPlayer.restoreVolume();

                    }
                    Logger.d("zj", "unRegMediaBtnReceiver " );
                    // A fresh media session is built on each gain, so hardware media keys reach
                    // sendMediaKey again after focus returns.
                    registerMediaButtonReceiver();

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (audioCallback != null) {
                        audioCallback.setActive(false);
                    }
                    Logger.d("zj", "unRegMediaBtnReceiver " );
                    unregisterMediaButtonReceiver();
                    break;
                // When another app only asks to duck, listening mode deactivates the sink
                // outright, while otherwise only the main decoder's volume is lowered; the media
                // session stays registered in both cases.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (ConfigManager.isListeningMode()) {
                        //不降低音量 直接停止音频
                        if (audioCallback != null) {
                            audioCallback.setActive(false);
                        }
                    } else {
                        //降低音量
                        if (mainPlayer != null) {
                            mainPlayer.duckVolume();

                        }
                    }

                    break;
            }
        }
    };
    MediaSessionCompat mediaSession;


    /**
     * Returns false when the library path is empty or the file's MD5 differs from the expected
     * digest; the digest comparison ignores case. Returns true without checking when the class
     * loader is null.
     */
    private boolean verifyNativeLib() {
        BaseDexClassLoader classLoader = (BaseDexClassLoader) AppApplication.getInstance().getApplicationContext().getClassLoader();
        if (classLoader == null) {
            return true;
        }
        String libPath = classLoader.findLibrary("zjaudio_jni");
        if (TextUtils.isEmpty(libPath)) {
            return false;
        }
        String md5Str = SystemUtils.md5OfFile(libPath);
        String CORDOVA_VALID_CHK_MD5 = "6888a8d77e0f9cde6134865a66477373";
        if (!CORDOVA_VALID_CHK_MD5.equalsIgnoreCase(md5Str)) {
            Logger.d("zj", "checkLibsExist fail.");
            return false;
        }
        return true;
    }

    /**
     * Listener for the alt stream's transient focus; it only logs, so focus changes never pause or
     * duck the alt decoder.
     */
    AudioManager.OnAudioFocusChangeListener altFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.d("zj", "Alt   focusChange:" + focusChange);
        }
    };
    private AudioManager audioManager;
    private AudioDecoder mainPlayer, altPlayer;
    private static AudioTaskDealer instance;
    private Handler mainHandler;
    private Context context;
    private Object initLock = new Object();
    /**
     * Kept within 0 to 15 by setVolume, and is 0 while muted; the constructor replaces the default
     * 5 with the cached value.
     */
    private float volume = 5;
    /**
     * While set, setVolume gives the alt decoder the cached volume instead of the new value.
     */
    private boolean muted = false;
    public MicRecorder aecMicSession;
    public MicRecorder2 plainMicTask;
    /**
     * Written by loadAecLib during construction; picks which recorder onMicRequest uses.
     */
    public static boolean aecEnabled = false;
    /**
     * Handed to whichever recorder onMicRequest starts; it broadcasts a MODE_CHANGE intent
     * carrying the request or release mode.
     */
    MicModeListener micModeListener = new MicModeListener() {
        @Override
        public void onRequestMic() {
            ContextUtils.sendModeBroadcast(AppApplication.getInstance().getApplicationContext(), "com.cyvivik.zbox.MODE_CHANGE", "MODE_REQUEST_MIC");
        }

        @Override
        public void onReleaseMic() {
            ContextUtils.sendModeBroadcast(AppApplication.getInstance().getApplicationContext(), "com.cyvivik.zbox.MODE_CHANGE", "MODE_RELEASE_MIC");
        }
    };
    AudioDecoder.DecodeCallback mainPlayerCallback = new AudioDecoder.DecodeCallback() {
        @Override
        public void onDecodeStart() {
            Log.i("zj", "main audio onStart, ");
        }

        @Override
        public void onDecodeEnd() {
        }

        @Override
        public void onSilenceDetected(boolean isSilence) {

        }
    };
    /**
     * Ending the alt stream gives back the transient focus that playAltAudio requested.
     */
    AudioDecoder.DecodeCallback altPlayerCallback = new AudioDecoder.DecodeCallback() {
        @Override
        public void onDecodeStart() {
        }

        @Override
        public void onDecodeEnd() {
            abandonAltFocus();
        }

        @Override
        public void onSilenceDetected(boolean isSilence) {

        }
    };

    /**
     * Forwards the action ("DOWN" or "UP") and the key code to the audio sink's controller; the
     * key is dropped with a log while the sink or its controller is missing.
     */
    private void sendMediaKey(String act, int code) {
        AudioSink client = AppState.getInstance().getAudioSink();
        if (client == null || client.getController() == null) {
            Log.i("AudioTaskDealer", "sendKeyEvent logicManager not init");
            return;
        }
        client.getController().sendKey(act, code);
    }

    public interface MicModeListener {
        void onRequestMic();

        void onReleaseMic();
    }

    /**
     * Enables AEC only on API 17 or later and only after verifyNativeLib passes and the library
     * loads; an Exception from the check or the load leaves aecEnabled false.
     */
    private void loadAecLib() {
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                if (!verifyNativeLib()) {
                    aecEnabled = false;
                    return;
                }
                System.loadLibrary("zjaudio_jni");
                aecEnabled = true;
            }else {
                aecEnabled=false;
            }

        } catch (Exception e) {
            Logger.d("zj", "load libs Err!");
            aecEnabled = false;
            Logger.e("zj", "loadCordLib Err: ", e);
        }
        Logger.d("zj", " loadCordLib isToAecOpt:"+aecEnabled );

    }

    /**
     * A cached volume below -0.1 is reset to 5 before it is read, so the first value is never
     * negative.
     */
    private AudioTaskDealer() {
        loadAecLib();
        if (ConfigManager.getVolume() < -0.1) {
            ConfigManager.setCacheVolume(5);
        }
        volume = ConfigManager.getVolume();
        // The players are created in init, so on first construction they are still null and this
        // call changes nothing; init applies the volume once they exist.
        applyVolume();
    }


    /**
     * Lazily creates the single instance on the first call, and that creation also loads the
     * native library.
     */
    public static AudioTaskDealer getInstance() {
        if (instance == null) {
            instance = new AudioTaskDealer();
        }
        return instance;
    }

    @Override
    public void onMicRequest() {
        if (aecEnabled) {
            if (aecMicSession == null || !aecMicSession.isRecording()) {
                if (AppApplication.getTopActivity() == null && !AppState.getInstance().getConnectionName().equals("carplay")) {
                    Logger.d("AudioTaskDealer", " mic invoke page show! ");
                    MainActivity.openMain(AppApplication.getInstance());
                }

                aecMicSession = MicRecorder.getInstance(audioCallback);
                aecMicSession.bindDecoder(mainPlayer, ConfigManager.isMicGain());
                aecMicSession.setCallback(micModeListener);
                aecMicSession.startRecording();
            }
        } else {
            if (plainMicTask == null || !plainMicTask.isRecording()) {
                plainMicTask = MicRecorder2.getInstance(audioCallback);
                plainMicTask.setListener(micModeListener);
                plainMicTask.start();
            }
        }
    }

    /**
     * Values outside 0..15 are rejected. The cache is written only when the integer part changes
     * by at least one, or when v is 0 or 15. For example, going from 5.0 to 5.7 stays in memory
     * only, 5.7 to 6.2 (int 5 to 6) is persisted, and 15 is always persisted.
     */
    public void setVolume(float v) {
        if (v < 0 || v > 15) {
            Logger.d("zj", "setAudioVolume Err! v:" + v);
            return;
        }
        if (Math.abs((int) v - (int) volume) >= 1 || v == 0 || v == 15) {
            ConfigManager.setCacheVolume(v);
        }
        this.volume = v;
        if (mainPlayer != null) {
            if (volume <= 0) {
                mainPlayer.setVolumeLevel(0);
            } else {
                mainPlayer.setVolumeLevel(volume);
            }
        }

        // While muted, the alt decoder takes the cached volume, clamped to 0 when not positive,
        // rather than v.
        if (altPlayer != null ) {
            if (muted) {
                altPlayer.setVolumeLevel(ConfigManager.getVolume() <= 0 ? 0 : ConfigManager.getVolume());
            } else {

                if (volume <= 0) {
                    altPlayer.setVolumeLevel(0);
                } else {
                    altPlayer.setVolumeLevel(this.volume);
                }
            }
        }

    }

    /**
     * Only the first call, made while context is still null, takes effect; later calls are ignored
     * even with a different sink or handler. The lock keeps two threads from creating two decoder
     * pairs.
     */
    public void init(CommandSink c, Context context, Handler handler) {
        synchronized (initLock) {
            if (this.context == null) {
                audioCallback = c;
                this.context = context;
                this.mainHandler = handler;
                audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                mainPlayer = new AudioDecoder(audioCallback, false, mainPlayerCallback);
                altPlayer = new AudioDecoder(audioCallback, true, altPlayerCallback);
                applyVolume();
            }
        }
    }

    /**
     * A long-term request asks for permanent GAIN, and only when neither a call nor Siri is
     * active. A short request asks for GAIN_TRANSIENT, only during a call or Siri, and only if the
     * mode is not already GAIN. A granted request sets the mode to GAIN and, when long-term,
     * registers the media session. A refused request sets the mode to 0, and the early returns
     * leave the mode unchanged.
     */
    public void requestAudioFocus(boolean longTerm) {
        if (audioManager == null)
            return;
        boolean isPhoneCalling = AppState.getInstance().isPhoneCalling();
        boolean isSiriAllow = AppState.getInstance().isSiriAllowed();
        boolean isOpenMAF = isPhoneCalling || isSiriAllow;
        int res = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (longTerm) {
            //正常中控主音频：

            //打电话/siri情况下，不申请主音频AF
            if (isOpenMAF) {
                return;
            }
            res = audioManager.requestAudioFocus(mainFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Logger.d("zj", " reqAudioFocus, req long res:" + res);
        } else {

            if (!isOpenMAF) {
                return;
            }
            if (AppState.getInstance().getMode() == AudioManager.AUDIOFOCUS_GAIN) {
                Logger.d("AudioTaskDealer", " reqAudioFocus, wants req short, but already has MAF!! ");
                return;
            }
            //打电话/siri情况下，申请主音频AF，并允许短暂失焦
            res = audioManager.requestAudioFocus(mainFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Logger.d("zj", " reqAudioFocus, req short res:" + res);
            AppState.getInstance().setUnusedValue(2);
        }
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AppState.getInstance().setMode(AudioManager.AUDIOFOCUS_GAIN);
            if (longTerm) {
                registerMediaButtonReceiver();
            }
        } else {
            AppState.getInstance().setMode(0);
        }
    }

    /**
     * Starts the alt decoder whatever the focus result is; it reads audioManager, which only init
     * sets.
     */
    @Override
    public void playAltAudio() {
        Logger.d("zj", " Alt audio begin. ");
        int rs = audioManager.requestAudioFocus(altFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        Logger.d("AudioTaskDealer", " req Alt AF rs:" + rs);
        if (altPlayer != null)
            altPlayer.start();
    }


    /**
     * Main focus is abandoned only when no activity is on top, so it is kept while the app's
     * screen is showing.
     */
    @Override
    public void stopAudio() {
        Logger.d("zj", "onAudioDataStop....");
        if (AppApplication.getTopActivity() == null) {
            int ss = this.abandonMainFocus();
            Logger.d("zj", "onAudioDataStop....audioFocus rs:" + ss);
        }

        if (mainPlayer != null)
            mainPlayer.stop();
    }

    /**
     * During a call or Siri, no focus is requested here and the decoder starts directly.
     */
    @Override
    public void playAudio() {
        boolean isPhoneCalling = AppState.getInstance().isPhoneCalling();
        boolean isSiriAllow = AppState.getInstance().isSiriAllowed();
        Logger.d("zj", " M audio begin. toPlayAudio.... pc:" + isPhoneCalling + ", s:" + isSiriAllow);
        if (!(isPhoneCalling || isSiriAllow)) {
            requestAudioFocus(true);

        }

        if (mainPlayer != null)
            mainPlayer.start();
    }

    @Override
    public void stopAltAudio() {
        if (altPlayer != null)
            altPlayer.stop();
    }

    public void abandonAltFocus() {
        if (audioManager != null) {
            int  rs=audioManager.abandonAudioFocus(altFocusListener);
            Logger.d("zj", " release AAF, res:" + rs);

        }
    }

    /**
     * Returns AudioManager's result, or -1 before init; the mode is reset to 0 only when focus is
     * actually abandoned.
     */
    public int abandonMainFocus() {
        int rs=-1;
        if (audioManager != null) {
            rs=audioManager.abandonAudioFocus(mainFocusListener);
            AppState.getInstance().setMode(0);
            Logger.d("zj", " release M-AF, res:" + rs);
        }
       return rs;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Pushes the stored volume into both decoders without setVolume's zero clamp and without
     * checking muted.
     */
    public void applyVolume() {
        if (mainPlayer != null)
            mainPlayer.setVolumeLevel(volume);
        if (altPlayer != null)
            altPlayer.setVolumeLevel(volume);
    }

    /**
     * Deactivates the sink only after init has set the context, when the AudioSink singleton has a
     * controller and the sink is set.
     */
    public void notifyStopAudio() {
        Logger.d("zj", "notifyToStopAudio....");
        if (context != null && AudioSink.getInstance(context).getController() != null && audioCallback != null)
            audioCallback.setActive(false);

    }

    /**
     * Below API 21 nothing is registered; otherwise the session is built on the handler thread.
     */
    public void registerMediaButtonReceiver() {
        Log.i("AudioTaskDealer", " reg-MB-Receiver");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("AudioTaskDealer", "regMediaBtnReceiver: os-ver < 21 return!");
            return;
        }
        postMediaButtonRegistration();
    }

    /**
     * The session is built on the handler's thread, and nothing is registered without a context
     * and a handler. Each call releases the previous session and creates a new one.
     */
    private void postMediaButtonRegistration() {
        if (context == null || mainHandler == null) {
            Log.e("AudioTaskDealer", "mainThreadReg return! mctx_null: " + (context == null) + ", mainH_null: " + (mainHandler == null));
            return;
        }
        mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaSession != null) {
                        mediaSession.setActive(false);
                        mediaSession.release();
                    }
                    mediaSession = new MediaSessionCompat(context, "testMs");
                    mediaSession.setCallback(new MediaSessionCompat.Callback() {
                        @Override
                        public boolean onMediaButtonEvent(Intent intent) {
                            Log.i("AudioTaskDealer", " on-MB-Event, ");
                            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            if (keyEvent == null) {
                                Log.i("AudioTaskDealer", " keyEvent null, return!");
                                return false;
                            }
                            // Only these eight transport keys are forwarded; any other key code
                            // returns false and is left unconsumed.
                            switch (keyEvent.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    int code = keyEvent.getKeyCode();
                                    String currentAction = "";
                                    int action = keyEvent.getAction();
                                    if (KeyEvent.ACTION_DOWN == action) {
                                        currentAction = "DOWN";
                                    } else if (KeyEvent.ACTION_UP == action) {
                                        currentAction = "UP";
                                    } else {
                                        // Actions other than down and up are consumed but not
                                        // forwarded.
                                        return true;
                                    }
                                    sendMediaKey(currentAction, code);
                                    return true;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    mediaSession.setActive(true);
                    Log.i("AudioTaskDealer", " reg-MB-Receiver");
                }
            });
    }

    public void resumeMainAudio() {
        if (audioCallback != null)
            audioCallback.setActive(true);
    }

    /**
     * Posted to the same handler as registration, so it runs after any registration posted
     * earlier; the field is then cleared so the next registration starts fresh.
     */
    public void unregisterMediaButtonReceiver() {
        Log.i("AudioTaskDealer", " unReg-MB-Receiver");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("AudioTaskDealer", "unRegMediaBtnReceiver: os-ver < 21 return!");
            return;
        }
        if (mainHandler == null)
            return;
        mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaSession != null) {
                        mediaSession.setActive(false);
                        mediaSession.release();
                        mediaSession = null;
                    }
                }
            });
    }


    /**
     * Only the main decoder is silenced and the alt decoder keeps its level; the cache is left
     * untouched so unmute can restore from it.
     */
    public void mute() {

        muted = true;
        volume = 0;
        if (mainPlayer != null)
            mainPlayer.setVolumeLevel(0);
    }

    /**
     * Restores the main decoder from the cached volume; the alt decoder is not changed here.
     */
    public void unmute() {
        muted = false;
        volume = ConfigManager.getVolume();
        if (mainPlayer != null)
            mainPlayer.setVolumeLevel(volume);
    }

}
