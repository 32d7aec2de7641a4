/*
 * Checks how the phone-call overlay routes hard-key messages to the box link. The test swaps the
 * AudioSink singleton's private controller for a recording proxy, so every sendKey call lands in
 * sent as "state code". It binds the overlay and puts it in floating mode, then feeds key messages
 * through press. Outside a call, four knob codes are each forwarded once, in order. After
 * onCallStart, codes 60 and 61 map to 6 and 5 while the right-hand flag in AppState is set, and
 * swap once it is cleared.
 */
package app.phonecall.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.box.core.audio.AudioSink;
import app.listener.DeviceListener;
import app.navi.ui.AppState;
import app.protocol.MessageParser;

import com.cyvivik.zbox.wget.VPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class KnobRulesTest {
    /**
     * Filled only by the proxy from recordBoxKeys; each entry is the two sendKey arguments joined
     * by a space.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * A process-wide singleton, so the state set here (views, floating mode, call state) is the
     * state handleKey sees.
     */
    private final PhoneCallOverlay overlay = PhoneCallOverlay.getInstance();

    @Test
    public void knobKeysReachTheBoxAndCallKeysFollowTheHand() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        recordBoxKeys(AudioSink.getInstance(activity));
        overlay.bindViews(activity, new VPlayer(activity), false); // as MainActivity joins them
        overlay.setFloatingMode(true, false);                      // MainActivity.onStart

        // No call has started yet, so each of these codes reaches the box as one DOWN key in press
        // order.
        press(62, 63, 64, 61);
        assertEquals(Arrays.asList("DOWN 66", "DOWN 1501", "DOWN 1502", "DOWN 87"), sent);

        sent.clear();
        // From here, 60 and 61 depend on the hand flag: right hand gives 6 then 5, left hand gives
        // 5 then 6.
        overlay.onCallStart();
        press(60, 61);                                             // right hand: hang up, answer
        AppState.getInstance().setZknobRightHandFlag(false);       // SettingActivity's left-hand choice
        press(60, 61);
        assertEquals(Arrays.asList("DOWN 6", "DOWN 5", "DOWN 5", "DOWN 6"), sent);
        assertTrue(AppState.hasFkCached());
    }

    /**
     * Wraps each code in a DOWN HardKeyMsg and requires handleKey to report it consumed; the
     * resulting box keys show up in sent through the proxy.
     */
    private void press(int... codes) {
        for (int code : codes) {
            MessageParser.HardKeyMsg msg = new MessageParser.HardKeyMsg();
            msg.keyValue = code;
            msg.state = "DOWN";
            assertTrue(overlay.handleKey(msg));
        }
    }

    /**
     * Reflection replaces AudioSink.controller with a DeviceListener proxy, so the overlay's key
     * path ends in this list instead of a device; sendKey("DOWN", 66) is recorded as "DOWN 66".
     */
    private void recordBoxKeys(AudioSink sink) throws Exception {
        Field controller = AudioSink.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(sink, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DeviceListener.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("sendKey")) sent.add(args[0] + " " + args[1]);
                    // Boolean methods get false; every other method gets null, which only works
                    // for void or object returns because a null unboxed to a primitive would throw
                    // NullPointerException.
                    return m.getReturnType() == boolean.class ? false : null;
                }));
    }
}
