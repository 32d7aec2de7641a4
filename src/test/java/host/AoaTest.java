package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbEndpoint;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;

import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Wired Android Auto / CarLife over AOA with a PID-group-1 box (42407; the 42151 UPT stack has no 458755). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
public class AoaTest {
    private final HostStart host = new HostStart();
    private final List<PhoneStandIn> phones = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (PhoneStandIn p : phones) {
            p.unplug();
        }
        host.pump(200);
        host.finish();
    }

    static PhoneStandIn phone(HostStart host, List<PhoneStandIn> phones, int vid, int pid, String maker, String model) {
        PhoneStandIn p = new PhoneStandIn(vid, pid, maker, model);
        // Adding to the list lets the @After teardown unplug the phone.
        p.plugIn(host.app);
        phones.add(p);
        return p;
    }

    /** Plugs the box in and has it report 41 (usb inited) after the app's init. */
    static BoxStandIn boxInited(HostStart host) throws Exception {
        host.plug(BoxStandIn.PID_UPT2);
        BoxStandIn box = host.box;
        box.setAutoRun(false);
        // With auto run off, the box waits for the app's init message 6 before state 41 is sent,
        // so 41 always follows the init.
        assertTrue(host.pumpUntil(() -> has(box, 6), 10000));
        box.sendState(41);
        return box;
    }

    static boolean has(BoxStandIn box, int id) {
        // Searches every message received so far, not only ones since the last check.
        return box.received().stream().anyMatch(m -> m.msgId == id);
    }

    private static byte[] aoaData(BoxStandIn box) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joins item 0 of every 458754 message in arrival order, so the phone's stream compares
        // equal however the app split it into messages.
        for (Message2 m : box.received()) {
            if (m.msgId == 458754) {
                out.writeBytes(m.getItem(0).asBytes());
            }
        }
        return out.toByteArray();
    }

    @Test
    public void onePhoneIsSwitchedBridgedHeldBackAndStoppedOnUnplug() throws Exception {
        ConfigManager.setInitPhoneT(3); // Android Auto, wired
        host.boot();
        PhoneStandIn phone = phone(host, phones, 0x04E8, 0x6860, "SAMSUNG", "Galaxy");
        BoxStandIn box = boxInited(host);
        assertTrue("session start (12)", host.pumpUntil(() -> has(box, 12), 5000));
        assertTrue(phone.isAccessory());
        assertEquals("Android", phone.strings.get(0));
        assertEquals("Android Auto", phone.strings.get(1));
        assertEquals("HU-AAAAAA001", phone.strings.get(5));

        phone.send("from phone".getBytes());
        assertTrue(host.pumpUntil(() -> new String(aoaData(box)).equals("from phone"), 3000));
        box.send(458755, new MessageItem(0, "from box".getBytes()));
        assertTrue(host.pumpUntil(() -> new String(phone.received()).equals("from box"), 3000));

        // The box stops taking data: the app's send queue fills with the phone's chunks and the reader waits.
        CountDownLatch busy = new CountDownLatch(1);
        // This peer blocks each bulk-out on the latch, so no data reaches the box, while bulk-in
        // and control go straight to it; an interrupt during the wait drops that write.
        ShadowUsbLink.register(box.device().getDeviceName(), new ShadowUsbLink.UsbPeer() {
            @Override
            public void onBulkOut(UsbEndpoint endpoint, byte[] data) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    return;
                }
                box.onBulkOut(endpoint, data);
            }

            @Override
            public int bulkIn(UsbEndpoint endpoint, byte[] buf, int len, int timeoutMs) {
                return box.bulkIn(endpoint, buf, len, timeoutMs);
            }

            @Override
            public int control(int requestType, int request, int value, int index, byte[] buf, int len) {
                return box.control(requestType, request, value, index, buf, len);
            }
        });
        // Clearing first makes aoaData count only the chunks sent below.
        box.clearReceived();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < 100; i++) {
            byte[] chunk = ("chunk " + i + ";").getBytes();
            sent.write(chunk, 0, chunk.length);
            phone.send(chunk);
        }
        // Once flagHolder.waiting is set, the phone's pending count must stay the same across
        // another pump, so no more phone data is read while the box is stalled.
        assertTrue(host.pumpUntil(() -> AppState.getInstance().flagHolder.waiting, 3000));
        int held = phone.pending();
        host.pump(300);
        assertTrue(held > 0);
        assertEquals(held, phone.pending());
        busy.countDown();
        // Releasing the latch lets the blocked write finish, and registering the plain box removes
        // the stall for later writes.
        ShadowUsbLink.register(box.device().getDeviceName(), box);
        assertTrue("reader goes on once drained", host.pumpUntil(() -> phone.pending() == 0, 3000));
        assertTrue(host.pumpUntil(() -> aoaData(box).length == sent.size(), 3000));
        // An exact match means no chunk was lost, doubled or reordered while held back.
        assertArrayEquals(sent.toByteArray(), aoaData(box));

        phone.unplug();
        // Clearing the list keeps the teardown from unplugging the phone a second time.
        phones.clear();
        assertTrue("AOA off (458753 {0})", host.pumpUntil(() -> box.received().stream()
                .anyMatch(m -> m.msgId == 458753 && m.getItem(0).asBytes()[0] == 0), 3000));
        assertTrue("the UI is told", host.pumpUntil(() -> ShadowLog.getLogsForTag("zj").stream()
                .anyMatch(l -> l.msg.contains("aoaDev detached :SAMSUNG Galaxy")), 3000)); // MainActivity.onText's one trace
        // The reader is found by the class-name suffix of live threads, and none may remain.
        assertTrue("reader ended", host.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("AoaReadThread")), 3000));
    }
}
