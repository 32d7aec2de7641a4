/*
 * Covers the jobs that write and mail the log file: the upload from the settings screen and the
 * crash handler's report. writeLog fills the file to a chosen size, the upload helper taps the
 * button and polls the main looper until a toast appears, and logIsOpen checks that the upload
 * closed the file. The upload reports when no file exists, mails small logs inline and larger ones
 * as an attachment cut to 102400 characters, and reports failure once the mail server is gone.
 */
package com.cyvivik.zbox.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import app.storage.StoragePaths;
import app.util.CrashHandler;

import com.cyvivik.zbox2.R;

import host.MailServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** The jobs that write and mail StoragePaths.logFile (a relative path under Robolectric, in target/). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LogFileTest {
    /**
     * The same relative path the app writes to, so the tests create, read and delete the app's
     * real log file.
     */
    private final File log = new File(StoragePaths.logFile);

    /** Taps upload and waits (at most 10 s) for the next toast, which must start with the text of res. */
    private static void uploadAndAwaitToast(View upload, int res) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(res);
        // The toast count taken before the tap tells the loop when a new toast has appeared.
        int shown = ShadowToast.shownToastCount();
        upload.performClick();
        // At most 1000 rounds of 10 ms, which is the 10-second limit; each round idles the main
        // looper so posted toasts can run.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // The actual toast text is the failure message.
        assertTrue(toast, toast.startsWith(text));
    }

    private void writeLog(int size) throws IOException {
        log.getParentFile().mkdirs();
        // Always begins with "first line", then adds 23-character filler lines until the length
        // reaches size; for 1000 that is 11 + 43×23 = 1000 characters, and for 0 only "first
        // line\n".
        StringBuilder sb = new StringBuilder("first line\n");
        while (sb.length() < size) sb.append("filler line of the log\n");
        Files.write(log.toPath(), sb.toString().getBytes());
    }

    /** Whether this process holds the log open (Linux: the links in /proc/self/fd). */
    private boolean logIsOpen() throws IOException {
        // Canonical, because the /proc/self/fd links point to resolved absolute paths.
        Path target = log.getCanonicalFile().toPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(target)) return true;
                } catch (IOException e) {
                    // closed while listing
                }
            }
        }
        return false;
    }

    @Test
    public void uploadMailsTheLogInlineAttachedOrCut() throws Exception {
        View upload = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tv_upload_log);
        // Without a log file, the upload reports that none was found.
        log.delete();
        uploadAndAwaitToast(upload, R.string.upload_log_not_found);
        try (MailServerStandIn server = new MailServerStandIn("smtphz.qiye.163.com")) {
            // 1000 is under the 20480 limit (inline), 50 000 is over it (attached), and 150 000 is
            // also over 102400 (cut).
            for (int size : new int[] {1000, 50_000, 150_000}) {
                writeLog(size);
                uploadAndAwaitToast(upload, R.string.upload_log_suc);
                // The newest received message, in raw bytes, parsed back as MIME.
                byte[] sent = server.messages.get(server.messages.size() - 1);
                MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(sent));
                assertEquals("logs@mail.example", mail.getAllRecipients()[0].toString());
                MimeMultipart parts = (MimeMultipart) mail.getContent();
                // A small log is the text of part 0; a large one is the bytes of part 1, with CRLF
                // turned back into the \n that writeLog used.
                String logText = size < 20480 ? (String) parts.getBodyPart(0).getContent()
                        : new String(parts.getBodyPart(1).getInputStream().readAllBytes()).replace("\r\n", "\n");
                assertEquals(size < 20480 ? 1 : 2, parts.getCount());
                // Logger was flushed first: the lines uploadLog logs are in what was sent
                assertTrue(logText.contains(" apk-ver: "));
                // Cutting drops the start of the log, so "first line" survives only up to 102400
                // characters.
                assertEquals(size <= 102400, logText.contains("first line"));
                if (size > 102400) assertEquals(102400, logText.length());
                // The upload must release the file after each send.
                assertFalse(logIsOpen());
            }
            assertEquals(3, server.messages.size());
        }
        // With the server closed, the same upload now fails.
        writeLog(1000);
        uploadAndAwaitToast(upload, R.string.upload_log_fail);
    }

    @Test
    public void crashReportIsAppendedToTheLogFile() throws Exception {
        // Confirms that the app installed its handler as the process default.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // The report is written only when external storage appears mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Size 0 leaves only "first line\n", which the report must keep in front of what it adds.
        writeLog(0);
        // uncaughtException would end the JVM after the report: call the report part directly
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        // A true return means the report was handled; the cause chain must be written too.
        assertEquals(true, handle.invoke(CrashHandler.getInstance(), new IllegalStateException("boom", new IOException("root cause"))));
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.startsWith("first line\n"));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("Caused by: java.io.IOException: root cause"));
        assertTrue(text.contains("VersionName = "));
    }
}
