/*
 * Runs each sender against its matching receiver over an in-memory USB connection, checking
 * framing, recovery from bad input, and thread and reader lifecycle. Loopback turns every OUT bulk
 * write into one later IN read. This lets the usb pair (UptSender with UsbReceiver, fixed 512-byte
 * "UPT" packets) and the usbio pair (UptSender with UsbLink, "UPT2" frames) be checked byte for
 * byte. Received messages go through the shared listener into received, and next checks them
 * against the header values each pair's dispatcher uses. Other tests restart senders and receivers
 * to count threads and break callbacks, and give failing handlers to both dispatchers.
 */
package com.cyvivik.zbox.uptservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.listener.EventHandler;
import app.navi.ui.AppState;
import app.protocol.MessageParser;

import com.cyvivik.zbox.uptservice.transfer.MessageSender;
import com.cyvivik.zbox.uptservice.transfer.UsbTransport;
import com.cyvivik.zbox.uptservice.usb.UptDispatcher;
import com.cyvivik.zbox.uptservice.usbio.MessageDispatcher;
import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each sender's framing, over a loopback connection, read back by the matching reader as UPTDataService joins them. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * Bit 7 of an endpoint address marks its direction, so getDirection reads 0x81 as IN and 0x01
     * as OUT; both are bulk endpoints with a 512-byte max packet.
     */
    static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    static final UsbEndpoint OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

    /** Writes to OUT go onto the wire (and are recorded); reads from IN take one write off it within the timeout. */
    static class Loopback extends UsbDeviceConnection {
        /**
         * Writes waiting to be read, one array per write, so a single read never joins two writes.
         */
        final LinkedBlockingQueue<byte[]> wire = new LinkedBlockingQueue<>();
        /**
         * Every write in order, kept after the wire has been read so tests can inspect frames or
         * resend them.
         */
        final List<byte[]> written = new CopyOnWriteArrayList<>();

        Loopback() {
            super(null);
        }

        @Override
        public int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            try {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    written.add(Arrays.copyOf(buf, len));
                    // Copied twice so that a sender reusing buf cannot change either what was
                    // recorded or what is later read.
                    wire.put(Arrays.copyOf(buf, len));
                    return len;
                }
                // A read that finds nothing within the timeout returns -1, as an interrupt does.
                byte[] b = wire.poll(timeout, TimeUnit.MILLISECONDS);
                if (b == null) {
                    return -1;
                }
                // Copies the whole write into buf, so a read returns exactly one write's bytes;
                // buf must be at least that long.
                System.arraycopy(b, 0, buf, 0, b.length);
                return b.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    final Loopback usb = new Loopback();
    final LinkedBlockingQueue<Message2> received = new LinkedBlockingQueue<>();
    /**
     * Counted down by onBreak; close expects it within 5 s.
     */
    final CountDownLatch broke = new CountDownLatch(1);
    final UsbTransport.Listener listener = new UsbTransport.Listener() {
        @Override
        public void onMessage(Message2 msg) {
            received.add(msg);
        }

        @Override
        public void onBreak() {
            broke.countDown();
        }
    };

    /**
     * A listener that ignores messages and reports only the end of its reader, so two sessions can
     * be told apart.
     */
    private static UsbTransport.Listener onBreak(CountDownLatch broke) {
        return new UsbTransport.Listener() {
            @Override
            public void onMessage(Message2 msg) {
            }

            @Override
            public void onBreak() {
                broke.countDown();
            }
        };
    }

    /**
     * The reader on IN delivers to the shared listener, and the sender writes to OUT on the same
     * loopback.
     */
    private void open(UsbTransport receiver, MessageSender sender) {
        receiver.open(usb, IN, null, null, listener);
        sender.setup(OUT, usb, () -> { });
        sender.startSender();
    }

    /**
     * The sender stops before the receiver closes, and closing must end the reader with an onBreak
     * within 5 s.
     */
    private void close(UsbTransport receiver, MessageSender sender) throws Exception {
        sender.stop();
        receiver.close();
        assertTrue(broke.await(5, TimeUnit.SECONDS));
    }

    /** The next message, unpacked as the dispatchers do. */
    private Message2 next(int idWidth, int ver) throws Exception {
        // A null after 5 s fails the assertion; checkHeader takes each pair's id width and
        // version: 2 and 1 for UPT, 4 and 2 for UPT2.
        Message2 msg = received.poll(5, TimeUnit.SECONDS);
        assertTrue(msg != null && msg.checkHeader(idWidth, ver));
        return msg;
    }

    private static byte[] pattern(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // i * 7 wraps at byte size (i = 37 gives 259, stored as 3), so shifted or reordered
            // chunks would not compare equal.
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    @Test
    public void uptPacketsCarryMessagesToTheReceiver() throws Exception {
        com.cyvivik.zbox.uptservice.usb.UptSender sender = com.cyvivik.zbox.uptservice.usb.UptSender.getInstance();
        com.cyvivik.zbox.uptservice.usb.UsbReceiver receiver = com.cyvivik.zbox.uptservice.usb.UsbReceiver.getInstance();
        open(receiver, sender);
        try {
            byte[] chunk = pattern(1500);   // spans three 512-byte packets in 'H' and 'T' blocks
            // Three sends in order: a state byte, one large data item, and a message with no items
            // at all.
            sender.send(258, new MessageItem(0, (byte) 44));
            sender.send(2052, new MessageItem(0, chunk));
            sender.send(267);

            Message2 state = next(2, 1);
            assertEquals(258, state.msgId);
            assertEquals(44, MessageParser.StateMsg.parse(state).state);
            Message2 data = next(2, 1);
            assertEquals(2052, data.msgId);
            assertArrayEquals(chunk, data.getItem(0).asBytes());
            Message2 bare = next(2, 1);
            assertEquals(267, bare.msgId);
            assertTrue(!bare.hasItem(0));
            // Every packet on the wire, including those of the split message, is exactly 512 bytes
            // long and starts with "UPT".
            for (byte[] packet : usb.written) {
                assertEquals(512, packet.length);
                assertEquals("UPT", new String(packet, 0, 3, "US-ASCII"));
            }
        } finally {
            close(receiver, sender);
        }
    }

    @Test
    public void upt2FramesCarryStateVideoAndAudioAndBadFramesAreSkipped() throws Exception {
        com.cyvivik.zbox.uptservice.usbio.UptSender sender = com.cyvivik.zbox.uptservice.usbio.UptSender.getInstance();
        com.cyvivik.zbox.uptservice.usbio.UsbLink receiver = com.cyvivik.zbox.uptservice.usbio.UsbLink.getInstance();
        open(receiver, sender);
        try {
            // This message has to be taken off the queue before the test's own messages can be
            // read.
            Message2 sync = next(4, 2);   // the sender's own first message
            assertEquals(1, sync.msgId);
            assertEquals(1, sync.getItem(1).getValue());

            sender.send(5, new MessageItem(0, (byte) 44));
            Message2 state = next(4, 2);
            // Keeps the state frame as it was written, so it can be replayed later as the good
            // frame after the bad ones.
            byte[] stateFrame = usb.written.get(usb.written.size() - 1);
            assertEquals(44, MessageParser.StateMsg.parseLegacy(state).state);

            // 40000 = 2 * 16384 + 7232, so the payload takes at least three writes, and the reader
            // must join them.
            byte[] h264 = pattern(40000);   // written in 16384-byte chunks, read across reads
            sender.send(65537, Arrays.asList(new MessageItem(0, 800), new MessageItem(1, 480), new MessageItem(2, h264)));
            MessageParser.VideoDataMsg video = MessageParser.VideoDataMsg.parse(next(4, 2));
            assertEquals(65537, video.msgType);
            assertEquals(800, video.width);
            assertEquals(480, video.height);
            assertArrayEquals(h264, video.data);

            byte[] pcm = pattern(3200);
            // The items are the sample rate, the channel count, the PCM data and a start flag that
            // isStart reads back.
            sender.send(131073, Arrays.asList(new MessageItem(0, 16000), new MessageItem(1, 2), new MessageItem(2, pcm), new MessageItem(3, 1)));
            MessageParser.AudioDataMsg audio = MessageParser.AudioDataMsg.parse(next(4, 2));
            assertEquals(131073, audio.msgType);
            assertEquals(16000, audio.sampleRate);
            assertEquals(2, audio.channelCount);
            assertArrayEquals(pcm, audio.data);
            assertTrue(audio.isStart());
            // With 2-byte samples, 3200 bytes / (2 channels * 2) = 800 frames, and 800 / 16000 Hz
            // = 0.05 s = 50 ms.
            assertEquals(50f, audio.getDuration(), 0.01f);

            // A frame with a wrong check byte, then in one read: junk, a length over 10 MiB, a zero length, a good frame.
            byte[] badCheck = usb.written.get(usb.written.size() - 1).clone();
            badCheck[badCheck.length - 1] ^= 1;
            usb.wire.put(badCheck);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // Junk bytes that the reader must skip to find the next "UPT2" marker.
            read.write("UPUPT".getBytes("US-ASCII"));
            read.write("UPT2".getBytes("US-ASCII"));
            // 11 << 20 is 11 MiB, over the 10 MiB limit, so this header must be dropped rather
            // than read as a frame.
            read.write(ByteUtil.intToBytes(11 << 20));
            read.write("UPT2".getBytes("US-ASCII"));
            read.write(ByteUtil.intToBytes(0));
            read.write(stateFrame);
            usb.wire.put(read.toByteArray());
            // Getting id 5 next, and not the audio frame's id, shows that the bad-check copy and
            // all the junk were skipped.
            Message2 again = next(4, 2);
            assertEquals(5, again.msgId);
            assertEquals(44, again.getItem(0).asByte());
        } finally {
            close(receiver, sender);
        }
    }

    @Test
    public void aSenderStoppedAndStartedAgainRunsOneThread() throws Exception {
        for (MessageSender sender : new MessageSender[]{com.cyvivik.zbox.uptservice.usb.UptSender.getInstance(),
                com.cyvivik.zbox.uptservice.usbio.UptSender.getInstance()}) {
            // The name of the inner send-thread class, used to count live threads of exactly that
            // class.
            String name = sender.getClass().getName() + "$SendThread";
            sender.setup(OUT, usb, () -> { });
            sender.startSender();
            sender.stop();
            // The first thread may still be polling its queue here, and starting again must not
            // leave two threads running.
            sender.startSender();   // while the first thread still polls
            // Gives the stopped thread time to end before the threads are counted.
            Thread.sleep(300);
            long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(name)).count();
            sender.stop();
            assertEquals(name, 1, threads);
        }
    }

    @Test
    public void aReceiverOpenedAgainReportsTheOldReadersEndToTheOldListener() throws Exception {
        for (UsbTransport receiver : new UsbTransport[]{com.cyvivik.zbox.uptservice.usb.UsbReceiver.getInstance(),
                com.cyvivik.zbox.uptservice.usbio.UsbLink.getInstance()}) {
            CountDownLatch oldBroke = new CountDownLatch(1), newBroke = new CountDownLatch(1);
            receiver.open(usb, IN, null, null, onBreak(oldBroke));
            // Reopening while the first reader is blocked must end that reader and report the end
            // to the first listener only.
            receiver.open(usb, IN, null, null, onBreak(newBroke));   // the first reader is still in its read
            assertTrue(oldBroke.await(5, TimeUnit.SECONDS));
            assertEquals("the new session goes on", 1, newBroke.getCount());
            // Only close ends the second session.
            receiver.close();
            assertTrue(newBroke.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void bothDispatchersGoOnAfterAHandlerThrows() throws Exception {
        AppState.getInstance().resetSyncWait();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // not the app's CrashHandler, which ends the JVM
        LinkedBlockingQueue<String> handled = new LinkedBlockingQueue<>();
        // Every handler method records its name and then throws.
        EventHandler failing = (EventHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EventHandler.class},
                (p, m, a) -> {
                    handled.add(m.getName());
                    throw new IllegalStateException("handler failed");
                });
        MessageDispatcher npt = MessageDispatcher.getInstance();
        npt.setListener(failing);
        UptDispatcher upt = UptDispatcher.getInstance();
        upt.setHandler(failing);
        Thread.sleep(200);   // each dispatch thread clears its queue when it begins
        for (int i = 0; i < 2; i++) {   // the second state after the first one's handler threw
            // Id 5 with 4-byte ids and version 2 goes to the usbio dispatcher, and 258 with 2 and
            // 1 to the usb one; each carries state 41 and reaches handleState.
            npt.enqueue(Message2.create(5, Arrays.asList(new MessageItem(0, (byte) 41)), 4, 2));
            assertEquals("handleState", handled.poll(5, TimeUnit.SECONDS));
            upt.enqueue(Message2.create(258, Arrays.asList(new MessageItem(0, (byte) 41)), 2, 1));
            assertEquals("handleState", handled.poll(5, TimeUnit.SECONDS));
        }
    }
}
