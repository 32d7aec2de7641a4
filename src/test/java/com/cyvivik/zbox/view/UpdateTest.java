/*
 * Exercises the app-update flows against a local update server object: checks started from the
 * about and settings screens, the updating screen's APK download and install, a failed download,
 * and the loader-APK request. Each flow clicks a view, reads the JSON request the server received,
 * and polls the main looper through await until a toast, a started activity or an install intent
 * appears. An install is checked by comparing the downloaded file with the apk bytes the server
 * serves.
 */
package com.cyvivik.zbox.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvivik.zbox.setting.SettingActivity;
import com.cyvivik.zbox2.R;

import host.UpdateServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class UpdateTest {
    /**
     * A reply with code 0 and an apkUrl that points at the server; the flows below treat it as an
     * update to download.
     */
    private static final String UPDATE = "{\"code\":0,\"msg\":\"ok\",\"updateDesc\":\"v9 notes\",\"apkUrl\":\"" + UpdateServerStandIn.APK_URL + "\"}";
    private final byte[] apk = new byte[5000];

    {
        // A fixed seed gives the same payload on every run.
        new Random(1).nextBytes(apk);
    }

    /** Runs the main looper until get() gives non-null, for at most 5 s. */
    private static <T> T await(Supplier<T> get) throws InterruptedException {
        // 500 rounds of 10 ms make up the 5 s bound; the looper's own work adds time on top of
        // that.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = get.get();
            if (t != null) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static void awaitToast(int res) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(res);
        // Waits until the newest toast shows this resource's text; an older toast with other text
        // keeps it waiting.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    private static JSONObject request(UpdateServerStandIn server) throws InterruptedException {
        // Blocks until the server has a request, then parses its UTF-8 body as JSON.
        return JSON.parseObject(server.takeRequest().getUtf8Body());
    }

    /** The APK was downloaded whole and the install intent points at it. */
    private void assertInstallStarted(Activity activity) throws Exception {
        Intent install = await(() -> {
            // Only an ACTION_VIEW intent started for result counts; other activities started for
            // result are taken off the queue and skipped.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next != null && Intent.ACTION_VIEW.equals(next.intent.getAction()) ? next.intent : null;
        });
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install data is read as a file path and compared byte for byte with what the server
        // served.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void aboutCheckShowsNoNeedToUpdateThenNetworkError() throws Exception {
        // Traditional Chinese makes the request's os_lan "zh-tra".
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // This reply names no APK, which leads to the no-need-to-update toast and a closed dialog.
        try (UpdateServerStandIn server = new UpdateServerStandIn("{\"code\":0,\"msg\":\"ok\",\"apkUrl\":\"\"}", null)) {
            about.findViewById(R.id.v_checkUpdate).performClick();
            JSONObject sent = request(server);
            assertEquals("com.cyvivik.zbox2", sent.getString("z_packn"));
            assertEquals("zh-tra", sent.getString("os_lan"));
            assertNotEquals("zjbeta", sent.getString("z_c"));
            awaitToast(R.string.no_need_to_update);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // By now the server is closed, so the second check must end with the network error toast.
        about.findViewById(R.id.v_checkUpdate).performClick();
        awaitToast(R.string.update_network_404);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsBetaUpdateDownloadsAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (UpdateServerStandIn server = new UpdateServerStandIn(UPDATE, apk)) {
            Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tv_check_beta).performClick();
            // The beta check marks its request with z_c "zjbeta", which the about check does not
            // send.
            assertEquals("zjbeta", request(server).getString("z_c"));
            // The reply makes the app open ZboxUpdatingActivity with type downloadApk, and that
            // intent is then used to build the screen.
            Intent open = await(() -> shadowOf(app).getNextStartedActivity());
            assertEquals("downloadApk", open.getStringExtra("type"));

            ZboxUpdatingActivity screen = Robolectric.buildActivity(ZboxUpdatingActivity.class, open).setup().get();
            assertEquals("v9 notes", ((TextView) screen.findViewById(R.id.tv_notice)).getText().toString());
            screen.findViewById(R.id.v_download).performClick();
            assertInstallStarted(screen);
            shadowOf(Looper.getMainLooper()).idle();
            View install = screen.findViewById(R.id.v_install);
            assertEquals(View.VISIBLE, install.getVisibility());
            // Install is disabled once clicked, and a second install intent for the same file is
            // expected.
            install.performClick();
            assertFalse(install.isEnabled());
            assertInstallStarted(screen);
        }
    }

    @Test
    public void failedDownloadShowsTheErrorAndEnablesTheButtonAgain() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ZboxUpdatingActivity.class)
                .putExtra("type", "downloadApk").putExtra("apkUrl", UpdateServerStandIn.APK_URL);
        ZboxUpdatingActivity screen = Robolectric.buildActivity(ZboxUpdatingActivity.class, open).setup().get();
        View download = screen.findViewById(R.id.v_download);
        try (UpdateServerStandIn server = new UpdateServerStandIn(UPDATE, null)) { // no APK: 404
            download.performClick();
            // The button is disabled as soon as the download starts.
            assertFalse(download.isEnabled());
            awaitToast(R.string.netConnectErr);
        }
        // After the failure the button is enabled again, and the progress text shows the error.
        assertTrue(download.isEnabled());
        assertEquals(screen.getString(R.string.netConnectErr), ((TextView) screen.findViewById(R.id.tv_process)).getText().toString());
    }

    @Test
    public void loaderApkScreenAsksForTheLoaderThenDownloadsIt() throws Exception {
        Intent loader = new Intent(RuntimeEnvironment.getApplication(), ZboxUpdatingActivity.class).putExtra("type", "downloadLoaderApk");
        ActivityController<ZboxUpdatingActivity> screen = Robolectric.buildActivity(ZboxUpdatingActivity.class, loader).setup();
        try (UpdateServerStandIn server = new UpdateServerStandIn(UPDATE, apk)) {
            screen.get().findViewById(R.id.v_download).performClick();
            // The loader screen sends its request with z_need_loader "1".
            assertEquals("1", request(server).getString("z_need_loader"));
            // the screen is singleTop: the app's start of "downloadApk" reaches it as a new intent
            Intent open = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // newIntent hands the downloadApk intent to the existing screen, which then downloads
            // and installs the APK.
            screen.newIntent(open);
            assertInstallStarted(screen.get());
        }
    }
}
