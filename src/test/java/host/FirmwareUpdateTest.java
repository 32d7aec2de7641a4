package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.view.ZboxUpdatingActivity;
import com.cyvivik.zbox2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

/** The box firmware jobs end to end: the app's version check, ROM push and loader update against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
public class FirmwareUpdateTest {
    private static final int[] IMAGES = {R.raw.uboot_img, R.raw.trust_img, R.raw.boot_img, R.raw.rootfs_img};
    private static final String[] NAMES = {"uboot.img", "trust.img", "boot.img", "rootfs.img"};
    private final HostStart host = new HostStart();
    private BoxStandIn box;

    @After
    public void stop() throws Exception {
        host.finish();
    }

    /** One app run (its singletons live for the JVM, so the app boots once) with boxes plugged in turn. */
    @Test
    public void boxesPluggedInTurnGetTheirLoaderOrRom() throws Exception {
        host.boot();
        loaderUpdateSendsEachImageWithProgressAndRestartsAtTheEnd();
        unplugDuringTheLoaderUpdateClosesItsScreenAndAReplugStartsOver();
        upt2VersionCheckOpensLoaderDownloadThenPushesTheRom();
    }

    /** UPT stack: UpdateZloaderTask's images, "begin", progress and "end" on the screen, then state 5. */
    private void loaderUpdateSendsEachImageWithProgressAndRestartsAtTheEnd() throws Exception {
        startLoaderUpdate();
        for (int i = 0; i < IMAGES.length; i++) {
            byte[] image = read(IMAGES[i]);
            Message2 info = all(2050).get(i);
            assertEquals(NAMES[i], info.getItem(0).asString());
            assertEquals(image.length, info.getItem(1).asInt());
            assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image))), info.getItem(2).asString());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (byte[] chunk = null; chunk == null || chunk.length > 0; got.write(chunk)) {
                int n = all(2052).size();
                box.sendLoaderRequest(200);
                assertTrue(host.pumpUntil(() -> all(2052).size() > n, 5000));
                chunk = all(2052).get(n).getItem(0).asBytes();
                assertTrue(chunk.length <= 200);
            }
            assertArrayEquals(image, got.toByteArray());
            String step = host.app.getString(R.string.upgrade_step, i + 1);
            assertTrue(host.pumpUntil(() -> step.equals(text(R.id.tv_process)), 5000));
            box.sendState(3); // file done: the next file's info, or the end 2053
            int next = i + 1;
            assertTrue(host.pumpUntil(() -> all(2050).size() > next || all(2053).size() == 1, 5000));
        }
        assertEquals(IMAGES.length, all(2050).size());
        box.sendState(4); // reset: the screen shows the end
        String done = host.app.getString(R.string.zbox_upgrad_suc);
        assertTrue(host.pumpUntil(() -> done.equals(text(R.id.tv_notice)), 5000));
        box.sendState(5); // update end: the app restarts the box (and forgets its version)
        assertTrue(host.pumpUntil(() -> all(3).size() == 1, 5000));
        unplug();
    }

    /** The update screen closes on unplug (the break also drops the box's version); a replug starts over. */
    private void unplugDuringTheLoaderUpdateClosesItsScreenAndAReplugStartsOver() throws Exception {
        startLoaderUpdate();
        box.sendLoaderRequest(200);
        assertTrue(host.pumpUntil(() -> all(2052).size() == 1, 5000));
        unplug();
        startLoaderUpdate();
        assertEquals(NAMES[0], all(2050).get(0).getItem(0).asString());
        unplug();
    }

    /** UPT2 stack: UpdateLoaderTask cannot update, so the download screen; from 2.0.0 the ROM push, 21 and 22. */
    private void upt2VersionCheckOpensLoaderDownloadThenPushesTheRom() throws Exception {
        link(BoxStandIn.PID_UPT2);
        box.sendVersion("1.9.9", false);
        assertTrue(host.pumpUntil(() -> host.top() instanceof ZboxUpdatingActivity, 5000));
        assertEquals(host.app.getString(R.string.network_upgrade_firmware), text(R.id.tv_notice));

        box.sendVersion("2.1.0", false); // a loader that can take the ROM
        byte[] rom = read(R.raw.rom_img);
        assertTrue(host.pumpUntil(() -> all(589825).size() == 2, 5000));
        assertEquals(5, host.appState());
        assertRomPushed(all(589825), rom);
        box.sendState(21); // not received: the app restarts the box
        assertTrue(host.pumpUntil(() -> all(3).size() == 1, 5000));

        box.clearReceived();
        box.sendState(1); // back in the loader: the restart cleared the version, so the app asks again
        assertTrue(host.pumpUntil(() -> all(589829).size() == 1, 5000));
        box.sendVersion("2.1.0", false);
        assertTrue(host.pumpUntil(() -> all(589825).size() == 2, 5000));
        assertRomPushed(all(589825), rom);
        box.sendState(22); // received: no restart, the app waits for the ROM to come up
        box.sendState(40);
        assertTrue(host.pumpUntil(() -> all(6).size() == 1, 5000));
        assertEquals(0, all(3).size());
    }

    /** Links a UPT box with loader 1.9.9 and has it report updating (2): the screen shows "begin". */
    private void startLoaderUpdate() throws Exception {
        link(BoxStandIn.PID_UPT);
        box.sendVersion("1.9.9", false); // below 2.0.0: the loader is updated from the bundled images
        assertTrue(host.pumpUntil(() -> all(2049).size() == 1 && host.appState() == 3, 5000));
        box.sendState(2);
        assertTrue(host.pumpUntil(() -> host.appState() == 4 && all(2050).size() == 1 && host.top() instanceof ZboxUpdatingActivity, 5000));
        assertEquals(host.app.getString(R.string.zbox_upgrading), text(R.id.tv_notice));
    }

    /**
     * Plugs a box whose loader reports state 1, also as its answer to each state request 4 (UPT2 asks
     * after its sync too). Once those are asked, the caller's version reply comes after them.
     */
    private void link(int pid) throws Exception {
        host.plug(pid);
        box = host.box;
        box.setAutoRun(false);
        box.sendState(1);
        assertTrue(host.pumpUntil(() -> all(4).size() >= (box.upt2 ? 2 : 1), 5000));
    }

    private void unplug() throws Exception {
        box.unplug();
        assertTrue(host.pumpUntil(() -> host.appState() == 0 && host.top() instanceof MainActivity, 5000));
    }

    private static void assertRomPushed(List<Message2> sent, byte[] rom) {
        ByteArrayOutputStream pushed = new ByteArrayOutputStream();
        for (Message2 m : sent.subList(0, sent.size() - 1)) {
            assertEquals("/dev/rom.img", m.getItem(0).asString());
            assertTrue(m.getItem(1).asBytes().length <= 256 * 1024);
            assertEquals(0, m.getItem(2).asByte());
            pushed.write(m.getItem(1).asBytes(), 0, m.getItem(1).asBytes().length);
        }
        assertArrayEquals(rom, pushed.toByteArray());
        Message2 end = sent.get(sent.size() - 1);
        assertEquals(0, end.getItem(1).asBytes().length);
        assertEquals(1, end.getItem(2).asByte());
    }

    private List<Message2> all(int id) {
        return box.received().stream().filter(m -> m.msgId == id).collect(Collectors.toList());
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private byte[] read(int res) throws Exception {
        try (InputStream in = host.app.getResources().openRawResource(res)) {
            return in.readAllBytes();
        }
    }
}
