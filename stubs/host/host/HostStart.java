package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.box.core.audio.AudioSink;

import com.cyvivik.zbox.main.view.DeclarationActivity;
import com.cyvivik.zbox.uptservice.UPTDataService;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's class: does the host's part of running the app (an Android head unit with the
 * box on USB). Run with {@code mvn -q test -Dtest=HostStart}; it is kept out of the plain test run by
 * its name. Steps: grant the permissions, launch DeclarationActivity (the launcher) and agree, follow
 * the started activities to MainActivity, create UPTDataService when the app starts it (its binder is
 * handed to Robolectric's bindService beforehand), plug the box stand-in in, run the link to "running",
 * optionally stream a video file, unplug, and stop the service. Each screen it passes is written to
 * target/screens/NN-name.png (800x480); the box states and the messages exchanged are printed.
 * Properties: box.pid (42407 UPT2, default; 42151 UPT), box.phone (iphone, default; android),
 * box.video (raw H.264 file, split into frames at start codes), box.wait (ms to reach running, 20000),
 * box.version and box.bt (a version and a Bluetooth name the box sends after the init; none if unset),
 * box.log (true: logcat to stdout).
 * Tests may reuse the steps: {@code new HostStart().boot()}, plug, pumpUntil, shoot, finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowUsbLink.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {
    private static final String[] STATE_NAMES = {"not-linked", "usb-attach", "loader-inited", "loader-to-update",
            "loader-updating", "rom-transfer", "wait-init", "init-sent", "usb-inited", "phone-linked", "running",
            "wait-first-frame", "first-frame"};

    public Application app;
    public ServiceController<UPTDataService> service;
    public boolean serviceUp;
    public BoxStandIn box;
    /** Live activities, the top last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Throwables that reached the uncaught handler on any app thread (the app's CrashHandler would end the JVM). */
    public final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /** SurfaceViews that have been given a surface. */
    private final Set<SurfaceView> surfaces = new HashSet<>();
    private int shotNo, appState = -1, boxStates;
    private boolean shotPending;

    @Test
    public void start() throws Exception {
        boot();
        plug(Integer.getInteger("box.pid", BoxStandIn.PID_UPT2));
        boolean running = runLink(Integer.getInteger("box.wait", 20000));
        pump(500);
        String video = System.getProperty("box.video");
        if (running && video != null) {
            streamVideo(new File(video).isAbsolute() ? new File(video) : new File(System.getProperty("basedir", "."), video)); // the JVM runs in target/
        }
        try {
            finish();
        } finally {
            report();
        }
        assertTrue("link did not reach running; app state " + appState() + ", box states " + box.states(), running);
    }

    /** Grants the permissions, launches the launcher activity, agrees, and follows to MainActivity. */
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons live as long as the JVM (one per test class). AudioSink keeps the first boot's context
        // and its "bound" flag, so a second boot would never start the new UPTDataService; the service and
        // MainActivity re-wire the other singletons.
        ReflectionHelpers.setStaticField(AudioSink.class, "instance", null);
        if (Boolean.getBoolean("box.log")) {
            ShadowLog.stream = System.out;
        }
        // AppApplication installed CrashHandler, which ends the JVM on any uncaught throwable.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashes.add(e);
            System.out.println("[host] uncaught on " + t.getName() + ":");
            e.printStackTrace(System.out);
        });
        // The stock fake codec has 512-byte input buffers; a device's H.264 decoder takes whole frames.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(UPTDataService.class);
        // onBind gives null before onCreate, and creating the service first would make MainActivity skip
        // AudioSink.start(); so the service's own LocalBinder goes to bindService now, and the service is
        // created when the app starts it (getManager reads the service's manager when called).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UPTDataService.class),
                service.get().new LocalBinder());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher != null ? launcher : new Intent(app, DeclarationActivity.class));
        pump(200);
        top().findViewById(R.id.tv_agree).performClick();
        pump(500);
    }

    /** Plugs a box stand-in with this PID in. */
    public void plug(int pid) {
        box = new BoxStandIn(pid);
        box.setPhone(!"android".equalsIgnoreCase(System.getProperty("box.phone", "iphone")));
        System.out.println("[host] plug in box " + pid + (box.upt2 ? " (UPT2 stack)" : " (UPT stack)"));
        box.plugIn(app);
    }

    /**
     * Waits for the app's init (6), sends box.version / box.bt if set, then has the box report 41, 42|43
     * and 44|45 one at a time, each once the app has taken the one before (app states 8, 9, 10), so every
     * status page is pictured.
     */
    public boolean runLink(long ms) throws Exception {
        box.setAutoRun(false);
        if (!pumpUntil(() -> box.received().stream().anyMatch(m -> m.msgId == 6), ms)) {
            return false;
        }
        if (System.getProperty("box.version") != null) {
            box.sendVersion(System.getProperty("box.version"), false);
        }
        if (System.getProperty("box.bt") != null) {
            box.sendBtName(System.getProperty("box.bt"));
        }
        boolean iphone = !"android".equalsIgnoreCase(System.getProperty("box.phone", "iphone"));
        int[] boxStates = {41, iphone ? 42 : 43, iphone ? 44 : 45}, appStates = {8, 9, 10};
        for (int i = 0; i < boxStates.length; i++) {
            box.sendState(boxStates[i]);
            final int want = appStates[i];
            if (!pumpUntil(() -> appState() >= want, 5000)) {
                return false;
            }
            pump(200);
        }
        return true;
    }

    /** Unplugs the box, stops the service and the activities; fails if an app thread threw. */
    public void finish() throws Exception {
        if (box != null) {
            box.unplug();
            pumpUntil(() -> appState() == 0, 3000);
            pump(300);
        }
        surfaces(false);
        if (serviceUp) {
            service.destroy();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("app threads threw: " + crashes, crashes.isEmpty());
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** ZboxConnection's state (0 not linked ... 10 running, 12 first frame); -1 before the service is up. */
    public int appState() {
        return serviceUp ? ZboxConnection.getInstance().getState() : -1;
    }

    /** Runs the main looper (its clock kept near real time) for ms, following activities and states. */
    public void pump(long ms) throws Exception {
        pumpUntil(() -> false, ms);
    }

    /** Like pump, but returns true as soon as done holds; false after ms. */
    public boolean pumpUntil(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            surfaces(true);
            watch();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[host] start " + cls.getSimpleName());
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        startService();
        c.start().postCreate(null).resume().visible().topActivityResumed(true);
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).stop();
        }
        activities.add(c);
        shotPending = true;
    }

    /** Creates UPTDataService once the app has asked for it (startService/bindService in AudioSink.start). */
    private void startService() {
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            if (!serviceUp && s.getComponent() != null && UPTDataService.class.getName().equals(s.getComponent().getClassName())) {
                System.out.println("[host] app started UPTDataService");
                service.create().startCommand(0, 1);
                serviceUp = true;
            }
        }
    }

    /** Starts activities the app asked for, hands repeated ones a new intent, and drops finished ones. */
    private void follow() throws Exception {
        startService();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("[host] not followed: " + next);
                continue;
            }
            ActivityController<? extends Activity> same = null;
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get().getClass().getName().equals(next.getComponent().getClassName()) && !c.get().isFinishing()) {
                    same = c;
                }
            }
            if (same == null) {
                launch(next);
            } else {
                System.out.println("[host] new intent for " + same.get().getClass().getSimpleName());
                same.newIntent(next);
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                System.out.println("[host] finish " + c.get().getClass().getSimpleName());
                boolean wasTop = i == activities.size() - 1;
                c.pause().stop().destroy();
                activities.remove(i);
                if (wasTop && !activities.isEmpty()) {
                    activities.get(activities.size() - 1).restart().resume().topActivityResumed(true);
                    shotPending = true;
                }
            }
        }
    }

    /**
     * Does the system's part for SurfaceViews: a shown one in the top activity gets surfaceCreated and
     * surfaceChanged, and surfaceDestroyed once it is hidden or its activity is no longer on top.
     * GLSurfaceViews are left alone (no GL on this host).
     */
    private void surfaces(boolean keep) {
        Set<SurfaceView> shown = new HashSet<>();
        if (keep && !activities.isEmpty() && !top().isFinishing()) {
            collect(top().getWindow().getDecorView(), shown);
        }
        for (SurfaceView sv : new ArrayList<>(surfaces)) {
            if (!shown.contains(sv)) {
                surfaces.remove(sv);
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceDestroyed(holder);
                }
            }
        }
        for (SurfaceView sv : shown) {
            if (surfaces.add(sv)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, PixelFormat.RGBA_8888, sv.getWidth(), sv.getHeight());
                }
            }
        }
    }

    private static void collect(View v, Set<SurfaceView> out) {
        if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.isShown()) {
            out.add((SurfaceView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Prints new box states and app states, and pictures the screen after each change. */
    private void watch() throws Exception {
        if (box != null) {
            List<Integer> s = box.states();
            for (; boxStates < s.size(); boxStates++) {
                System.out.println("[host] box state " + s.get(boxStates));
            }
        }
        if (shotPending) {
            shotPending = false;
            shoot();
        }
        int st = appState();
        if (st != appState) {
            appState = st;
            if (st >= 0) {
                System.out.println("[host] app state " + st + " " + stateName(st));
                shotPending = true;   // next round, after the UI has taken the change
            }
        }
    }

    private static String stateName(int st) {
        return st >= 0 && st < STATE_NAMES.length ? STATE_NAMES[st] : "state" + st;
    }

    /** Writes the top activity's window to target/screens/NN-Activity[-state].png (800x480). */
    public File shoot() throws Exception {
        if (activities.isEmpty()) {
            return null;
        }
        Activity a = top();
        View decor = a.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 800, 480);
        }
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String name = a.getClass().getSimpleName() + (appState >= 0 ? "-" + stateName(appState) : "");
        File f = new File(System.getProperty("basedir", "."), String.format("target/screens/%02d-%s.png", ++shotNo, name));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screen " + f.getName());
        return f;
    }

    /** Sends a raw H.264 file as 65537 frames (split into access units at start codes) at about 30 fps. */
    public void streamVideo(File file) throws Exception {
        if (!pumpUntil(() -> box.received().stream().anyMatch(m -> m.msgId == 65538), 3000)) {
            System.out.println("[host] the app has not asked for video (65538); streaming anyway");
        }
        Message2 init = box.await(6, 0);
        int w = init != null ? init.getItem(0).asInt() : 800, h = init != null ? init.getItem(1).asInt() : 480;
        List<byte[]> frames = splitFrames(Files.readAllBytes(file.toPath()));
        System.out.println("[host] video " + file + ": " + frames.size() + " frames, " + w + "x" + h);
        for (byte[] frame : frames) {
            box.sendVideo(w, h, frame);
            pump(33);
        }
        pump(300);
        shoot();
    }

    /** Access units: NAL units (with their start codes) up to and including each slice (types 1-5). */
    static List<byte[]> splitFrames(byte[] b) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (i + 4 <= b.length && b[i + 2] == 0 && b[i + 3] == 1))) {
                starts.add(i);
                i += 2;
            }
        }
        List<byte[]> frames = new ArrayList<>();
        if (starts.isEmpty()) {
            frames.add(b);
            return frames;
        }
        int from = starts.get(0);
        for (int k = 0; k < starts.size(); k++) {
            int s = starts.get(k), end = k + 1 < starts.size() ? starts.get(k + 1) : b.length;
            int hdr = s + (b[s + 2] == 1 ? 3 : 4);
            int type = hdr < b.length ? b[hdr] & 0x1F : 0;
            if ((type >= 1 && type <= 5) || end == b.length) {
                frames.add(java.util.Arrays.copyOfRange(b, from, end));
                from = end;
            }
        }
        return frames;
    }

    /** Prints the box states and the message ids both ways (repeats folded). */
    public void report() {
        System.out.println("[host] box " + box.pid + " states sent: " + box.states());
        System.out.println("[host] app state at the end: " + appState());
        String last = null;
        int count = 0;
        List<String> lines = new ArrayList<>(box.log());
        lines.add(null);
        for (String line : lines) {
            String key = line == null ? null : line.replaceAll("\\d+B", "nB");
            if (key != null && key.equals(last)) {
                count++;
                continue;
            }
            if (last != null && count > 1) {
                System.out.println("[host]   ... x" + count);
            }
            if (line != null) {
                System.out.println("[host] " + line);
            }
            last = key;
            count = 1;
        }
    }
}
