package app.box.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.cyvivik.zbox.uptservice.UPTDataService;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.uptservice.usb.UptSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AudioSinkTest {

    /**
     * Runs the service and gives it an unstarted UPT sender, whose queue then holds what the app
     * sends to the box.
     */
    public static UptSender bindService(Application app) throws Exception {
        UPTDataService service = Robolectric.buildService(UPTDataService.class).create().get();
        Field sender = UPTDataService.class.getDeclaredField("sender");
        sender.setAccessible(true);
        sender.set(service, UptSender.getInstance());
        UptSender.getInstance().clearQueue();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UPTDataService.class), service.onBind(null));
        return UptSender.getInstance();
    }

    @Test
    public void startBindsTheServiceAndKeysReachTheBox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UptSender toBox = bindService(app);
        AudioSink sink = AudioSink.getInstance(app);
        sink.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UPTDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(ZboxConnection.getInstance(), sink.getController());
        sink.sendKey("DOWN", 19);
        assertTrue(toBox.isQueued(393218));
    }
}
