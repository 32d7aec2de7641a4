package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.setting.SettingActivity;
import com.cyvivik.zbox2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The box link through HostStart with the UPT box (42151), apart from BoxLinkTest for a fresh process. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UptBoxLinkTest {
    private final HostStart host = new HostStart();

    @After
    public void stop() throws Exception {
        // Unplugs the box and tears down the service and activities, failing the test if any app
        // thread threw.
        host.finish();
    }

    @Test
    public void secondChannelOpenedHeartbeatWhileIdleAndRestartAfterSettings() throws Exception {
        host.boot();
        host.plug(BoxStandIn.PID_UPT);
        BoxStandIn box = host.box;
        // With this off, init 6 leaves the box at state 40 instead of reporting 41 to 45, so the
        // link stays idle and the test sends states itself.
        box.setAutoRun(false);
        Set<Integer> endpoints = BoxLinkTest.watchEndpoints(box);
        assertTrue("init (6)", host.pumpUntil(() -> count(box, 6) > 0, 5000));
        assertEquals("the 0xF0 interface", new HashSet<>(Arrays.asList(0x82, 0x02)), endpoints);

        box.clearReceived();
        assertTrue("heartbeats (267) while idle", host.pumpUntil(() -> count(box, 267) >= 3, 3000));

        host.top().findViewById(R.id.ll_setting_box).performClick();
        assertTrue(host.pumpUntil(() -> host.top() instanceof SettingActivity, 5000));
        Activity settings = host.top();
        settings.findViewById(R.id.ll_back).performClick();
        assertTrue(host.pumpUntil(() -> host.top() instanceof MainActivity, 5000));
        shadowOf(host.top()).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null); // the system's part
        assertTrue("restart (3)", host.pumpUntil(() -> count(box, 3) == 1, 3000));
        // Cleared so that the count of 6 below sees only the init after the restart, not the first
        // one.
        box.clearReceived();
        box.sendState(40); // the restarted box waits for init
        assertTrue("new init (6)", host.pumpUntil(() -> count(box, 6) == 1, 3000));
    }

    /**
     * Counts the app-to-box messages recorded since the last clearReceived.
     */
    private static long count(BoxStandIn box, int id) {
        return box.received().stream().filter(m -> m.msgId == id).count();
    }
}
