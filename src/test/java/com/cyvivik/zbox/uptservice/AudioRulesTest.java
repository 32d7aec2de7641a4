/*
 * Checks the service's audio rules from start to finish: focus changes reported to the box,
 * ducking, media session release, the stored 0..15 volume, mute and the alt path's gain. Each
 * frame is fed through ZboxConnection, and its first sample is read back from what the shadowed
 * AudioTrack receives, so a volume shows up as a scaled sample value. The messages the service
 * sends land in the sent list through ConnectionTest.startService. All steps run in one test
 * because the dealer and the connection are singletons whose state carries from one step to the
 * next.
 */
package com.cyvivik.zbox.uptservice;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_LOSS;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import app.navi.ui.ConfigManager;
import app.protocol.MessageParser.AudioCodec;
import app.protocol.MessageParser.AudioDataMsg;

import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    /**
     * Filled by the recording sender from ConnectionTest.startService, one {id, items} entry per
     * send; assertFocusSent reads its last entry.
     */
    private final List<Object[]> sent = new CopyOnWriteArrayList<>();
    /** What the players write: {AudioTrack, byte[]}. */
    private final BlockingQueue<Object[]> written = new LinkedBlockingQueue<>();
    /**
     * The last track seen on the main path by play; trackVolume reads it, so a main frame must be
     * played before any volume check.
     */
    private AudioTrack mainTrack;

    @Test
    public void focusVolumeAndMuteRules() throws Exception {
        // Set before the service starts so that init picks it up; the first play then returns 1000
        // * 10 * 0.2 = 2000.
        ConfigManager.setCacheVolume(10); // stored by an earlier run
        // Each write is copied so the recorded bytes stay as written even if the caller reuses its
        // buffer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(new Object[]{track, data.clone()}));
        UPTDataService service = ConnectionTest.startService(sent);
        ZboxConnection zc = ZboxConnection.getInstance();
        AudioTaskDealer dealer = AudioTaskDealer.getInstance();

        assertEquals(2000, play(zc, false, 1000)); // stored 10 is applied at init: x 10 * 0.2
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // focus gain/loss reach the box; a duck only lowers the track, except in listening mode
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertFocusSent(0);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertFocusSent(1);
        // Drains the main looper so that anything the gain queued there has run before the
        // dealer's mediaSession field is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaSessionCompat session = ReflectionHelpers.getField(dealer, "mediaSession");
        // The message count is taken just before the duck, which must add nothing to it.
        int count = sent.size();
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(count, sent.size());
        assertEquals(0.4f, trackVolume(), 0.001f);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(1f, trackVolume(), 0.001f);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a second gain releases the first media session", session.isActive());
        ConfigManager.setListeningMode(true);
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertFocusSent(0);
        shadowOf(Looper.getMainLooper()).idle(); // media session registered and released

        // volume 0..15 is stored; mute silences main only; unmute restores the stored level
        dealer.setVolume(16);
        assertEquals(10f, ConfigManager.getVolume(), 0);
        dealer.setVolume(7.5f);
        assertEquals(7.5f, ConfigManager.getVolume(), 0);
        assertEquals(1500, play(zc, false, 1000));
        // 10 is the state ConnectionTest reaches once the phone-running callback has fired.
        zc.setState(10); // alt audio plays once the phone runs
        dealer.mute();
        // While muted, the main frame's first sample comes out as 0, yet the alt frame below still
        // plays.
        assertEquals(0, play(zc, false, 1000));
        zc.handleAltAudioData(packet(0, 0)); // a run may open with an empty packet
        assertNotEquals(0, play(zc, true, 1000));
        dealer.unmute();
        // Unmute restores 7.5 * 0.2 = 1.5, so a sample of 1000 plays as 1500 again.
        assertEquals(1500, play(zc, false, 1000));
        dealer.setVolume(5); // at the default level navigation sound up still doubles the alt path
        // At level 5 the main gain is 5 * 0.2 = 1, yet the alt frame plays 1000 as 2000.
        assertEquals(2000, play(zc, true, 1000));

        // Both players are stopped because the dealer is a singleton and its playback would
        // otherwise carry into later tests.
        dealer.stopAudio();
        dealer.stopAltAudio();
    }

    /** One 16 kHz mono 16-bit frame of len bytes, each sample value. */
    private static AudioDataMsg packet(int len, int value) {
        // len must be even, because the loop writes each sample's low byte and then its high byte;
        // 0 gives an empty frame.
        AudioDataMsg a = new AudioDataMsg();
        a.sampleRate = 16000;
        a.channelCount = 1;
        a.channelConfig = AudioCodec.channelConfig(1);
        a.bitDepthRaw = 16;
        a.bitDepth = AudioCodec.sampleSizeCode(16);
        a.data = new byte[len];
        for (int i = 0; i < len; i += 2) {
            a.data[i] = (byte) value;
            a.data[i + 1] = (byte) (value >> 8);
        }
        return a;
    }

    /** Feeds one frame on the main (131073) or alt (196609) path; returns the first sample played. */
    private int play(ZboxConnection zc, boolean alt, int value) throws InterruptedException {
        // Lengths that differ from the prefill frames let the loop below tell the fed frame apart
        // from them.
        int len = alt ? 60 : 100; // the zero prefill frames are longer
        AudioDataMsg a = packet(len, value);
        if (alt) {
            zc.handleAltAudioData(a);
        } else {
            zc.handleAudioData(a);
        }
        // Skips earlier writes, such as prefill, until one with exactly len bytes arrives; each
        // poll fails the test after 5 s with nothing written.
        while (true) {
            Object[] w = written.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing played", w);
            byte[] d = (byte[]) w[1];
            if (d.length == len) {
                if (!alt) {
                    mainTrack = (AudioTrack) w[0];
                }
                // Reads a little-endian signed 16-bit sample: 1500 is written as 0xDC, 0x05 and
                // read back as 0x05DC = 1500.
                return (short) ((d[1] & 0xff) << 8 | d[0] & 0xff);
            }
        }
    }

    private float trackVolume() {
        // Reads the left-channel volume that AudioTrack keeps in its private field; the duck sets
        // it to 0.4 and the next gain sets it to 1.
        return ReflectionHelpers.<Float>getField(mainTrack, "mLeftVolume");
    }

    /**
     * active is 1 after a gain and 0 after a loss, and is read as item 0's byte of the last
     * message, whose id must be 131074.
     */
    private void assertFocusSent(int active) {
        Object[] last = sent.get(sent.size() - 1);
        assertEquals(131074, last[0]);
        assertEquals(active, ConnectionTest.item(last, 0).asByte());
    }
}
