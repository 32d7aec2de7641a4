/*
 * Boots the app in wired mode 2 with three phones attached, one reporting AOA version 0, and
 * expects a selection dialog that lists only the other two. Clicking one row must switch only that
 * phone to accessory mode, close the dialog and start the box session, while the version-0 phone
 * is remembered as non-AOA. A replug of that phone must then not be probed again. Phones go into a
 * list so the teardown can unplug them all before finishing the host.
 */
package host;

import static host.AoaTest.boxInited;
import static host.AoaTest.has;
import static host.AoaTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.navi.ui.ConfigManager;

import com.cyvivik.zbox2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Several wired phones at the AOA scan (a class of its own: the app boots once per JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
public class AoaPhoneListTest {
    private final HostStart host = new HostStart();
    private final List<PhoneStandIn> phones = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (PhoneStandIn p : phones) {
            p.unplug();
        }
        // Pumping after the unplugs lets the app handle the detaches before finish.
        host.pump(200);
        host.finish();
    }

    @Test
    public void severalPhonesAreOfferedAndANonAoaPhoneIsRemembered() throws Exception {
        ConfigManager.setInitPhoneT(2); // CarLife, wired
        host.boot();
        PhoneStandIn a = phone(host, phones, 0x04E8, 0x6860, "SAMSUNG", "Galaxy");
        PhoneStandIn b = phone(host, phones, 0x22B8, 0x2E82, "motorola", "moto g");
        PhoneStandIn old = phone(host, phones, 0x0BB4, 0x0C02, "HTC", "Desire");
        old.setAoaVersion(0);
        BoxStandIn box = boxInited(host);
        assertTrue(host.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_aoa_list);
        List<String> rows = new ArrayList<>();
        // Row labels come from the laid-out RecyclerView children, maker and model joined by a
        // space.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(2, rows.size());
        assertTrue(rows.contains("SAMSUNG Galaxy"));
        // The row is found by its label, so the test does not depend on list order.
        list.getChildAt(rows.indexOf("motorola moto g")).performClick();
        assertTrue("session start (12)", host.pumpUntil(() -> has(box, 12), 5000));
        assertTrue(b.isAccessory());
        assertFalse(a.isAccessory());
        assertFalse(dialog.isShowing());
        assertEquals("Baidu", b.strings.get(0));
        assertEquals("CarLife", b.strings.get(1));

        assertTrue(ConfigManager.isNonAoaDevice(old.device()));
        // held counts the connections ShadowUsbLink still has open per device; for the unchosen
        // phone and the version-0 phone together it must be 0 once the choice is made.
        assertEquals("probes closed", 0, ShadowUsbLink.held(a.device().getDeviceName()) + ShadowUsbLink.held(old.device().getDeviceName()));
        old.unplug();
        // The same PhoneStandIn is plugged in again and its requests list keeps the first probe,
        // so a count of one means request 51 was not sent on the replug.
        old.plugIn(host.app);
        host.pump(300);
        assertEquals("probed once", 1, old.requests.stream().filter(r -> r == 51).count());
    }
}
