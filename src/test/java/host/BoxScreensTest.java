package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;

import com.cyvivik.zbox.setting.SettingActivity;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.wget.CarLifeConnectDialog;
import com.cyvivik.zbox2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen jobs of issue 10 that need the box: Settings' "clear box cache" and the CarLife hotspot dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
public class BoxScreensTest {
    private final HostStart host = new HostStart();

    @Before
    public void freshProcess() {
        // One JVM per class: a second boot needs no box version yet.
        AppState.getInstance().setZboxVersion("");
    }

    @After
    public void stop() throws Exception {
        host.finish();
    }

    /**
     * The mode is set in ConfigManager before boot, and the box is returned only once runLink
     * reports the link running within 20000.
     */
    private BoxStandIn link(int mode) throws Exception {
        ConfigManager.setInitPhoneT(mode);
        host.boot();
        host.plug(BoxStandIn.PID_UPT2);
        assertTrue("link running", host.runLink(20000));
        return host.box;
    }

    private boolean shows(TextView view, int res) throws Exception {
        // Polls up to 3000 until the view's text equals the resource string, returning whether it
        // got there.
        return host.pumpUntil(() -> view.getText().toString().equals(host.app.getString(res)), 3000);
    }

    @Test
    public void clearBoxCacheWaitsForTheBoxVersionThenSendsTheRequestAndToastsTheBoxAnswer() throws Exception {
        BoxStandIn box = link(1);
        host.top().findViewById(R.id.ll_setting_box).performClick();
        assertTrue(host.pumpUntil(() -> host.top() instanceof SettingActivity, 5000));
        View clear = host.top().findViewById(R.id.tv_clear_zbox_cache);

        clear.performClick();
        assertEquals(host.app.getString(R.string.insert_zbox_first), ShadowToast.getTextOfLatestToast());
        // await waits up to 300 for message 13 and must come back with nothing.
        assertNull("no request without a box version", box.await(13, 300));

        // The box reports 2.1.0, and the click is repeated only once AppState holds that version.
        box.sendVersion("2.1.0", true);
        assertTrue(host.pumpUntil(() -> "2.1.0".equals(AppState.getInstance().getZboxVersion()), 3000));
        clear.performClick();
        assertNotNull("clear request (13)", box.await(13, 3000));
        box.sendCleared();
        assertTrue("box answer (14) toasted", host.pumpUntil(() -> "Clean Success!".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void carLifeBoxNoticesOpenAndDriveTheHotspotDialogAndThePasswordGoesToTheBox() throws Exception {
        BoxStandIn box = link(2);
        // A short video frame from the box must move the app state to 12.
        box.sendVideo(800, 480, new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21});
        assertTrue("first frame", host.pumpUntil(() -> host.appState() == 12, 5000));
        assertTrue("page state 4", shows(host.top().findViewById(R.id.tv_connect_state_cl), R.string.android_linked));

        box.sendNotice(9, null); // -> dialog state 4: CarLife not found, opens the dialog
        assertTrue(host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof CarLifeConnectDialog, 3000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView status = dialog.findViewById(R.id.tv_status);
        assertTrue(dialog.isShowing());
        assertTrue(shows(status, R.string.not_found_carLife));

        box.sendNotice(10, null); // -> 2: wrong password, asks again
        assertTrue(shows(status, R.string.pwd_err));
        TextView pwd = dialog.findViewById(R.id.et_pwd);
        assertEquals(View.VISIBLE, pwd.getVisibility());
        // The password has outer spaces; message 281 must carry it trimmed, the inner space kept,
        // with item 2 empty and item 3 zero.
        pwd.setText(" hot spot1 ");
        dialog.findViewById(R.id.tv_positive).performClick();
        Message2 connect = box.await(281, 3000);
        assertNotNull("connect (281)", connect);
        assertEquals("", connect.getItem(0).asString());         // ssid the fragment gives the dialog
        assertEquals("hot spot1", connect.getItem(1).asString());
        assertEquals("", connect.getItem(2).asString());
        assertEquals(0, connect.getItem(3).asByte());
        // The status reads connecting straight after the click, before any box answer.
        assertEquals(host.app.getString(R.string.connecting), status.getText().toString());

        box.sendNotice(12, null); // -> 1: success, shown on the visible button
        assertTrue(shows(status, R.string.connect_success));
        // On success the negative button's text turns to the success string.
        assertEquals(host.app.getString(R.string.success), ((TextView) dialog.findViewById(R.id.tv_negative)).getText().toString());

        box.unplug();
        // Unplugging the box must dismiss the dialog without any click.
        assertTrue("closed on unplug", host.pumpUntil(() -> !dialog.isShowing(), 3000));
        host.box = null; // unplugged already
    }
}
