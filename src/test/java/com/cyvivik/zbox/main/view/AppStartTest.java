/*
 * Drives the start-up screens through Robolectric. The declaration screen stores an agreement and
 * moves on to MainActivity, or toggles its check box and exits. MainActivity without granted
 * permissions sends the user to the permission screen, which asks again after a denial and opens
 * MainActivity once everything is granted. A USB attach opens MainActivity only when the open-app
 * setting allows it. ConfigManager values persist across tests, so the @After step resets the
 * declaration choice.
 */
package com.cyvivik.zbox.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.navi.ui.ConfigManager;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Fixes a landscape 800x480 mdpi screen, so the layouts under test resolve the same way in every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStartTest {

    @After
    public void refuseDeclaration() {
        // ConfigManager outlives the test: an accepted declaration makes the next test's
        // AppApplication bind UPTDataService, which Robolectric answers with a null binder.
        ConfigManager.setAgreeDeclaration(false);
    }

    @Test
    public void agreeStoresTheChoiceAndOpensMain() {
        // setup() runs create, start and resume, so the agree button is laid out and clickable.
        ActivityController<DeclarationActivity> c = Robolectric.buildActivity(DeclarationActivity.class).setup();
        DeclarationActivity activity = c.get();
        activity.findViewById(R.id.tv_agree).performClick();

        // getNextStartedActivity removes the intent it returns, so each later check sees only
        // newer starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ConfigManager.isAgreeDeclaration());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkBoxTogglesAndExitCloses() {
        DeclarationActivity activity = Robolectric.buildActivity(DeclarationActivity.class).setup().get();
        View check = activity.findViewById(R.id.iv_check);
        // The first tap clears the selection, so the box starts out selected.
        activity.findViewById(R.id.ll_check).performClick();
        assertFalse(check.isSelected());
        activity.findViewById(R.id.ll_check).performClick();
        assertTrue(check.isSelected());

        activity.findViewById(R.id.tv_exit).performClick();
        assertTrue(activity.isFinishing());
        // Exit finishes the screen without starting any other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsLeadToThePermissionScreen() {
        // Nothing is granted in this test, so MainActivity redirects before it reaches start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get(); // finishes in onCreate
        assertEquals(PermissionReqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void denialAsksAgainAndGrantingAllOpensMain() {
        PermissionReqActivity activity = Robolectric.buildActivity(PermissionReqActivity.class).setup().get();
        // Reads back whatever the activity requested during setup; the reply below marks the third
        // permission as denied and the first two as granted.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // The result is delivered directly, with request code 2, instead of through a system
        // dialog.
        activity.onRequestPermissionsResult(2, asked, denied);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Confirming the notice makes the activity request again, and RECORD_AUDIO is expected
        // first.
        notice.findViewById(R.id.tv_ok).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting only the permission still missing is enough to continue to MainActivity.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbAttachOpensMainOnlyWhenAllowed() {
        // Clears the top activity recorded by AppApplication, so the attach screen starts without
        // one.
        AppApplication.rmTopActivity(AppApplication.getTopActivity());
        ConfigManager.setOpenApp(true);
        Activity allowed = Robolectric.buildActivity(UsbAtachActivity.class).create().get();
        // The attach screen finishes at once in both cases; only the delayed start differs.
        assertTrue(allowed.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(52)); // polls until boot recognition (50 s)
        assertEquals(MainActivity.class.getName(), shadowOf(allowed).getNextStartedActivity().getComponent().getClassName());

        // With opening turned off, no start is found for the second attach.
        ConfigManager.setOpenApp(false);
        Activity refused = Robolectric.buildActivity(UsbAtachActivity.class).create().get();
        assertNull(shadowOf(refused).getNextStartedActivity());
    }
}
