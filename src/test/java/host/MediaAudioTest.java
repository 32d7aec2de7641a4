package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioTrack;

import app.navi.ui.ConfigManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Main (131073) and navigation (196609) audio through AudioDecoder. Its own class: AudioTaskDealer
 * keeps the first service's context and AudioManager for the life of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
public class MediaAudioTest {
    private final HostStart host = new HostStart();
    /** The last non-silent sample written to a track, by sample rate. */
    private final Map<Integer, Short> played = new ConcurrentHashMap<>();
    /**
     * The track behind each recorded sample, by sample rate, so the focus checks can read the main
     * track's volume field.
     */
    private final Map<Integer, AudioTrack> tracks = new ConcurrentHashMap<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Rebuilds the buffer's first 16-bit sample from its two little-endian bytes; for pcm()
        // data this is 1000 before any gain.
        short s = (short) ((data[1] & 0xff) << 8 | data[0] & 0xff);
        // A silent write never replaces a recorded level or track.
        if (s != 0) {
            played.put(format.getSampleRate(), s);
            tracks.put(format.getSampleRate(), track);
        }
    };

    @After
    public void stop() throws Exception {
        // The listener is registered through a static ShadowAudioTrack method, so it is removed
        // here to keep it from seeing a later test's tracks.
        ShadowAudioTrack.removeAudioDataListener(listener);
        host.finish();
    }

    private static byte[] pcm(int samples) {
        // Two bytes per sample, every sample 1000 little-endian: low byte (byte) 1000, high byte
        // 1000 >> 8, which is 3.
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) 1000;
            b[i + 1] = (byte) (1000 >> 8);
        }
        return b;
    }

    private String focusToBox() {
        // Joins item 0 of each 131074 message in arrival order, so the loss and gain reports
        // compare as one string such as "0 1".
        return host.box.received().stream().filter(m -> m.msgId == 131074)
                .map(m -> String.valueOf(m.getItem(0).asByte())).collect(Collectors.joining(" "));
    }

    @Test
    public void mainAndNavigationAudioPlayWithFocusStoredVolumeAndDucking() throws Exception {
        ConfigManager.setCacheVolume(10); // stored volume 10: twice unity
        // Registered before boot so the first track's writes are caught.
        ShadowAudioTrack.addAudioDataListener(listener);
        host.boot();
        host.plug(BoxStandIn.PID_UPT2);
        BoxStandIn box = host.box;
        assertTrue(host.runLink(20000));
        // A first frame takes the app to state 12 before any audio is sent.
        box.sendVideo(800, 480, new byte[]{0, 0, 0, 1, 0x65, 1});
        assertTrue(host.pumpUntil(() -> host.appState() == 12, 5000));
        // The service's AudioManager, as the audio code holds the first service's context; its
        // shadow records the focus requests.
        ShadowAudioManager audio = shadowOf(host.service.get().getSystemService(AudioManager.class));

        box.sendAudio(false, 48000, 2, pcm(960), false);
        assertTrue("main audio played", host.pumpUntil(() -> played.containsKey(48000), 3000));
        // pcm() samples are 1000, so a doubled level reads 2000.
        assertEquals("stored volume from the first packet", 2000, (int) played.get(48000));
        // Kept so its focus listener can be called by hand below.
        ShadowAudioManager.AudioFocusRequest main = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, main.durationHint);
        assertEquals(AudioManager.STREAM_MUSIC, main.streamType);

        box.sendAudio(true, 44100, 1, pcm(441), false);
        assertTrue("navigation audio played", host.pumpUntil(() -> played.containsKey(44100), 3000));
        assertEquals("navigation sound up: twice the level", 4000, (int) played.get(44100));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);

        AudioTrack mainTrack = tracks.get(48000);
        main.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.4f, (float) ReflectionHelpers.getField(mainTrack, "mLeftVolume"), 0.001f);
        main.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        main.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The wait's result is not asserted, so a failure is reported by the next line with the
        // actual sequence.
        host.pumpUntil(() -> focusToBox().equals("0 1"), 3000);
        assertEquals("box told of the loss and the gain", "0 1", focusToBox());
        assertEquals(1f, (float) ReflectionHelpers.getField(mainTrack, "mLeftVolume"), 0.001f);
    }
}
