/*
 * Bridges a USB accessory-mode link to a CommandSink. A singleton registers a UsbHelper broadcast
 * receiver in init, and the helper's events arrive through helperListener, which forwards device
 * lists and detach notices to the sink and holds the session's connection, write endpoint and
 * reader thread. When a link opens, a reader thread pulls bulk data from the device into
 * CommandSink.sendBytes, and 1500 ms later delayedSend calls startSession; onAoaData writes
 * outgoing bytes on the same connection. init must run before the other entry points, since it
 * sets the handler, sink and helper they use.
 */
package com.cyvivik.zbox.manager.aoa;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.navi.ui.AppState;
import app.listener.CommandSink;
import app.util.SystemUtils;
import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.uptservice.ZboxConnection;

import java.util.Arrays;
import java.util.List;

public class AoaManager implements ZboxConnection.ClientListener {
    CommandSink callback;

    UsbHelper usbHelper;
    /**
     * Only one live reader at a time: onOpened flags the previous one stopped before replacing it,
     * and onClosed flags it and drops the reference.
     */
    AoaReadThread readThread = null;
    UsbDeviceConnection connection = null;
    UsbEndpoint endpoint = null;
    Handler handler;
    long lastSendTime = 0;
    /**
     * Counts onAoaData writes since the last onOpened; it only appears in the failure log as the
     * index of the failing write.
     */
    long sendCount = 0;
    UsbHelper.UsbEventListener helperListener = new UsbHelper.UsbEventListener() {
        @Override
        public void onClosed() {
            Logger.info("zj", " onAoaClosed ");
            // Stopping the reader is cooperative: setting stopped ends its loop only after its
            // current bulk read returns, which can take up to the 10000 ms read timeout.
            if (readThread != null) {
                readThread.stopped = true;
                readThread = null;
            }
            if (callback != null) {
                callback.stopSession();
            }
            // Clearing connection makes later onAoaData calls return at once and keeps a pending
            // delayedSend from starting a session.
            connection = null;
            endpoint = null;
        }

        @Override
        public void onOpened(UsbDeviceConnection conn, UsbEndpoint readEP, UsbEndpoint writeEP) {
            Logger.info("zj", " onAoaOpened.. ");
            sendCount = 0;
            // An earlier reader is flagged to stop so its loop ends and only the new thread keeps
            // forwarding data.
            if (readThread != null) {
                readThread.stopped = true;
            }
            connection = conn;
            endpoint = writeEP;
            readThread = new AoaReadThread(conn, readEP);
            readThread.start();
            // Removing before posting keeps at most one delayedSend pending: two opens within 1500
            // ms start the session once, 1500 ms after the later open.
            handler.removeCallbacks(delayedSend);
            handler.postDelayed(delayedSend, 1500);
        }

        @Override
        public void onDeviceDetached(String dev) {
            if (callback != null)
                callback.onDeviceDetached(dev);
        }

        @Override
        public void onDevicesFound(List<String> devices) {
            if (callback != null)
                callback.onDevicesFound(devices);
        }

        @Override
        public void onAccessoryDevice(String devName) {
            if (callback != null) {
                callback.onAccessoryDevice(devName);
            }
        }
    };

    Runnable delayedSend = new Runnable() {
        @Override
        public void run() {
            // If the session closed during the delay, connection is null and startSession is not
            // called.
            if (callback != null && connection != null) {
                Logger.info("zj", " delay-send .. ");
                callback.startSession();
            }
        }
    };

    /**
     * Created eagerly; getInstance returns this object, and the private constructor leaves all
     * state unset until init.
     */
    private static AoaManager INSTANCE = new AoaManager();

    private AoaManager() {
    }

    /**
     * The helper is registered for attach, detach and the app's own permission action, which is
     * the action it passes when requesting permission, so its onReceive sees the permission
     * results.
     */
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.zbox2.ACTION_USB_DEVICE_PERMISSION");
        usbHelper = new UsbHelper(context, helperListener);
        context.registerReceiver(usbHelper, filter);
    }

    /**
     * When the upstream queue is full, the reader blocks on flagHolder until notified or for at
     * most 5000 ms, with waiting set while it blocks.
     */
    private void waitForReader() {
        // Blocks only while isCarplayReady returns true; otherwise returns at once and the reader
        // goes straight to the bulk read.
        if (AppState.getInstance().isCarplayReady()) {
            synchronized (AppState.getInstance().flagHolder) {
                try {
                    Logger.info("zj", " AOA READER Wait!");
                    AppState.getInstance().flagHolder.waiting = true;
                    // wait releases the flagHolder monitor, so a notifier must synchronize on the
                    // same object; the waiting flag shows the reader is parked, and the 5000 ms
                    // bound makes the reader recheck at least every five seconds without a notify.
                    AppState.getInstance().flagHolder.wait(5000);
                    AppState.getInstance().flagHolder.waiting = false;
                } catch (InterruptedException e) {
                    Logger.info("zj", " AOA READER interrupt Exception !");
                }
                Logger.info("zj", " AOA READER WEAK UP!");
            }
        }
    }

    public static AoaManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void disconnect() {
        // The helper's release fires onClosed on helperListener, so the reader stops and the
        // sink's stopSession runs.
        if (usbHelper != null) usbHelper.releaseConnection();
    }

    @Override
    public void init(Context context, Handler handler, CommandSink callback) {
        this.callback = callback;
        this.handler = handler;
        registerReceiver(context);
    }

    @Override
    public void connectDevice(String usbKey, boolean doesAuto) {
        if (usbHelper != null) {
            usbHelper.connectDevice(usbKey, doesAuto);
        }
    }

    @Override
    public void onUsbReady(boolean autoMode) {
        Logger.info("zj", "aoa startCheckUsbList.");
        if (usbHelper != null)
            usbHelper.scanDevices(autoMode);
    }

    @Override
    public void onAoaData(byte[] data) {
        try {
            // Data arriving before a link opens or after it closed is dropped, as is a null
            // payload.
            if (connection == null || data == null) return;
            lastSendTime = System.currentTimeMillis();
            // Blocking bulk write on the caller's thread with a 6000 ms timeout; rs is the byte
            // count written, or -1 on failure.
            int rs = connection.bulkTransfer(endpoint, data, data.length, 6000);
            long elaps = System.currentTimeMillis() - lastSendTime;
            // Only writes taking more than 5 ms are logged, with their duration.
            if (elaps > 5) {
                Logger.info("zj", " aoa-send cost-ms:" + elaps);
            }
            ++sendCount;
            // A -1 result is treated as a lost link: the payload is logged in hex, trimmed to its
            // first 100 bytes (a 250-byte packet logs bytes 0 to 99), and the helper tears the
            // connection down.
            if (rs == -1) {
                Logger.info("zj", " AOA SEND, rs:" + rs + ", data-sz:" + data.length + ", index:" + sendCount);
                byte[] logged;
                if (data.length > 100) {
                    Logger.info("zj", "data-len> 100,cut it");
                    logged = Arrays.copyOfRange(data, 0, 100);
                } else {
                    logged = data;
                }
                Logger.info("zj", "data:" + SystemUtils.bytesToHex(logged));
                if (usbHelper != null)
                    usbHelper.handleConnectionLost(true);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers of onAoaData never see a failure.
            Logger.error("zj", "Exception sendData2AoaDev");
        }

    }

    /**
     * Each reader keeps its own connection and endpoint, so it does not read the manager's fields
     * that a later onOpened replaces.
     */
    class AoaReadThread extends Thread {
        UsbEndpoint endpoint;
        UsbDeviceConnection connection;
        volatile boolean stopped = false;
        long lastReadTime = 0;

        AoaReadThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.endpoint = endpoint;
            this.connection = connection;
        }

        @Override
        public void run() {
            // One 16384-byte buffer is reused each pass; every result is copied out first, so the
            // sink receives an array the next read does not overwrite.
            byte[] buffer = new byte[0x4000];
            int rsd = 0;
            while (!stopped) {
                waitForReader();
                // If the flag is still set after the wait, the read is skipped and the loop waits
                // again rather than pulling more data.
                if (AppState.getInstance().isCarplayReady()) {
                    Logger.info("zj", " UPT-QUE-FULL-WARN, SKIP READ.");
                    continue;
                }
                lastReadTime = System.currentTimeMillis();
                // Blocks up to 10000 ms; a negative result (timeout or error) is not forwarded and
                // the loop simply retries until stopped is set.
                rsd = connection.bulkTransfer(endpoint, buffer, buffer.length, 10000);
                long elaps = System.currentTimeMillis() - lastReadTime;
                int code = 0;
                if (elaps < 5) {
                    code = -1;
                } else if (elaps == 5) {
                    code = 0;
                } else {
                    code = 1;
                }
                // A zero-length read is still forwarded, as an empty array.
                if (rsd >= 0) {
                    byte[] received = Arrays.copyOfRange(buffer, 0, rsd);
                    if (callback != null) {
                        callback.sendBytes(received);
                    }
                }
            }
            Logger.info("zj", "aoa ReadDataT exit !! ");

        }

    }
}
