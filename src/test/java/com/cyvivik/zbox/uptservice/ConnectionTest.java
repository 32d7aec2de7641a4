/*
 * Drives ZboxConnection with hand-made state and version messages and checks what the real
 * UPTDataService sends in reply and which callbacks it fires. startService builds the service
 * under Robolectric and swaps its sender field for a proxy that records each send as {id, items},
 * so no USB link is needed; AudioRulesTest reuses it, along with item. The init message's size
 * follows the screen size stored in AppState. Version handling depends on the pid set by attach,
 * the state reached through handleState, and whether the version message reports a connection.
 */
package com.cyvivik.zbox.uptservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.protocol.MessageParser.StateMsg;
import app.protocol.MessageParser.VersionMsg;

import com.cyvivik.zbox.uptservice.task.UpdateLoaderTask;
import com.cyvivik.zbox.uptservice.task.UpdateZloaderTask;
import com.cyvivik.zbox.uptservice.transfer.MessageSender;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;
import com.cyvivik.zbox.view.ZboxUpdatingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /** Each message the service hands its sender: {Integer id, List<MessageItem> items}. */
    private final List<Object[]> sent = new CopyOnWriteArrayList<>();

    @Test
    public void boxStatesSendInitAndReachTheStateListener() {
        AppState.getInstance().setScreenW(960); // as BaseActivity stores the measured screen
        AppState.getInstance().setScreenH(540);
        startService(sent);
        ZboxConnection zc = ZboxConnection.getInstance();
        List<String> heard = new ArrayList<>();
        // A dynamic proxy answers every StateListener method and records only the method's name,
        // so the order of the callbacks can be compared.
        zc.setStateListener((ZboxConnection.StateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZboxConnection.StateListener.class}, (p, m, a) -> {
                    heard.add(m.getName());
                    return null;
                }));

        zc.handleState(state(40));
        // State 40 makes init the first message: id 6, carrying the stored width and height as
        // items 0 and 1.
        Object[] init = sent.get(0);
        assertEquals(6, init[0]);
        assertEquals(960, item(init, 0).asInt());
        assertEquals(540, item(init, 1).asInt());

        // States 41 to 44 together produce the four callbacks below, in order, and leave the
        // connection in state 10.
        for (int s = 41; s <= 44; s++) {
            zc.handleState(state(s));
        }
        assertEquals(Arrays.asList("onUsbInited", "onPhoneLinked", "onPhoneLinked", "onPhoneRunning"), heard);
        assertEquals(10, zc.getState());
    }

    @Test
    public void softDecodeDividesTheInitSizeDownToThe800x480Class() {
        AppState.getInstance().setScreenW(1024);
        AppState.getInstance().setScreenH(600);
        ConfigManager.setOnlySoftVDecode(true);
        startService(sent);
        ZboxConnection.getInstance().handleState(state(40));
        // Turned off again before the asserts, so a failing assert does not leave soft decode on
        // for other tests.
        ConfigManager.setOnlySoftVDecode(false);
        // 600 is scaled down to 480, a factor of 0.8, and 1024 * 0.8 = 819.2 is kept as 819.
        assertEquals(819, item(sent.get(0), 0).asInt());
        assertEquals(480, item(sent.get(0), 1).asInt());
    }

    @Test
    public void versionCheckPicksRomPushLoaderUpdateOrApkDownload() {
        startService(sent);
        ZboxConnection zc = ZboxConnection.getInstance();
        zc.handleVersion(version("2.1.0", false)); // not in state 2 (loader linked): no action
        assertTrue(sent.isEmpty());

        attach(42151); // UPT box, loader images bundled
        // State 1 makes the connection ask the box for its version before anything else.
        zc.handleState(state(1));
        assertEquals(259, lastId()); // version requested first
        zc.handleVersion(version("2.1.0", false)); // >= 2.0.0, not connected: ROM push
        // 2.1.0 is at least 2.0.0 and the box reports no connection, so the state moves to 5 and
        // the ROM is pushed; its last message carries 1 in item 2.
        assertEquals(5, zc.getState());
        assertEquals(589825, lastId());
        assertEquals(1, item(sent.get(sent.size() - 1), 2).asByte()); // end-of-ROM packet

        // A fresh attach clears the version, so this round starts as a new link.
        attach(42151);
        zc.handleState(state(1));
        zc.handleVersion(version("1.9.9", false)); // older: loader update
        assertEquals(3, zc.getState());
        assertEquals(2049, lastId()); // startUpdate -> startSession

        attach(42407); // NPT box: no loader images
        zc.handleState(state(1));
        zc.handleVersion(version("2.1.0", true)); // connected: no ROM push, and no update possible
        assertEquals(2, zc.getState());
        // Instead of an update, the connection opens the updating screen with a request to
        // download the loader APK.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZboxUpdatingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("downloadLoaderApk", next.getStringExtra("type"));
    }

    /** Creates the real service and gives it a recording sender in place of the USB one. */
    static UPTDataService startService(List<Object[]> sent) {
        // The service is created first, so the proxy set afterwards is the sender it uses from
        // here on.
        UPTDataService service = Robolectric.buildService(UPTDataService.class).create().get();
        ReflectionHelpers.setField(service, "sender", Proxy.newProxyInstance(ConnectionTest.class.getClassLoader(),
                new Class<?>[]{MessageSender.class}, (p, m, a) -> {
                    // Only send calls are recorded; the second argument is either a list of items
                    // or a single item, and any other send records an empty item list.
                    if (m.getName().equals("send")) {
                        List<Object> items = new ArrayList<>();
                        if (a.length > 1 && a[1] instanceof List) {
                            items.addAll((List<?>) a[1]);
                        } else if (a.length > 1 && a[1] instanceof MessageItem) {
                            items.add(a[1]);
                        }
                        sent.add(new Object[]{a[0], items});
                    }
                    // Other methods, such as setup or stop, get false for a boolean return, 0 for
                    // a long return and null otherwise.
                    return m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L : null;
                }));
        return service;
    }

    /**
     * Returns the item with this tag from a recorded message, or fails with the message id when no
     * item has that tag.
     */
    static MessageItem item(Object[] msg, int tag) {
        for (Object o : (List<?>) msg[1]) {
            if (((MessageItem) o).tag == tag) {
                return (MessageItem) o;
            }
        }
        throw new AssertionError("no item " + tag + " in message " + msg[0]);
    }

    private static StateMsg state(int s) {
        StateMsg m = new StateMsg();
        m.state = (short) s;
        return m;
    }

    private int lastId() {
        return (Integer) sent.get(sent.size() - 1)[0];
    }

    private static VersionMsg version(String v, boolean connected) {
        VersionMsg m = new VersionMsg();
        m.version = v;
        m.enabled = connected;
        return m;
    }

    /** What UPTDataService.onConnectionsReady does for this pid, short of the USB link; a relink clears the version. */
    private static void attach(int pid) {
        // isPidGroup3 decides which update task handles loader events for this pid.
        AppState.getInstance().setPidCode(pid);
        ZboxConnection.getInstance().setLoaderListener(AppState.getInstance().isPidGroup3()
                ? UpdateLoaderTask.getInstance() : UpdateZloaderTask.getInstance());
        AppState.getInstance().setZboxVersion("");
    }
}
