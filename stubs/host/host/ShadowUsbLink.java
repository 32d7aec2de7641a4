package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-way USB link for Robolectric, registered by a test with {@code @Config(shadows = ShadowUsbLink.class)}.
 * ShadowUsbManager.openDevice builds the connection with {@code new UsbDeviceConnection(device)}; this
 * shadow reads that device (field mDevice) and hands every transfer to the {@link UsbPeer} registered
 * under the device's name. OUT bulk transfers go to the peer; IN bulk transfers return what the peer
 * has queued, within the timeout. A connection whose device has no peer (never plugged in, or unplugged)
 * acts like a detached device: claims fail and transfers return -1.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink {

    /** The device side of a link (a box or phone stand-in). */
    public interface UsbPeer {
        /** Bytes the app wrote to an OUT endpoint. */
        void onBulkOut(UsbEndpoint endpoint, byte[] data);

        /** Fills buf with up to len queued bytes for an IN endpoint; waits up to timeoutMs, then -1. */
        int bulkIn(UsbEndpoint endpoint, byte[] buf, int len, int timeoutMs);

        /** A control transfer; returns the byte count or -1. */
        int control(int requestType, int request, int value, int index, byte[] buf, int len);
    }

    private static final Map<String, UsbPeer> peers = new ConcurrentHashMap<>();
    private static final Set<UsbDeviceConnection> held = ConcurrentHashMap.newKeySet();

    public static void register(String deviceName, UsbPeer peer) {
        peers.put(deviceName, peer);
    }

    public static void unregister(String deviceName) {
        peers.remove(deviceName);
    }

    /** Connections to this device that claimed an interface and are not closed yet. */
    public static long held(String deviceName) {
        return held.stream().filter(c -> deviceName.equals(((UsbDevice) ReflectionHelpers.getField(c, "mDevice")).getDeviceName())).count();
    }

    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbPeer peer() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : peers.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (peer() == null) {
            return false;
        }
        held.add(realConnection);
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return peer() != null;
    }

    @Implementation
    protected void close() {
        held.remove(realConnection);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbPeer peer = peer();
        if (peer == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            peer.onBulkOut(endpoint, Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] in = new byte[length];
        int n = peer.bulkIn(endpoint, in, length, timeout);
        if (n > 0) {
            System.arraycopy(in, 0, buffer, offset, n);
        }
        return n;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbPeer peer = peer();
        return peer == null ? -1 : peer.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        UsbPeer peer = peer();
        if (peer == null) {
            return -1;
        }
        byte[] b = buffer == null ? null : Arrays.copyOfRange(buffer, offset, offset + length);
        int n = peer.control(requestType, request, value, index, b, length);
        if (b != null && n > 0) {
            System.arraycopy(b, 0, buffer, offset, n);
        }
        return n;
    }
}
