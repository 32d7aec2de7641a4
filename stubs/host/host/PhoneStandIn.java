/*
 * A plain stand-in for an Android phone on USB, not a real phone. It shows up through ShadowUsbManager
 * as an ordinary device (vendor/product of the caller's choice, one vendor-specific interface as a
 * phone's MTP interface) and answers the Android Open Accessory control requests: get protocol (51)
 * with its version (2; setAoaVersion(0) makes a phone without AOA support that says so, a negative
 * version one whose request fails), send string (52), which it records, and start accessory (53),
 * after which it re-enumerates: it drops off the bus and shows up again, with the same names and a
 * new path, as 0x18D1:0x2D00 with one bulk interface. There it hands the app the chunks its caller
 * queued (bulk IN, one chunk per read) and records what the app writes (bulk OUT).
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class PhoneStandIn implements ShadowUsbLink.UsbPeer {
    private static int nextAddress = 10;

    public final int vid, pid;
    public final String maker, model;
    private volatile int aoaVersion = 2;
    private volatile boolean accessory, plugged;
    private UsbDevice device;
    private Context context;
    /** AOA strings by index (0 manufacturer ... 5 serial), as the app sent them. */
    public final Map<Integer, String> strings = new ConcurrentHashMap<>();
    /** Every control request code the app sent, in order. */
    public final List<Integer> requests = new CopyOnWriteArrayList<>();
    private final ArrayDeque<byte[]> toApp = new ArrayDeque<>();   // guarded by itself
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

    public PhoneStandIn(int vid, int pid, String maker, String model) {
        this.vid = vid;
        this.pid = pid;
        this.maker = maker;
        this.model = model;
    }

    public void setAoaVersion(int version) {
        aoaVersion = version;
    }

    public boolean isAccessory() {
        return accessory;
    }

    public UsbDevice device() {
        return device;
    }

    /** Lists the device (permission granted) and sends USB_DEVICE_ATTACHED. */
    public void plugIn(Context ctx) {
        context = ctx.getApplicationContext();
        device = buildDevice();
        plugged = true;
        ShadowUsbLink.register(device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Removes the device, fails pending and later transfers, and sends USB_DEVICE_DETACHED. */
    public void unplug() {
        plugged = false;
        ShadowUsbLink.unregister(device.getDeviceName());
        synchronized (toApp) {
            toApp.notifyAll();
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private UsbDevice buildDevice() {
        UsbInterface intf = new UsbInterface(0, 0, accessory ? "accessory" : "MTP", 0xFF, 0xFF, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "phone", 0x80, 250);
        config.setInterfaces(new Parcelable[]{intf});
        String serial = "PHONE" + vid + pid;
        return new UsbDevice.Builder("/dev/bus/usb/002/" + nextAddress++, accessory ? 0x18D1 : vid, accessory ? 0x2D00 : pid,
                0, 0, 0, maker, model, "1.0", new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Queues a chunk for the app's next bulk IN read. */
    public void send(byte[] chunk) {
        synchronized (toApp) {
            toApp.add(chunk);
            toApp.notifyAll();
        }
    }

    /** Chunks queued and not yet read by the app. */
    public int pending() {
        synchronized (toApp) {
            return toApp.size();
        }
    }

    /** All bytes the app has written so far. */
    public synchronized byte[] received() {
        return fromApp.toByteArray();
    }

    @Override
    public synchronized void onBulkOut(UsbEndpoint endpoint, byte[] data) {
        fromApp.write(data, 0, data.length);
    }

    @Override
    public int bulkIn(UsbEndpoint endpoint, byte[] buf, int len, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (toApp) {
            while (toApp.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (!plugged || left <= 0) {
                    return -1;
                }
                try {
                    toApp.wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            byte[] chunk = toApp.poll();
            int n = Math.min(len, chunk.length);
            System.arraycopy(chunk, 0, buf, 0, n);
            return n;
        }
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buf, int len) {
        requests.add(request);
        if (request == 51 && aoaVersion >= 0) {
            buf[0] = (byte) aoaVersion;
            buf[1] = (byte) (aoaVersion >> 8);
            return 2;
        } else if (request == 52 && aoaVersion > 0) {
            strings.put(index, new String(buf, 0, len - 1, StandardCharsets.UTF_8));
            return len;
        } else if (request == 53 && aoaVersion > 0) {
            // The phone answers, then drops off the bus and comes back in accessory mode.
            new Handler(Looper.getMainLooper()).post(() -> {
                unplug();
                accessory = true;
                plugIn(context);
            });
            return 0;
        }
        return -1;
    }
}
