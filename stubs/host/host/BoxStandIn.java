/*
 * A plain stand-in for the USB box device (vendor 1317), not a real box. It shows up through
 * ShadowUsbManager with the box's interfaces and bulk endpoints and speaks the wire protocol of
 * the box with the project's own classes (ByteUtil.Message2, usbio.PacketFrameBase,
 * usb.Packet). By itself it only answers the sync message 1 with 2 (UPT2), answers the state request 4
 * with its current state, and after the init message 6 (when autoRun, the default) reports 41, then
 * 42 or 43 (iPhone or Android, setPhone), then 44 or 45 (running); the restart message 3 puts it
 * back to 40. Everything else it sends (version, names, video, audio, mic requests, keys, notices,
 * loader requests, other states) comes from its caller's data. It records every message the app sends.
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
import android.os.Parcelable;

import com.cyvivik.zbox.uptservice.usb.Packet;
import com.cyvivik.zbox.uptservice.usbio.PacketFrameBase;
import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class BoxStandIn implements ShadowUsbLink.UsbPeer {
    public static final int VENDOR = 1317, PID_UPT2 = 42407, PID_UPT = 42151;

    public final int pid;
    /** 42407/42408: UPT2 frames, 4-byte ids, sync handshake. 42151/42152: 512-byte UPT packets, 2-byte ids. */
    public final boolean upt2;
    private final int idWidth, ver;
    private UsbDevice device;
    private Context context;
    private volatile boolean plugged;
    private volatile boolean iphone = true, autoRun = true;
    private volatile int state = 40;

    private final ArrayDeque<byte[]> toApp = new ArrayDeque<>();   // guarded by itself
    private byte[] head;                                            // partly read chunk
    private int headPos;
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private Message2 partial;                                       // UPT message spread over packets
    private final List<Message2> received = new ArrayList<>();     // guarded by itself
    private final List<Integer> states = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private final Framer framer = new Framer();

    private static class Framer extends PacketFrameBase {
        byte[] frame(byte[] body) {
            return buildFrame(body);
        }
    }

    public BoxStandIn(int pid) {
        this.pid = pid;
        upt2 = pid == 42407 || pid == 42408;
        idWidth = upt2 ? 4 : 2;
        ver = upt2 ? 2 : 1;
    }

    /** True (default): 42 and 44 after init; false: 43 and 45. */
    public void setPhone(boolean iphone) {
        this.iphone = iphone;
    }

    /** True (default): after init 6 the box reports 41, 42|43, 44|45 by itself; false: the caller sends states. */
    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    public int state() {
        return state;
    }

    public UsbDevice device() {
        return device;
    }

    // ---------------------------------------------------------------- plugging

    /** Lists the device with permission granted and sends USB_DEVICE_ATTACHED. */
    public void plugIn(Context ctx) {
        context = ctx.getApplicationContext();
        if (device == null) {
            device = buildDevice();
        }
        synchronized (toApp) {
            toApp.clear();
            head = null;
        }
        fromApp.reset();
        partial = null;
        state = 40;
        plugged = true;
        ShadowUsbLink.register(device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        log("plug in " + pid);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Removes the device, fails pending and later transfers, and sends USB_DEVICE_DETACHED. */
    public void unplug() {
        plugged = false;
        ShadowUsbLink.unregister(device.getDeviceName());
        synchronized (toApp) {
            toApp.clear();
            toApp.notifyAll();
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        log("unplug");
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private UsbDevice buildDevice() {
        List<UsbInterface> intfs = new ArrayList<>();
        intfs.add(bulkInterface(0, 0xFF, 0x81, 0x01));
        if (!upt2) {
            intfs.add(bulkInterface(1, 0xF0, 0x82, 0x02));   // the channel the UPT stack uses
        }
        UsbConfiguration config = new UsbConfiguration(1, "box", 0x80, 250);
        config.setInterfaces(intfs.toArray(new Parcelable[0]));
        String name = "/dev/bus/usb/001/" + (pid % 1000);
        return new UsbDevice.Builder(name, VENDOR, pid, 0, 0, 0, "box stand-in", "box " + pid, "1.0",
                new UsbConfiguration[]{config}, "BOX" + pid, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "BOX" + pid;
                    }
                });
    }

    private static UsbInterface bulkInterface(int id, int subclass, int in, int out) {
        UsbInterface intf = new UsbInterface(id, 0, "box" + id, 0xFF, subclass, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(in, 2, 512, 0), new UsbEndpoint(out, 2, 512, 0)});
        return intf;
    }

    // ---------------------------------------------------------------- UsbPeer

    @Override
    public int bulkIn(UsbEndpoint endpoint, byte[] buf, int len, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (toApp) {
            while (head == null) {
                long left = end - System.currentTimeMillis();
                if (!plugged || (toApp.isEmpty() && left <= 0)) {
                    return -1;
                }
                if (toApp.isEmpty()) {
                    try {
                        toApp.wait(left);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                } else {
                    head = toApp.poll();
                    headPos = 0;
                }
            }
            int n = Math.min(len, head.length - headPos);
            System.arraycopy(head, headPos, buf, 0, n);
            headPos += n;
            if (headPos == head.length) {
                head = null;
            }
            return n;
        }
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buf, int len) {
        return len;
    }

    @Override
    public synchronized void onBulkOut(UsbEndpoint endpoint, byte[] data) {
        if (upt2) {
            fromApp.write(data, 0, data.length);
            byte[] b = fromApp.toByteArray();
            int pos = 0;
            while (b.length - pos >= 8) {
                if (b[pos] != 'U' || b[pos + 1] != 'P' || b[pos + 2] != 'T' || b[pos + 3] != '2') {
                    pos++;
                    continue;
                }
                int len = ByteUtil.bytesToInt(Arrays.copyOfRange(b, pos + 4, pos + 8));
                if (b.length - pos - 8 < len) {
                    break;
                }
                Message2 m = new Message2(len - 1);
                m.load(Arrays.copyOfRange(b, pos + 8, pos + 8 + len - 1), len - 1);
                pos += 8 + len;
                onMessage(m);
            }
            fromApp.reset();
            fromApp.write(b, pos, b.length - pos);
        } else {
            Packet packet = new Packet(data);
            if (!packet.isValid()) {
                log("bad UPT packet");
                return;
            }
            try {
                while (!packet.isAtEnd()) {
                    partial = packet.readMessage(partial);
                    if (partial != null && partial.isComplete()) {
                        Message2 m = partial;
                        partial = null;
                        onMessage(m);
                    }
                }
            } catch (IllegalArgumentException e) {
                log("bad UPT packet: " + e.getMessage());
            }
        }
    }

    private void onMessage(Message2 m) {
        m.checkHeader(idWidth, ver);
        synchronized (received) {
            received.add(m);
            received.notifyAll();
        }
        log("app -> box " + show(m));
        switch (m.msgId) {
            case 1:
                send(2, new MessageItem(0, m.getItem(0).asInt()), new MessageItem(1, 2));
                break;
            case 3:
                state = 40;
                break;
            case 4:
                sendState(state);
                break;
            case 6:
                if (autoRun) {
                    sendState(41);
                    sendState(iphone ? 42 : 43);
                    sendState(iphone ? 44 : 45);
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- box -> app

    /** Any message: [id][items]; framed as UPT2 or split into 512-byte UPT packets. */
    public void send(int id, MessageItem... items) {
        Message2 m = Message2.create(id, Arrays.asList(items), idWidth, ver);
        List<byte[]> chunks = new ArrayList<>();
        if (upt2) {
            chunks.add(framer.frame(m.toBytes()));
        } else {
            while (!m.isSent()) {
                Packet p = new Packet();
                while (!m.isSent() && p.writeTo(m) > 0) {
                }
                chunks.add(p.toBytes().clone());
            }
        }
        log("box -> app " + show(m));
        synchronized (toApp) {
            toApp.addAll(chunks);
            toApp.notifyAll();
        }
    }

    /** Box state (5 on UPT2, 258 on UPT): 1..5 loader, 20..23 ROM, 40 wait init, 41 inited, 42/43 phone, 44/45 running. */
    public void sendState(int s) {
        state = s;
        synchronized (states) {
            states.add(s);
        }
        send(upt2 ? 5 : 258, new MessageItem(0, (byte) s));
    }

    /** Version (589830 on UPT2, 260 on UPT). */
    public void sendVersion(String version, boolean connected) {
        send(upt2 ? 589830 : 260, new MessageItem(0, version), new MessageItem(1, (byte) (connected ? 1 : 0)));
    }

    public void sendBtName(String name) {
        send(8, new MessageItem(0, name));
    }

    public void sendAirPlay(String name, String pin) {
        send(7, new MessageItem(0, name), new MessageItem(1, pin));
    }

    /** 65537: one H.264 frame (the first should carry SPS/PPS and a key frame). */
    public void sendVideo(int w, int h, byte[] h264) {
        send(65537, new MessageItem(0, w), new MessageItem(1, h), new MessageItem(2, h264));
    }

    /** 131073 (main) or 196609 (alt): 16-bit PCM; start marks a stream start. */
    public void sendAudio(boolean alt, int rate, int channels, byte[] pcm, boolean start) {
        if (start) {
            send(alt ? 196609 : 131073, new MessageItem(0, rate), new MessageItem(1, channels), new MessageItem(2, pcm), new MessageItem(3, 1));
        } else {
            send(alt ? 196609 : 131073, new MessageItem(0, rate), new MessageItem(1, channels), new MessageItem(2, pcm));
        }
    }

    /** 327682: asks the app for mic PCM (answered with 327681). */
    public void sendMicRequest(int rate, int channels, int bytesPerReply) {
        send(327682, new MessageItem(0, rate), new MessageItem(1, channels), new MessageItem(2, bytesPerReply));
    }

    /** 393219: hard key, state 0 up / 1 down. */
    public void sendKey(int keyState, int key) {
        send(393219, new MessageItem(0, (byte) keyState), new MessageItem(1, key));
    }

    /** 9: notice code, with a toast text for code 8 (text may be null). */
    public void sendNotice(int code, String text) {
        if (text == null) {
            send(9, new MessageItem(0, (byte) code));
        } else {
            send(9, new MessageItem(0, (byte) code), new MessageItem(3, text));
        }
    }

    /** 14: the answer to clear-cache 13. */
    public void sendCleared() {
        send(14);
    }

    /** 2051: loader data request of length bytes. */
    public void sendLoaderRequest(int length) {
        send(2051, new MessageItem(0, length));
    }

    // ---------------------------------------------------------------- records

    /** Every message the app sent so far (ids and items unpacked). */
    public List<Message2> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /** The first recorded app message with this id, waiting up to timeoutMs for it; null if none came. */
    public Message2 await(int id, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Message2 m : received) {
                    if (m.msgId == id) {
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** The states the box has sent, in order. */
    public List<Integer> states() {
        synchronized (states) {
            return new ArrayList<>(states);
        }
    }

    /** Plug events and every message both ways, one line each. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void log(String line) {
        synchronized (log) {
            log.add(line);
        }
    }

    /** "id {tag:value ...}": 1-byte, 2-byte and 4-byte values as numbers, NUL-ended text as "text", else a byte count. */
    public static String show(Message2 m) {
        StringBuilder sb = new StringBuilder().append(m.msgId).append(" {");
        for (int tag = 0; tag < 16; tag++) {
            if (!m.hasItem(tag)) {
                continue;
            }
            byte[] v = m.getItem(tag).asBytes();
            sb.append(' ').append(tag).append(':');
            if (v.length == 1) {
                sb.append(v[0]);
            } else if (v.length == 2) {
                sb.append(ByteUtil.toShort(v[0], v[1]));
            } else if (v.length == 4) {
                sb.append(ByteUtil.bytesToInt(v));
            } else if (v.length > 0 && v.length <= 64 && v[v.length - 1] == 0) {
                sb.append('"').append(new String(v, 0, v.length - 1, StandardCharsets.UTF_8)).append('"');
            } else {
                sb.append(v.length).append('B');
            }
        }
        return sb.append(" }").toString();
    }
}
