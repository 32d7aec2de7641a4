/*
 * Plays a single short sound through a shared SoundPool. The first init call creates a pool for up
 * to five streams on the notification stream and starts loading one raw resource; later calls do
 * nothing. play then starts that sound once at full left and right volume and normal rate,
 * whatever type is passed.
 */
package app.navi.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox2.R;

public class SoundEffectPlayer {
    private static SoundEffectPlayer instance = new SoundEffectPlayer();

    SoundPool soundPool;
    Context context;
    int soundId = 0;
    SoundEffectPlayer() {

    }

    public static SoundEffectPlayer getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        if (context != null) {
            return;
        }

        context = ctx;

        soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);

        soundId = soundPool.load(context, R.raw.test,0);
    }



    public void play(String type) {

        Logger.info("SoundEfcPlayManager", " play, type:" + type);
        if (context == null) {
            Logger.info("SoundEfcPlayManager", " play, return. ctx must not null!!!");
            return;
        }
        switch (type) {

        }

        Logger.info("SoundEfcPlayManager", " play, " + type);
        // The logged result is the stream ID, or 0 when playback failed, for example before
        // loading has finished.
        Logger.info("SoundEfcPlayManager", " play, rs:" + soundPool.play(soundId, 1, 1, 1, 0, 1));

    }

}
