/*
 * Forwards hardware media-button broadcasts to the audio controller held by AppState. onReceive
 * reads the KeyEvent extra from an ACTION_MEDIA_BUTTON intent and maps a press to "DOWN" and a
 * release to "UP". sendKeyEvent then passes that string and the key code to the controller's
 * sendKey, and sends nothing while the sink or its controller is still null.
 */
package com.cyvivik.zbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.box.core.audio.AudioSink;
import app.navi.ui.AppState;
import com.zjintelligent.commonlib.utils.log.Logger;

public class MediaButtonReceiver extends BroadcastReceiver {

    //  收到 按键事件
    private void sendKeyEvent(String key, int code) {

        AudioSink audioSink = AppState.getInstance().getAudioSink();
        if (null == audioSink || null == audioSink.getController()) {
            Logger.info("MediaButtonReceiver", "sendKeyEvent logicManager not init");
            return;
        }

        Logger.info("MediaButtonReceiver", " sendKeyEvent, act:" + key + ", code:" + code);
        audioSink.getController().sendKey(key, code);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (null != keyEvent) {
            Logger.info("MediaButtonReceiver", "Action ---->" + action + "  KeyEvent----->" + keyEvent.toString());
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(action) && null != keyEvent) {
            int code = keyEvent.getKeyCode();
            String act;
            switch (keyEvent.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    act = "DOWN";
                    break;
                case KeyEvent.ACTION_UP:
                    act = "UP";
                    break;
                default:
                    // Any other key action ends handling here, so the controller only ever sees
                    // press and release events.
                    return;
            }
            sendKeyEvent(act, code);
        }
    }
}
