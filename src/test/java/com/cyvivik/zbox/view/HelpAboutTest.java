/*
 * Opens the help and about screens under Robolectric in an 800x480 landscape mdpi configuration
 * and checks what they show. The help screen must show each listed string resource in its text
 * view and a drawable in each listed image view. The about screen's version text must start with
 * the manifest's version.
 */
package com.cyvivik.zbox.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivik.zbox2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HelpAboutTest {

    /**
     * Throws if id is missing from the screen or is not a TextView.
     */
    private static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void helpShowsItsTextsAndPictures() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[][] texts = {{R.id.tv_gesture_suggest, R.string.gestureSuggest}, {R.id.tv_content_1, R.string.helpStr1},
                {R.id.tv_content_4, R.string.helpStr4}, {R.id.tv_auto_help_1, R.string.autoHelpStr1},
                {R.id.tv_carlife_help_1, R.string.carLifeHelpStr1}};
        for (int[] text : texts) {
            assertEquals(help.getString(text[1]), textOf(help, text[0]));
        }
        for (int picture : new int[]{R.id.iv_help_1, R.id.iv_help_4, R.id.iv_auto_not_install, R.id.iv_carlife_not_install}) {
            assertNotNull(((ImageView) help.findViewById(picture)).getDrawable());
        }
    }

    @Test
    public void aboutShowsTheAppVersion() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Runs work posted to the main looper so the version text is filled in before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textOf(about, R.id.tv_apk_ver).startsWith("APK version:1.0")); // manifest versionName
    }
}
