/*
 * Checks that the settings screen stores each choice in ConfigManager and shows it again when
 * reopened. open builds the screen and idles the main looper, and tapItem idles again before
 * clicking a RecyclerView row, because view holders exist only after layout. Tests cover the
 * boolean switches, driver and knob sides, knob function, help notes, the OEM icon grid from the
 * cpicon assets (also with no screen scale) and the gesture picker. The gesture test reloads the
 * mapping in GestureManager, so it also checks that the stored choice is used.
 */
package com.cyvivik.zbox.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import app.gesture.GestureManager;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;

import com.cyvivik.zbox2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingActivityTest {

    /**
     * Idles after setup, so work the screen posts while starting has run before the test reads it.
     */
    private static SettingActivity open() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static void tapItem(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Without the idle above, the holder may not be laid out yet and this lookup returns null.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void eachSwitchStoresItsValue() {
        // Parallel to readers: switch i must flip exactly the value that reader i returns.
        int[] switches = {R.id.sw_listening_mode, R.id.sw_mic_gain, R.id.sw_video_wh_spec, R.id.sw_gesture_volume_animation,
                R.id.sw_phonefound_openApp, R.id.sw_use_mic, R.id.sw_navigation_sound, R.id.sw_show_gesture_knob,
                R.id.sw_video_decode_mode, R.id.sw_appin_show_gesture_knob, R.id.sw_vrate30, R.id.sw_pc_sound};
        List<BooleanSupplier> readers = List.of(ConfigManager::isListeningMode, ConfigManager::isMicGain,
                ConfigManager::isWhClassic, ConfigManager::isGestureAnimationAndVolume, ConfigManager::isOpenApp,
                ConfigManager::isUseMic, ConfigManager::isNavigationSoundUp, ConfigManager::isCanShowGestureAndKnob,
                ConfigManager::isOnlySoftVDecode, ConfigManager::isAppInGestureShow, ConfigManager::isVrLow,
                ConfigManager::isPcExpand);
        SettingActivity settings = open();
        for (int i = 0; i < switches.length; i++) {
            boolean was = readers.get(i).getAsBoolean();
            ((Switch) settings.findViewById(switches[i])).performClick();
            // Each click must invert the stored value, whatever it was before.
            assertEquals("switch " + i, !was, readers.get(i).getAsBoolean());
        }
        // A new screen must show the stored values, so this checks loading as well as saving.
        SettingActivity reopened = open();
        for (int i = 0; i < switches.length; i++) {
            assertEquals("switch " + i, readers.get(i).getAsBoolean(), ((Switch) reopened.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void sidesKnobFunctionAndHelpNotes() {
        SettingActivity settings = open();
        settings.findViewById(R.id.tv_setting_driver_right).performClick();
        assertFalse(ConfigManager.isDriverLeft());
        settings.findViewById(R.id.tv_setting_driver_left).performClick();
        assertTrue(ConfigManager.isDriverLeft());

        // The knob side is written both to ConfigManager and to the AppState flag that
        // KnobRulesTest switches directly.
        settings.findViewById(R.id.tv_setting_knob_left).performClick();
        assertFalse(ConfigManager.isZknobRightHand() || AppState.getInstance().isZknobRightHand());
        settings.findViewById(R.id.tv_setting_knob_right).performClick();
        assertTrue(ConfigManager.isZknobRightHand() && AppState.getInstance().isZknobRightHand());

        settings.findViewById(R.id.ll_knob_function_phone).performClick();
        assertFalse(ConfigManager.isZknobHandDirection());
        settings.findViewById(R.id.ll_knob_function_direction).performClick();
        assertTrue(ConfigManager.isZknobHandDirection());

        int[][] notes = {{R.id.ll_setting_driver_position_btn, R.id.ll_driver_position_notice},
                {R.id.ll_setting_knob_position_btn, R.id.ll_knob_position_notice}};
        // Each help button toggles its note between VISIBLE and GONE.
        for (int[] note : notes) {
            settings.findViewById(note[0]).performClick();
            assertEquals(View.VISIBLE, settings.findViewById(note[1]).getVisibility());
            settings.findViewById(note[0]).performClick();
            assertEquals(View.GONE, settings.findViewById(note[1]).getVisibility());
        }
    }

    @Test
    public void oemIconGridListsTheAssetsAndStoresTheChoice() throws Exception {
        SettingActivity settings = open();
        settings.findViewById(R.id.ll_setting_current_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = settings.findViewById(R.id.crv_carplay_setting);
        // The grid must show exactly one item per file in the cpicon asset folder.
        String[] icons = settings.getAssets().list("cpicon");
        assertEquals(icons.length, grid.getAdapter().getItemCount());

        // Tapping the second item stores its asset path, so at least two icons are needed.
        tapItem(grid, 1);
        assertEquals("cpicon/" + icons[1], ConfigManager.getOemIcomPath());
        settings.findViewById(R.id.tv_setting_icon_close).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.fl_setting).getVisibility());
    }

    @Test
    public void oemIconGridWorksWithoutAScreenScale() {
        SettingActivity settings = open();
        // Set after the screen opens, so only building the grid runs without a scale.
        ConfigManager.setScale(-1); // screen parameters unavailable
        settings.findViewById(R.id.ll_setting_current_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = settings.findViewById(R.id.crv_carplay_setting);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        settings.findViewById(R.id.tv_setting_icon_close).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.fl_setting).getVisibility());
    }

    @Test
    public void gesturePickerStoresTheChoiceAndTheMappingUsesIt() {
        SettingActivity settings = open();
        RecyclerView gestures = settings.findViewById(R.id.crv_gesture_setting);
        tapItem(gestures, 0); // gesture 67
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView functions = picker.findViewById(R.id.gv_to_set_gesture);
        int previousTrack = 1; // free by default
        // getView builds the row for position 1, which performItemClick needs as the clicked view.
        functions.performItemClick(functions.getAdapter().getView(previousTrack, null, functions), previousTrack, previousTrack);

        // The choice is stored in ConfigManager under gesture 67.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, (int) ConfigManager.getKeyRefs().get(67));
        // Reloading makes GestureManager read the stored mapping, so mapKeyCode(67) returns the
        // new key.
        GestureManager.getInstance().loadKeyMapping(settings); // as at the next start
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, GestureManager.getInstance().mapKeyCode(67));
        picker.dismiss();
        // Idles after dismiss, so the gesture row has been updated before its description is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = gestures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_desc);
        assertEquals(settings.getString(R.string.KEYCODE_PREVIOUS_TRACK), shown.getText().toString());
    }
}
