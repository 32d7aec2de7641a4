package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.text.Html;
import android.widget.TextView;

import app.navi.ui.ConfigManager;

import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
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
import java.util.concurrent.ConcurrentHashMap;

/** The box link through HostStart with the UPT2 box (42407); UptBoxLinkTest has the UPT box (42151) in a fresh JVM. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxLinkTest {
    private final HostStart host = new HostStart();

    @After
    public void stop() throws Exception {
        // JUnit runs this after every test, also after a failure, so the host is always torn down.
        host.finish();
    }

    @Test
    public void boxEventsAfterTheMainPageIsGoneReachOnlyAMainPageOpenedLater() throws Exception {
        host.boot();
        host.plug(BoxStandIn.PID_UPT2);
        assertTrue("running", host.runLink(20000));
        // The newest activity is removed from host.activities and driven through pause, stop and
        // destroy, so no main page exists when the box goes away.
        host.activities.remove(host.activities.size() - 1).pause().stop().destroy(); // the system ends the page
        host.box.unplug();
        assertTrue("link not linked", host.pumpUntil(() -> host.appState() == 0, 3000));

        // A new main page is opened from the application context once unlinked, and the second
        // link must report its status on that page.
        MainActivity.openMain(host.app);
        host.pump(200);
        host.plug(BoxStandIn.PID_UPT2);
        assertTrue("running again", host.runLink(20000));
        status(host.app.getText(R.string.phone_linking));
    }

    @Test
    public void permissionAskedThenInitFromSettingsAndEachStateOnTheCarPlayPageUntilUnplugged() throws Exception {
        host.boot();
        ConfigManager.setScreenW(1024);
        ConfigManager.setScreenH(600);
        ConfigManager.setVrLow(false);
        ConfigManager.setDriverLeft(false);
        ConfigManager.setUseMic(true);
        host.plug(BoxStandIn.PID_UPT2);
        BoxStandIn box = host.box;
        box.setAutoRun(false);
        Set<Integer> endpoints = watchEndpoints(box);
        UsbManager usb = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
        // Without permission the app has to request it rather than open the device.
        shadowOf(usb).revokePermission(box.device(), host.app.getPackageName()); // before the attach broadcast is delivered
        Intent ask = new Intent("com.cyvivik.zbox.USB_PERMISSION").setPackage(host.app.getPackageName());
        // FLAG_NO_CREATE returns the PendingIntent only if the app has already made one for this
        // action, which is how the request is detected.
        assertTrue("permission asked", host.pumpUntil(() -> PendingIntent.getBroadcast(host.app, 0, ask, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT) != null, 3000));
        assertTrue("nothing opened before the grant", box.received().isEmpty());
        host.app.sendBroadcast(new Intent("com.cyvivik.zbox.USB_PERMISSION")); // one without a device is passed over
        host.pump(100);
        shadowOf(usb).addOrUpdateUsbDevice(box.device(), true); // the user allows it
        // The grant is delivered through the app's own PendingIntent with the device and
        // EXTRA_PERMISSION_GRANTED extras, the way the system would answer.
        PendingIntent.getBroadcast(host.app, 0, ask, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT).send(host.app, 0,
                new Intent().putExtra(UsbManager.EXTRA_DEVICE, box.device()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));

        assertTrue("init (6)", host.pumpUntil(() -> box.received().stream().anyMatch(m -> m.msgId == 6), 5000));
        assertTrue("sync (1)", box.received().stream().anyMatch(m -> m.msgId == 1));
        // 0x81 and 0x01 are endpoint 1 in and out by the USB address rule, bit 7 marking in; the
        // app may use no other endpoint.
        assertEquals(new HashSet<>(Arrays.asList(0x81, 0x01)), endpoints);
        // A timeout of 0 takes the init message already received; items 0 and 1 carry the 1024x600
        // set above, item 3 is 1 because the driver is not on the left, and item 10 is 1 because
        // the mic is on.
        Message2 init = box.await(6, 0);
        assertEquals(1024, init.getItem(0).asInt());
        assertEquals(600, init.getItem(1).asInt());
        assertEquals("fps", 60, init.getItem(2).asByte());
        assertEquals("driver right", 1, init.getItem(3).asByte());
        assertEquals("mic", 1, init.getItem(10).asByte());

        status(host.app.getText(R.string.device_linking));
        box.sendState(41);
        // The expected text is put through Html.fromHtml because the page shows that string
        // rendered from its markup.
        status(Html.fromHtml(host.app.getString(R.string.carplay_conn_bt)));
        box.sendState(42);
        status(host.app.getText(R.string.phone_linking));
        box.sendState(44);
        // After state 44 the app state must reach 10 or more while the status text stays the same.
        assertTrue("running", host.pumpUntil(() -> host.appState() >= 10, 5000));
        status(host.app.getText(R.string.phone_linking));

        box.unplug();
        status(host.app.getText(R.string.device_not_link));
        // held must drop to 0 for the box device, so each connection the app opened is closed
        // after the unplug.
        assertTrue("connections closed", host.pumpUntil(() -> ShadowUsbLink.held(box.device().getDeviceName()) == 0, 3000));
        host.box = null; // unplugged already
    }

    /** Waits for the CarPlay page (the default mode) to show this status text. */
    private void status(CharSequence want) throws Exception {
        // The TextView is taken once from the top page, so a later page change is not followed;
        // strings are compared, so styling does not count.
        TextView text = host.top().findViewById(R.id.tv_connect_state_cp);
        assertTrue("status \"" + want + "\", shows \"" + text.getText() + "\"",
                host.pumpUntil(() -> text.getText().toString().equals(want.toString()), 5000));
    }

    /** Puts a recorder of the endpoint addresses the app uses between the app and the box. */
    static Set<Integer> watchEndpoints(BoxStandIn box) {
        // A concurrent set takes adds from the transfer calls and the test's later read without
        // locking; control transfers pass through unrecorded.
        Set<Integer> used = ConcurrentHashMap.newKeySet();
        ShadowUsbLink.register(box.device().getDeviceName(), new ShadowUsbLink.UsbPeer() {
            @Override
            public void onBulkOut(UsbEndpoint endpoint, byte[] data) {
                used.add(endpoint.getAddress());
                box.onBulkOut(endpoint, data);
            }

            @Override
            public int bulkIn(UsbEndpoint endpoint, byte[] buf, int len, int timeoutMs) {
                used.add(endpoint.getAddress());
                return box.bulkIn(endpoint, buf, len, timeoutMs);
            }

            @Override
            public int control(int requestType, int request, int value, int index, byte[] buf, int len) {
                return box.control(requestType, request, value, index, buf, len);
            }
        });
        return used;
    }
}
