/*
 * Application entry point that initializes logging, configuration, storage, key mapping, audio
 * output and crash handling in a fixed order during onCreate. It also keeps a static registry of
 * the running instance and of the activity currently in front. ConfigManager.init runs before
 * initBase because initBase and initAudioSink read configuration from it. The top-activity slot is
 * written by BaseActivity's lifecycle callbacks and read there to decide when the whole app moves
 * between foreground and background.
 */
package com.cyvivik.zbox.application;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.navi.ui.SoundEffectPlayer;
import app.gesture.GestureManager;
import app.notice.ResolutionPresets;
import app.box.core.audio.AudioSink;
import lib.app.core.startup.AppInit;
import lib.common.util.storage.StorageInit;
import app.util.CrashHandler;

import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.HashMap;

public class AppApplication extends Application {

    private static AppApplication instance;

    /**
     * Holds at most one activity, and a later add overwrites it. Removal only clears it when the
     * same activity asks, so an older activity stopping does not clear a newer one.
     */
    private static Activity topActivity;
    private AudioSink audioSink;

    public static void addTopActivity(Activity activity) {
        Log.i("zj", "addTopActivity: " + activity);
        if (activity != null) {
            topActivity = activity;
        }
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public static void rmTopActivity(Activity activity) {
        Log.i("zj", "rmTopActivity: " + activity);
        if (activity == topActivity) {
            topActivity = null;
        }
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    private void initBase() {
        Logger.log("AppApplication", " initBase, start");
        StorageInit.init(this);
        registerInstance();

        // Runs only on the first launch, and the flag is cleared right after so the refresh is not
        // repeated.
        if (ConfigManager.isFirstStart()) {
            ConfigManager.refresh();
            ConfigManager.setFirstStart(false);
        }

        ResolutionPresets.loadPresets();
        initDefaultMap();
    }

    private void initDefaultMap() {
        // fall back to the default key code mapping when none is stored
        AppState.keyCodeMap = ConfigManager.getKeycodeMap();
        // When no mapping is stored, a map with two default entries, for the up and down d-pad
        // keys, is used instead.
        if (AppState.keyCodeMap == null) {
            AppState.keyCodeMap = new HashMap<>();
            AppState.keyCodeMap.put(KeyEvent.KEYCODE_DPAD_UP, 1501);
            AppState.keyCodeMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 1502);
        }
    }

    private void initBackgroundTasks() {
        new Thread() {
            @Override
            public void run() {
                Logger.uploadLogs();
            }
        }.start();

        GestureManager.getInstance().loadKeyMapping(getApplicationContext());
    }

    private void initAudioSink() {
        Logger.log("AppApplication", "initWorksMainThread start");
        audioSink = AudioSink.getInstance(getApplicationContext());

        // Audio output starts only once a screen width has been recorded and the user has accepted
        // the declaration. Otherwise the sink is created but not started.
        if (ConfigManager.getScreenW() != 0 && ConfigManager.isAgreeDeclaration()) {
            audioSink.start();
        }
    }

    public void registerInstance() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init();
        ConfigManager.init(this);
        AppInit.init();
        Logger.log("AppApplication", "onCreate...sys-lock-ms:" + SystemClock.elapsedRealtime());

        initBase();

        initAudioSink();
        Logger.flush();
        initBackgroundTasks();

        AppState.getInstance().loadConfigFromPrefs();
        AppState.getInstance().setContext(getApplicationContext());
        SoundEffectPlayer.getInstance().init(getApplicationContext());
        CrashHandler.getInstance().init(getApplicationContext());
    }
}
