/*
 * Queues outgoing messages and writes them as framed bytes over a USB bulk endpoint on a single
 * send thread. Every send overload builds a Message2 and offers it to a 100-slot queue without
 * blocking. A message is dropped when the queue is full, or when it is nearly full and throwMsg is
 * set. setup supplies the endpoint, connection and close callback, and startSender then starts a
 * SendThread that first queues a sync request and then polls the queue, framing each message with
 * buildFrame. A failed bulk transfer calls the callback and disables further writes until the next
 * startSender.
 */
package com.cyvivik.zbox.uptservice.usbio;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import app.navi.ui.AppState;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.uptservice.transfer.MessageSender;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UptSender extends PacketFrameBase implements MessageSender {

    private static String TAG = "us";

    private static UptSender instance = new UptSender();
    /**
     * Set after a bulk transfer returns a negative length and cleared only by startSender; while
     * set, writeBytes returns -1 without touching the connection.
     */
    private boolean sendDisabled = false;
    private long sentTotal = 0;

    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;

    /**
     * With 100 slots, send starts warning once 20 or fewer remain, that is from 80 queued messages
     * on.
     */
    private static final int QUEUE_SIZE = 100;
    private static final int THROTTLE_0 = 10;     // ms
    private static final int THROTTLE_1 = 500;     // ms

    // sender
    private ArrayBlockingQueue<Message2> queue = new ArrayBlockingQueue(QUEUE_SIZE);
    /**
     * startSender replaces this with a fresh flag each time, and each SendThread keeps the flag
     * that was current when it was created, so stop reaches only the newest thread.
     */
    SenderFlag senderFlag = null;

    private long lastActivity = System.currentTimeMillis();

    /**
     * Set by setup; writeBytes calls its onClosed when a transfer fails, so setup must run before
     * the first write that can fail.
     */
    Callback callback = null;

    long sendStart = 0;
    long sendCost = 0;

    ////////////////////////////////////////////////////////////////////

    private int writeBytes(byte[] body, UsbEndpoint endpoint, UsbDeviceConnection connection) {
        if (endpoint == null || connection == null || sendDisabled) {
            Logger.info(TAG, " writeUsbBytesData, usbErr, return!");
            return -1;
        }

        AppState.stats.bytesWrite++;

        sendStart = System.currentTimeMillis();

        int pos = 0, len = 0;
        // Frames go out in chunks of at most 16384 bytes with a 5 second timeout each: a
        // 40000-byte frame is sent as 16384, 16384 and 7232 bytes, and a short transfer moves pos
        // by what was sent, so the next chunk resumes there.
        int size = 4096 * 4;

        while (pos < body.length) {
            len = body.length - pos > size ? size : body.length - pos;
            byte[] buf = Arrays.copyOfRange(body, pos, pos + len);
            // A zero result stops the loop without disabling sending. A negative result disables
            // sending and calls the callback, which must already be set by setup.
            len = connection.bulkTransfer(endpoint, buf, len, 5000);
            if (len > 0)
                pos += len;
            else
                break;
        }

        sendCost = System.currentTimeMillis() - sendStart;
        if (sendCost > 5 && len > 0) {
            Logger.info("zj", " upt send-z2 cost-ms:" + sendCost);
        }

        if (len < 0) {
            Logger.info("zj", "upt send err, sendRes:" + len + ", que-sz:" + queue.size() + ", cost-ms:" + sendCost);
            callback.onClosed();
            sendDisabled = true;
        }

        // Returns the result of the last chunk, not the total sent; writeFrame ignores it.
        return len;
    }

    private OutputStream outputStream = null;

    /**
     * With an output stream, the constructor's prebuilt frame is written before each message
     * frame; otherwise only the message frame goes over USB.
     */
    private void writeFrame(byte[] uptBody) {
        byte[] frame = buildFrame(uptBody);
        if (outputStream != null) {
            try {
                outputStream.write(this.frame);
                outputStream.write(frame);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {

            writeBytes(frame, endpoint, connection);
        }
    }
    ////////////////////////////////////////////////////////////////////

    private UptSender() {
    }

    public static UptSender getInstance() {
        return instance;
    }

    @Override
    public void stop() {
        Logger.info(TAG, "stopSender....");
        // senderFlag is null until startSender runs, so stop must come after it.
        senderFlag.running = false;
    }

    @Override
    public void send(int msgId) {
        send(msgId, false);
    }

    @Override
    public void send(int msgId, MessageItem item) {
        send(msgId, item, false);
    }

    public void send(int msgId, MessageItem item, boolean throwMsg) {
        if (item != null) {
            List<MessageItem> items = new ArrayList<>();
            items.add(item);
            send(msgId, items, throwMsg);

        } else {
            send(msgId, (List) null, throwMsg);

        }
    }

    @Override
    public void send(int msgId, List<MessageItem> items) {
        send(msgId, items, false);
    }

    @Override
    public void send(int msgId, List<MessageItem> items, boolean throwMsg) {
        // Every send overload ends here, with a null items list when no item was given.
        Message2 message2 = Message2.create(msgId, items, 4, 2);

        try {
            // warn
            if (queue.remainingCapacity() <= THROTTLE_0 * 2) {

                // Setting this flag marks the queue as backed up; SendThread clears it and wakes
                // threads waiting on flagHolder once fewer than 10 messages remain.
                AppState.getInstance().setCarplayReady(true);

                // With throwMsg set, the message is dropped while the queue is in the warning
                // zone; otherwise it is still offered.
                if (throwMsg) {
                    Logger.info("zj", " upt-sender full-warn, ThrowMsg :" + msgId + ", remain-sz:" + queue.remainingCapacity());
                    return;
                }

                Logger.info("zj", " upt-sender full-warn, MsgId:" + msgId + ", remain-sz:" + queue.remainingCapacity());
            }

            // full
            if (!queue.offer(message2)) {
                // offer does not block, so a message that finds the queue full is lost after this
                // log line.
                Logger.info("zj", " upt-sender FULL !!!! ");
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void send(int msgId, boolean throwMsg) {
        send(msgId, (MessageItem) null, throwMsg);
    }

    @Override
    public void setup(UsbEndpoint endpoint, UsbDeviceConnection connection, Callback callback) {
        this.endpoint = endpoint;
        this.connection = connection;

        this.callback = callback;
    }

    @Override
    public void sendHeartbeat(boolean droppable) {
        if (queue.size() <= 0 && System.currentTimeMillis() < lastActivity + THROTTLE_1 - THROTTLE_0) {
        }
    }

    @Override
    public boolean isQueued(int msgId) {
        // The probe has the given id and no items, so whether a queued message counts as a match
        // depends on how Message2 defines equality.
        return queue != null
            && queue.contains(Message2.create(msgId, null, 4, 2));
    }

    @Override
    public void startSender() {
        Logger.info(TAG, "startSender....start");

        senderFlag = new SenderFlag();
        senderFlag.running = true;

        // Anything queued before this call is dropped and writes are re-enabled before the new
        // thread starts, so the thread's sync request goes out ahead of older messages.
        clearQueue();

        sendDisabled = false;

        new SendThread().start();

        Logger.info(TAG, "startSender....end");
    }

    @Override
    public long getLastActivity() {
        return lastActivity;
    }

    public void clearQueue() {
        queue.clear();
    }


    public int queueSize() {
        return queue.size();
    }


    class SendThread extends Thread {
        private SenderFlag flag = senderFlag;

        @Override
        public void run() {
            Logger.info(TAG, "MsgSender... run.");

            List<MessageItem> items;
            try {

                // 同步数据
                int idx = (int) (System.currentTimeMillis() % 10000);
                // The sync index is the current time in ms modulo 10000, so it lies from 0 to
                // 9999; at 1234567 ms it is 4567. Message id 1 carries it as item 0, with item 1
                // set to 1, and MessageDispatcher later passes that pair to isSyncMatch.
                AppState.getInstance().setSyncWait(idx, 1);
                MessageItem item0 = new MessageItem(0, idx);
                MessageItem item1 = new MessageItem(1, 1);
                items = new ArrayList<>();
                items.add(item0);
                items.add(item1);
                send(1, items);

                while (flag.running) {
                    // Polling with a 10 ms timeout lets the loop see a cleared running flag and
                    // run the backlog check below even when nothing is queued.
                    Message2 msg = queue.poll(10, TimeUnit.MILLISECONDS);
                    if (AppState.getInstance().isCarplayReady() && queue.size() < 10) {
                        AppState.getInstance().setCarplayReady(false);
                        if (AppState.getInstance().flagHolder.waiting) {
                            synchronized (AppState.getInstance().flagHolder) {
                                AppState.getInstance().flagHolder.notifyAll();
                            }
                        }
                    }

                    if (!flag.running) {
                        break;
                    }
                    if (msg == null) {
                        continue;
                    }

                    byte[] body = msg.toBytes();

                    if (msg.msgId != 393217
                        && msg.msgId != 327681) {
                        Log.i(TAG, " --> " + msg.describe());
                    }

                    writeFrame(body);

                    lastActivity = System.currentTimeMillis();
                }
            } catch (InterruptedException ex) {
                Logger.error(TAG, ex);
            }

            Logger.info(TAG, "MsgSender... exit.");
        }
    }


    class SenderFlag {
        volatile boolean running = false;
    }
}
