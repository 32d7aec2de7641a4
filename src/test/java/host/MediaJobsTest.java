package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.audio.VideoDecoder;
import app.gesture.GestureManager;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.navi.ui.MicChecker;

import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;
import com.cyvivik.zbox.wget.RingVolumeView;
import com.cyvivik.zbox.wget.VPlayer;
import com.cyvivik.zbox2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The media jobs of the box link (issue 9) as the app joins them, each through the box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
public class MediaJobsTest {
    /**
     * An Annex B start code then a 0x65 header, which H.264 marks as an IDR slice; the 0x41 frames
     * below are non-IDR slices.
     */
    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private final HostStart host = new HostStart();
    private BoxStandIn box;
    private MainActivity main;

    @Before
    public void freshProcess() {
        // Runs before each test, so a mode saved by an earlier test in the same JVM does not carry
        // over.
        ConfigManager.setInitPhoneT(1); // CarPlay; the notices test switches to AirPlay
    }

    @After
    public void stop() throws Exception {
        // The recorder source is static, so it is cleared; later tests then read the default zeros
        // that the mic check warns about.
        ShadowAudioRecord.clearSource();
        host.finish();
    }

    /** Plugs the box in and runs the link to "running"; with a frame, on to the first frame (app state 12). */
    private void link(byte[] frame, int w, int h) throws Exception {
        host.plug(BoxStandIn.PID_UPT2);
        box = host.box;
        // The link must reach running within 20 s; main is read only after that, when it is the
        // top activity.
        assertTrue("link running", host.runLink(20000));
        main = (MainActivity) host.top();
        if (frame != null) {
            box.sendVideo(w, h, frame);
            assertTrue("first frame", host.pumpUntil(() -> host.appState() == 12, 5000));
        }
    }

    private List<Message2> sent(int id) {
        // Builds a fresh list on each call, so pumpUntil conditions built on it see new messages
        // as they arrive.
        return box.received().stream().filter(m -> m.msgId == id).collect(Collectors.toList());
    }

    /** The 393218 key messages so far as "state/code" (0 UP, 1 DOWN, 2 LONG PRESS). */
    private String keys() {
        // One string for the whole sequence, so a test compares order and states at once and shows
        // all of them on failure.
        return sent(393218).stream().map(m -> m.getItem(0).asByte() + "/" + m.getItem(1).asInt()).collect(Collectors.joining(" "));
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Presses a volume key until the volume moves. The ring animates on wall-clock time: it stops at its first
     * tick after a change of direction (RingVolumeView.forceStop), or when that tick comes late on a busy host.
     */
    private boolean pressUntil(int key, BooleanSupplier moved) throws Exception {
        // At most three press and release pairs, each given 3 s to move the volume; false after
        // that makes the caller's assert fail.
        for (int i = 0; i < 3; i++) {
            box.sendKey(1, key);
            box.sendKey(0, key);
            if (host.pumpUntil(moved, 3000)) {
                return true;
            }
        }
        return false;
    }

    private float volume() {
        return AudioTaskDealer.getInstance().getVolume();
    }

    /** 10: the phone's call (pcMode) and main audio mode. */
    private void callState(int call, int mainAudio) {
        // Message 10 carries five one-byte items; only item 0 (call) and item 3 (main audio mode)
        // vary, the rest stay 0.
        box.send(10, new MessageItem(0, (byte) call), new MessageItem(1, (byte) 0), new MessageItem(2, (byte) 0),
                new MessageItem(3, (byte) mainAudio), new MessageItem(4, (byte) 0));
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(WindowManager.class));
        // Every view added through the WindowManager, including windows added while no activity is
        // in front, which is where the system overlays show up.
        return wm.getViews();
    }

    @Test
    public void boxVideoReachesTheDecoderSizesThePlayerAndUncoversIt() throws Exception {
        host.boot();
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // The fake decoder copies each input through a duplicate, so the input's position stays
        // put and out.put(in) still passes the whole buffer on.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.duplicate().get(b);
            decoded.add(b);
            out.put(in);
        }));
        // With a 640 by 480 video the player's surface is sized by height, not stretched to the
        // 800-wide screen.
        link(FRAME, 640, 480); // 4:3 on a wider screen: the driver-side placement
        byte[] next = {0, 0, 0, 1, 0x41, 0x22};
        box.sendVideo(640, 480, next);
        // Waiting for the second frame ensures the first was decoded already, so decoded.get(0) is
        // FRAME.
        assertTrue(host.pumpUntil(() -> decoded.stream().anyMatch(b -> Arrays.equals(b, next)), 3000));
        assertArrayEquals(FRAME, decoded.get(0));
        assertEquals(640, AppState.getInstance().getVideoWidth());
        assertEquals(480, AppState.getInstance().getVideoHeight());
        View player = main.findViewById(R.id.v_player), surface = main.findViewById(R.id.sv_show);
        // Width is the video aspect times the player height: a 480 px high player gives 640 / 480
        // * 480 = 640.
        assertTrue(host.pumpUntil(() -> surface.getLayoutParams().width == (int) (640f / 480 * player.getHeight()), 2000));
        assertTrue(shown(main.findViewById(R.id.fl_video_fill_area)));
        assertEquals("cover hidden on the first frame", View.GONE, main.findViewById(R.id.fl_root_view).getVisibility());
    }

    /** Live decoder threads of the player, less those in old. */
    private static long decoders(Set<Thread> old) {
        // Counts threads whose class is nested in VideoDecoder and that were not alive in the
        // snapshot, so threads from earlier tests are ignored.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == VideoDecoder.class && !old.contains(t)).count();
    }

    @Test
    public void pausedVideoLeavesNoDecoderRunningAndTheNextFirstFrameDecodesAgain() throws Exception {
        host.boot();
        // Snapshot after boot; only decoder threads started later are counted.
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // A count of 0 lets the codec pass frames at once; swapping in a count of 1 holds the
        // decoder thread inside the codec.
        AtomicReference<CountDownLatch> hold = new AtomicReference<>(new CountDownLatch(0));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.duplicate().get(b);
            decoded.add(b);
            try {
                // decoded.add runs before this wait, so a frame counts as seen even while its
                // decoder is held here.
                hold.get().await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            out.put(in);
        }));
        link(FRAME, 800, 480);
        VPlayer player = main.findViewById(R.id.v_player);
        byte[][] f = {{0, 0, 0, 1, 0x41, 1}, {0, 0, 0, 1, 0x41, 2}, {0, 0, 0, 1, 0x41, 3}, {0, 0, 0, 1, 0x65, 4}};
        Function<Integer, BooleanSupplier> seen = i -> () -> decoded.stream().anyMatch(x -> Arrays.equals(x, f[i]));
        box.sendVideo(800, 480, f[0]); // once it is decoded, the first frame's repeats are done
        assertTrue(host.pumpUntil(seen.apply(0), 5000));

        // pause and play while the old decoder is still in its loop (held in the codec on frame 1)
        hold.set(new CountDownLatch(1));
        box.sendVideo(800, 480, f[1]);
        assertTrue(host.pumpUntil(seen.apply(1), 5000));
        box.sendVideo(800, 480, f[2]); // queued for the next decoder
        // One queued frame shows f[2] waits in the queue while the old decoder is held on f[1].
        assertTrue(host.pumpUntil(() -> ZboxConnection.getInstance().getVideoQueueSize() == 1, 5000));
        player.pause();
        player.play();
        // The new decoder takes f[2] and is held on the same latch as the old one, so the
        // countDown below releases both.
        assertTrue(host.pumpUntil(seen.apply(2), 5000));
        hold.get().countDown();
        // With the old loop gone only the new decoder is left.
        assertTrue("the old decoder ends", host.pumpUntil(() -> decoders(old) == 1, 3000));
        player.pause();
        assertTrue("the next pause stops the new one", host.pumpUntil(() -> decoders(old) == 0, 3000));

        // a play with no frame queued gives up; the box's next first frame starts decoding again
        player.play();
        // Gives the play with an empty queue time to give up before the box starts over.
        host.pump(200);
        box.sendState(44); // the box reports running again and is asked for video
        box.sendVideo(800, 480, f[3]);
        assertTrue("decoding again", host.pumpUntil(seen.apply(3), 5000));
    }

    @Test
    public void touchOnThePlayerIsSentInVideoCoordinates() throws Exception {
        host.boot();
        // No frame yet, so the app has no video size for mapping touches.
        link(null, 0, 0);
        View surface = main.findViewById(R.id.sv_show);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        host.pump(200);
        assertTrue("dropped before the video size is known", sent(393217).isEmpty());

        box.sendVideo(400, 240, FRAME);
        assertTrue(host.pumpUntil(() -> AppState.getInstance().getVideoWidth() == 400, 5000));
        // A point a quarter across and halfway down the surface.
        int x = surface.getWidth() / 4, y = surface.getHeight() / 2;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(host.pumpUntil(() -> !sent(393217).isEmpty(), 3000));
        Message2 touch = sent(393217).get(0);
        assertEquals(1, touch.getItem(0).asByte());
        // Touches scale to the video size: on an 800 by 480 surface, x 200 gives 200 / 800 * 400 =
        // 100 and y 240 gives 240 / 480 * 240 = 120.
        assertEquals((int) (x * 1f / surface.getWidth() * 400), touch.getItem(1).asInt());
        assertEquals((int) (y * 1f / surface.getHeight() * 240), touch.getItem(2).asInt());
    }

    @Test
    public void headUnitKeysAndMediaButtonsReachTheBox() throws Exception {
        host.boot();
        link(null, 0, 0);
        // One ACTION_DOWN event serves both the press and the long press, giving states 1 and 2
        // before the up's 0.
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, press);
        main.onKeyLongPress(KeyEvent.KEYCODE_DPAD_UP, press);
        main.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)); // no key event: ignored
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
        }
        String want = "1/1501 2/1501 0/1501 1/87 0/87"; // 19 mapped by AppState.keyCodeMap
        // The wait's result is not asserted, so the assertEquals below reports the actual sequence
        // on failure.
        host.pumpUntil(() -> keys().equals(want), 3000);
        assertEquals(want, keys());
    }

    @Test
    public void boxGesturesVolumeAndMuteWorkInTheFloatingWindow() throws Exception {
        host.boot();
        link(FRAME, 800, 480);
        HashMap<Integer, Integer> refs = new HashMap<>();
        // Box gesture 68 is mapped to media next (87), so it reaches the box as 87.
        refs.put(68, KeyEvent.KEYCODE_MEDIA_NEXT);
        refs.put(105, 1508); // forward: mute toggle
        // The map is saved first and then reloaded into GestureManager, which reads it from the
        // saved config.
        ConfigManager.saveKeyCodeMap(refs);
        GestureManager.getInstance().loadKeyMapping(host.app);
        // Starting at 5 leaves room to go both up and down.
        AudioTaskDealer.getInstance().setVolume(5);

        box.sendKey(1, 68); // swipe right
        box.sendKey(0, 68);
        host.pumpUntil(() -> keys().equals("1/87 0/87"), 3000);
        assertEquals("1/87 0/87", keys());
        View fwv = main.findViewById(R.id.fwv_sv);
        // the arrow, the ring and the key prompt close on wall-clock timers; then input opens again
        BooleanSupplier idle = () -> ReflectionHelpers.<Boolean>getField(fwv, "arrowReady")
                && ReflectionHelpers.<Boolean>getField(GestureManager.getInstance(), "acceptingInput");
        // The next gesture is sent only once the arrow is ready and input is accepted again;
        // earlier keys could be dropped.
        assertTrue(host.pumpUntil(idle, 5000));

        View ring = main.findViewById(R.id.rvv_floating_window);
        // Box key 104 raises the volume and shows the ring.
        assertTrue("ring up, louder", pressUntil(104, () -> shown(ring) && volume() > 5));
        assertTrue(host.pumpUntil(idle, 5000));
        host.pump(500); // the ring's volume write-back settles
        // Read after the write-back settles, so the quieter step compares against the final loud
        // level.
        float loud = volume();
        // Box key 69 lowers the volume.
        assertTrue("ring up, quieter", pressUntil(69, () -> shown(ring) && volume() < loud));
        assertTrue(host.pumpUntil(idle, 5000));

        // Kept so the second toggle can be checked to restore exactly this level.
        float before = volume();
        box.sendKey(1, 105);
        box.sendKey(0, 105);
        assertTrue("muted", host.pumpUntil(() -> volume() == 0, 3000));
        // Lets the mute settle before the idle wait and the second toggle.
        host.pump(500);
        assertTrue(host.pumpUntil(idle, 5000));
        box.sendKey(1, 105);
        box.sendKey(0, 105);
        assertTrue("unmuted", host.pumpUntil(() -> volume() == before, 3000));
        assertEquals("the mute toggle stays local", "1/87 0/87", keys());
    }

    @Test
    public void knobAnswersTheCallAndPromptWindowShowsOverOtherApps() throws Exception {
        host.boot();
        link(FRAME, 800, 480);
        callState(1, 0); // a call
        // The first call state starts the call; the second, with main audio mode 4, rings and
        // brings up the knob.
        callState(1, 4); // ringing in CarPlay
        assertTrue("knob shown", host.pumpUntil(() -> shown(main.findViewById(R.id.iv_phone_knob)), 3000));
        box.sendKey(1, 61); // knob right (right hand): answer
        box.sendKey(0, 61);
        host.pumpUntil(() -> keys().equals("1/5 0/5"), 3000);
        assertEquals("1/5 0/5", keys()); // CALL
        // The phone background turns to this ARGB colour once the call is answered.
        assertEquals(0xff00ff00, ((ColorDrawable) main.findViewById(R.id.rl_phone_bg).getBackground()).getColor());
        callState(0, 0); // hung up

        // Overlay permission lets the app add its system alert windows while in the background.
        ShadowSettings.setCanDrawOverlays(true);
        // The newest activity controller, so the pause and stop hit the page in front.
        ActivityController<?> page = host.activities.get(host.activities.size() - 1);
        page.pause().stop(); // home: the app goes to the background
        box.sendKey(1, 104);
        box.sendKey(0, 104);
        // In the background the volume key puts the ring up as a TYPE_SYSTEM_ALERT window.
        assertTrue("volume ring as a system overlay", host.pumpUntil(() -> overlays().stream().anyMatch(v -> v instanceof RingVolumeView
                && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT), 3000));
        assertTrue("prompt", overlays().stream().anyMatch(v -> v.findViewById(R.id.iv_main_prompt) != null));
        // The ring's own timer removes it from the window manager.
        assertTrue("ring hides", host.pumpUntil(() -> overlays().stream().noneMatch(v -> v instanceof RingVolumeView), 3000));
        page.restart().resume(); // restart() runs onStart too
    }

    @Test
    public void micRequestsAreAnsweredFromTheHeadUnitMicAfterTheStartCheck() throws Exception {
        host.boot(); // the default AudioRecord gives zeros
        String warning = host.app.getString(R.string.mic_empty_msg);
        // The boot mic check read only zeros, so the empty-mic warning shows.
        assertTrue("mic check warns", host.pumpUntil(() -> ShadowToast.showedToast(warning), 5000));
        // From here every read fills the buffer with 0x11 and takes 10 ms, pacing the recorder
        // like a live mic.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                SystemClock.sleep(10);
                return size;
            }
        });
        link(null, 0, 0);
        List<String> modes = new CopyOnWriteArrayList<>();
        // Records each mode broadcast so the release of the mic session can be seen.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modes.add(intent.getStringExtra("mode"));
            }
        }, new IntentFilter("com.cyvivik.zbox.MODE_CHANGE"), Context.RECEIVER_EXPORTED);
        box.sendMicRequest(16000, 4, 640); // four channels: no recorder for them, the session ends
        assertTrue(host.pumpUntil(() -> modes.contains("MODE_RELEASE_MIC"), 3000));
        // Three mono requests of 640 bytes at 16000 Hz, each answered with one 327681 message.
        for (int i = 0; i < 3; i++) {
            box.sendMicRequest(16000, 1, 640);
        }
        assertTrue(host.pumpUntil(() -> sent(327681).size() == 3, 5000));
        byte[] voice = new byte[640];
        Arrays.fill(voice, (byte) 0x11);
        for (Message2 m : sent(327681)) {
            // Item 2 holds the recorded bytes: each message carries one full 640-byte request of
            // 0x11.
            assertArrayEquals(voice, m.getItem(2).asBytes());
        }
        // The recorder stops once the requests are answered, and the count check below shows
        // nothing more was sent after that.
        assertTrue("recorder stops with the requests",
                host.pumpUntil(() -> !AudioTaskDealer.getInstance().plainMicTask.isRecording(), 4000));
        assertEquals(3, sent(327681).size());
    }

    @Test
    public void micCheckWithNoDataEndsAtItsTimeoutAndEachCheckReleasesItsRecorder() throws Exception {
        Set<AudioRecord> records = ConcurrentHashMap.newKeySet();
        AtomicBoolean noData = new AtomicBoolean(true);
        // Each new AudioRecord gets its own source and is kept in the set, so the test can check
        // each recorder's state.
        ShadowAudioRecord.setSourceProvider(r -> {
            records.add(r);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    do { // with no data a read waits until its recorder stops; an interrupt does not end it
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    } while (noData.get() && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
                    return noData.get() ? 0 : size; // zeros
                }
            };
        });
        host.boot();
        String warning = host.app.getString(R.string.mic_empty_msg);
        // With no data the boot check ends by its timeout and warns.
        assertTrue("the timeout ends the check", host.pumpUntil(() -> ShadowToast.showedToast(warning), 5000));

        noData.set(false);
        // Only the two recorders of the checks below are counted from here.
        records.clear();
        CountDownLatch done = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) { // a second check while the first still records
            // Both checks start at once with a 500 argument; each callback counts the latch down.
            MicChecker.getInstance().start(host.app, 44100, 2, 2, 500, ok -> done.countDown());
        }
        // Both callbacks ran, two distinct recorders were made, and each is released, which leaves
        // it STATE_UNINITIALIZED.
        assertTrue("each check releases its own recorder", host.pumpUntil(() -> done.getCount() == 0 && records.size() == 2
                && records.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED), 5000));
    }

    @Test
    public void boxNamesShowOnTheBadgesInTipModeAndARouteNoticeShowsTheOverlay() throws Exception {
        host.boot();
        link(null, 0, 0);
        box.sendBtName("Car BT");
        // The first click enters tip mode and shows the badges; the third click below leaves it.
        main.findViewById(R.id.iv_showNoticeMsg).performClick(); // tip mode
        TextView bt = main.findViewById(R.id.tv_bt_name);
        assertTrue(host.pumpUntil(() -> "Car BT".contentEquals(bt.getText()) && shown(bt), 3000));

        // Cleared so the restart message 3 counted next comes from the mode switch alone.
        box.clearReceived();
        main.findViewById(R.id.ll_change_mode_ap).performClick(); // AirPlay: the box restarts
        assertTrue(host.pumpUntil(() -> !sent(3).isEmpty(), 3000));
        // The box reports running after its restart and the link runs again.
        box.sendState(40);
        assertTrue(host.runLink(10000));
        box.sendAirPlay("Car AP", "1234");
        main.findViewById(R.id.iv_showNoticeMsg).performClick();
        TextView name = main.findViewById(R.id.tv_bt_ap_name_name), pin = main.findViewById(R.id.tv_bt_ap_pwd_name);
        assertTrue(host.pumpUntil(() -> "Car AP".contentEquals(name.getText()) && "1234".contentEquals(pin.getText()) && shown(pin), 3000));
        main.findViewById(R.id.iv_showNoticeMsg).performClick();

        ShadowSettings.setCanDrawOverlays(true);
        // Three TLVs: length 5 (4-byte head plus one byte) tag 1 value 6; length 7 tag 8 value
        // "12" and a zero byte; length 5 tag 9 value 0, giving "12 km".
        route(0x01, 0, 5, 0, 1, 6, 0, 7, 0, 8, '1', '2', 0, 0, 5, 0, 9, 0);
        assertTrue("route overlay", host.pumpUntil(() -> overlays().stream().map(v -> v.findViewById(R.id.tv_dest_info))
                .anyMatch(t -> t != null && ((TextView) t).getText().toString().endsWith("12 km")), 3000));

        // Maneuvers (1 index, 5 distance to it, 11 exit angle): 0 sent twice and 1, then the guidance again
        View map = overlays().stream().map(v -> v.<View>findViewById(R.id.smv)).filter(v -> v != null).findFirst().get();
        // Tag 1 index 0 in two bytes, tag 5 distance 100 in four bytes, tag 11 angle 90; the next
        // line repeats it.
        route(0x02, 0, 6, 0, 1, 0, 0, 0, 8, 0, 5, 0, 0, 0, 100, 0, 6, 0, 11, 0, 90);
        route(0x02, 0, 6, 0, 1, 0, 0, 0, 8, 0, 5, 0, 0, 0, 100, 0, 6, 0, 11, 0, 90);
        // A second maneuver: index 1, distance 50, angle 0.
        route(0x02, 0, 6, 0, 1, 0, 1, 0, 8, 0, 5, 0, 0, 0, 50, 0, 6, 0, 11, 0, 0);
        route(0x01, 0, 5, 0, 1, 6);
        // The repeated index 0 adds no segment, so indexes 0 and 1 give two.
        assertTrue("one segment a maneuver", host.pumpUntil(() -> segments(map) == 2, 3000));
        route(0x01, 0, 5, 0, 1, 2); // arrived: the next route starts afresh
        // Index 0 again, distance 80, now the first maneuver of the new route.
        route(0x02, 0, 6, 0, 1, 0, 0, 0, 8, 0, 5, 0, 0, 0, 80, 0, 6, 0, 11, 0, 0);
        route(0x01, 0, 5, 0, 1, 6);
        // The arrival cleared the old segments, so only the new route's one remains.
        assertTrue("the next route alone", host.pumpUntil(() -> segments(map) == 1, 3000));
    }

    /**
     * A route notice: 0x5201 guidance or 0x5202 maneuver, its TLVs as MessageParser reads them (length with the
     * 4-byte head, tag, value); guidance 1 state (6 active, 2 arrived), 8 distance remaining "12", 9 its unit (0, km).
     */
    private void route(int type, int... tlvs) {
        byte[] data = new byte[tlvs.length];
        // Each int is cut to its low byte, so tlvs holds byte values written as ints.
        for (int i = 0; i < data.length; i++) data[i] = (byte) tlvs[i];
        // Message 9 with item 0 set to 7, item 1 the two bytes 0x52 and the type (0x5201 or
        // 0x5202), item 2 the TLV bytes.
        box.send(9, new MessageItem(0, (byte) 7), new MessageItem(1, new byte[]{0x52, (byte) type}), new MessageItem(2, data));
    }

    private static int segments(View map) {
        // Reads the map view's private segments list to count what it draws.
        return ReflectionHelpers.<List<?>>getField(map, "segments").size();
    }
}
