package com.cyvivik.zbox.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.navi.ui.ConfigManager;

import com.cyvivik.zbox2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStartTest {

    @Test
    public void agreeStoresTheChoiceAndOpensMain() {
        ActivityController<DeclarationActivity> c = Robolectric.buildActivity(DeclarationActivity.class).setup();
        DeclarationActivity activity = c.get();
        activity.findViewById(R.id.tv_agree).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ConfigManager.isAgreeDeclaration());
        assertTrue(activity.isFinishing());
    }
}
