/*
 * Exercises MainActivity against a live box link. Before each test it grants the storage and audio
 * permissions, binds the service through AudioSinkTest (keeping the UptSender to inspect queued
 * commands), starts the AudioSink and sets the stored phone type to 1. The tests cover mode
 * buttons (stored type, visible fragment, restart command), a state arriving from another thread
 * during a mode change, the tips popup, back handling, notice dialogs and toasts, the countdown
 * notice, the phone chooser list and the CarLife hotspot adapter. shownPage and latestDialogText
 * read results only after the main looper has run.
 */
package com.cyvivik.zbox.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.box.core.audio.AudioSink;
import app.box.core.audio.AudioSinkTest;
import app.navi.ui.ConfigManager;
import app.notice.NoticeDialogHelper;
import app.protocol.MessageParser;

import com.cyvivik.zbox.main.view.fragment.AirPlayFragment;
import com.cyvivik.zbox.main.view.fragment.AutoFragment;
import com.cyvivik.zbox.main.view.fragment.CarLifeFragment;
import com.cyvivik.zbox.main.view.fragment.CarPlayFragment;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.uptservice.usb.UptSender;
import com.cyvivik.zbox.wget.ChangeModeView;
import com.cyvivik.zbox2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainScreenTest {
    /**
     * The Robolectric application, used for permission grants and string lookups.
     */
    private Application app;
    /**
     * Outgoing command queue of the bound box service; tests clear it and then check which command
     * codes were queued.
     */
    private UptSender toBox;

    @Before
    public void bindTheBoxLink() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        toBox = AudioSinkTest.bindService(app);
        AudioSink.getInstance(app).start();
        // Stored mode type 1, which the mode table below pairs with CarPlayFragment.
        ConfigManager.setInitPhoneT(1);
    }

    /**
     * Also reports window focus, as a real screen would after it is shown.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Idles the main looper first, so committed fragment transactions have run; returns the first
     * added, non-hidden fragment, or null if none is shown.
     */
    private static Fragment shownPage(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page.isAdded() && !page.isHidden()) {
                return page;
            }
        }
        return null;
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Fails unless the newest dialog is showing, then reads the text of the given view inside it.
     */
    private static String latestDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void modeSwitchStoresTheModeSwapsThePageAndRestartsTheLink() {
        MainActivity main = launch();
        // Parallel arrays: button i must store type i and show page i.
        int[] buttons = {R.id.ll_change_mode_cl, R.id.ll_change_mode_at, R.id.ll_change_mode_ap, R.id.ll_change_mode_cp};
        int[] types = {2, 3, 4, 1};
        Class<?>[] pages = {CarLifeFragment.class, AutoFragment.class, AirPlayFragment.class, CarPlayFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Emptied before each click, so isQueued(3) proves that this click queued the command.
            toBox.clearQueue();
            main.findViewById(buttons[i]).performClick();
            assertEquals(types[i], ConfigManager.getInitPhoneT());
            assertEquals(pages[i], shownPage(main).getClass());
            assertTrue(toBox.isQueued(3)); // restart
        }

        // A fresh launch must read the stored type 2 back, in both the page and the mode view.
        main.findViewById(R.id.ll_change_mode_cl).performClick();
        MainActivity restarted = launch();
        assertEquals(CarLifeFragment.class, shownPage(restarted).getClass());
        assertEquals(2, ((ChangeModeView) restarted.findViewById(R.id.cmv_main)).getType());
    }

    @Test
    public void modeSwitchWhileABoxStateIsOnItsWayThrowsNothingAndTheNewPageTakesTheState() throws Exception {
        // Starts in type 4, so the first click below is a real change of page.
        ConfigManager.setInitPhoneT(4);
        MainActivity main = launch();
        MessageParser.StateMsg usbInited = new MessageParser.StateMsg();
        usbInited.state = 41;
        // For each button, a state message is handled off the main thread before the click.
        for (int button : new int[]{R.id.ll_change_mode_cp, R.id.ll_change_mode_cl, R.id.ll_change_mode_at}) {
            // Runs handleState on its own thread, as a reader of the box link would.
            Thread reader = new Thread(() -> ZboxConnection.getInstance().handleState(usbInited));
            reader.start();
            reader.join(); // its call waits on the main thread, ahead of the page change
            main.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last button clicked is the Auto one.
        assertEquals(AutoFragment.class, shownPage(main).getClass());
        ZboxConnection.getInstance().handleState(usbInited); // the restarted box reports it again
        // The Auto page turns the repeated state into the phone_not_link text.
        assertEquals(text(R.string.phone_not_link), ((TextView) main.findViewById(R.id.tv_connect_state_at)).getText().toString());
    }

    @Test
    public void tipModeShowsAndHidesThePopups() {
        MainActivity main = launch();
        View tips = main.findViewById(R.id.iv_showNoticeMsg);
        // One tap selects the button and shows a popup; a second tap undoes both.
        tips.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(tips.isSelected());
        assertTrue(popup.isShowing());

        tips.performClick();
        assertFalse(tips.isSelected());
        assertFalse(popup.isShowing());
    }

    @Test
    public void backMovesTheTaskToTheBackgroundAndTakesTwoPressesInVideo() {
        MainActivity main = launch();
        // Outside video, a single back tap sends the task to the background.
        main.findViewById(R.id.ll_back).performClick();
        assertTrue(shadowOf(main).isTaskMovedToBack());

        MainActivity playing = launch();
        playing.playerListener.onReady(); // video shows: the root view goes
        shadowOf(Looper.getMainLooper()).idle();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed but keeps the task in front; only the second moves it
        // back.
        assertTrue(playing.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(shadowOf(playing).isTaskMovedToBack());
        assertTrue(playing.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shadowOf(playing).isTaskMovedToBack());
    }

    @Test
    public void noticesShowInTheirCases() {
        // Resets the dialog counter and notice flag, so the notices below are allowed to show.
        ConfigManager.setGestureHeartbeatDialogNum(0);
        ConfigManager.setNotice(false);
        MainActivity main = launch();

        // A false mic result is reported as a toast, not a dialog.
        main.micCallback.onResult(false);
        assertEquals(text(R.string.mic_empty_msg), ShadowToast.getTextOfLatestToast());

        main.onChannelMatch(false);
        TextView mismatch = main.findViewById(R.id.tv_notice);
        assertEquals(View.VISIBLE, mismatch.getVisibility());
        assertEquals(text(R.string.hardware_do_not_match_software), mismatch.getText().toString());

        main.showNotice("");
        assertEquals(text(R.string.reinsert_android_phone), latestDialogText(R.id.tv_msg));

        // A default hard-key message opens the gesture dialog and raises the stored counter from 0
        // to 1.
        main.onHardKey(new MessageParser.HardKeyMsg());
        assertTrue(latestDialogText(R.id.tv_msg).startsWith("zGesture detected"));
        assertEquals(1, ConfigManager.getGestureHeartbeatDialogNum());

        main.onAirplayClientsChanged(true);
        assertEquals("Open the AirPlay on iPhone", latestDialogText(R.id.tv_msg));

        // Switching to the AirPlay page first makes playback requests answer with the unsupported
        // notice.
        main.findViewById(R.id.ll_change_mode_ap).performClick();
        main.onPlayVideo();
        assertTrue(latestDialogText(R.id.tv_msg).startsWith("AirPlay does not support"));

        // The flag is set only while the new screen starts; the 1100 ms idle then lets its delayed
        // decoder dialog appear.
        ConfigManager.setOnlySoftVDecode(true);
        launch();
        ConfigManager.setOnlySoftVDecode(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(text(R.string.video_decoder_exception), latestDialogText(R.id.tv_content));
    }

    @Test
    public void aCountdownNoticeClosedByTheUserTimesNotOut() throws Exception {
        List<String> told = new ArrayList<>();
        // A one-second countdown whose listener records every callback by name.
        Dialog notice = NoticeDialogHelper.showCountdownNotice(Robolectric.setupActivity(Activity.class), "msg", "OK", 1,
                new Handler(Looper.getMainLooper()), new NoticeDialogHelper.CountdownListener() {
                    public void onConfirm() { told.add("confirm"); }
                    public void onCancel() { told.add("cancel"); }
                    public void onTimeout() { told.add("timeout"); }
                });
        notice.findViewById(R.id.tv_ok).performClick();
        Thread.sleep(1100); // the countdown ends on the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Confirming first means neither cancel nor timeout may follow, even after the time has
        // run out.
        assertEquals(Arrays.asList("confirm"), told);
    }

    @Test
    public void aNewPhoneListIsOfferedWithItsOwnPhones() {
        MainActivity main = launch();
        // Two phones are offered; unplugging one closes the chooser before the new list arrives.
        main.onFindDevices(Arrays.asList("A one", "B two"));
        main.onText("A one"); // a phone unplugged: the dialog closes
        main.onFindDevices(Arrays.asList("B two", "C three"));
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are read from the laid-out children, each expected to be a TextView.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_aoa_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("B two", "C three"), rows);
    }

    @Test
    public void carLifeHotspotListReportsTheChosenRowAndItsLock() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MessageParser.ApInfo open = new MessageParser.ApInfo(), locked = new MessageParser.ApInfo();
        open.ssid = "Open";
        locked.ssid = "Locked";
        // flags 1 marks this hotspot as encrypted in the adapter's callback.
        locked.flags = 1;
        List<String> chosen = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ConnectWirelessCarLifeAdapter(activity, Arrays.asList(open, locked),
                (position, encrypted) -> chosen.add(position + " " + encrypted)));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Locked", ((TextView) list.getChildAt(1).findViewById(R.id.tv_Ssid)).getText().toString());
        list.getChildAt(1).performClick();
        // Idles between clicks so the first click's work runs before the second row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("1 true", "0 false"), chosen);
    }
}
