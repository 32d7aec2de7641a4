/*
 * Queues outgoing messages and streams them over a USB bulk endpoint from a background thread. The
 * send variants build a Message2 and offer it to a queue of 100 slots. SendThread polls that
 * queue, packs messages or fragments of a large one into a Packet, and writes each packet in
 * 512-byte chunks with bulkTransfer. setup must first supply the endpoint, connection and
 * callback. startSender starts a thread bound to a fresh SendFlag, and stop later clears that
 * flag. When the queue nears full, send raises the CarPlay-ready flag in AppState; the thread
 * lowers it and wakes waiters once the backlog drains.
 */
package com.cyvivik.zbox.uptservice.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.cyvivik.zbox.uptservice.transfer.MessageSender;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;
import com.zjintelligent.commonlib.utils.log.Logger;

import app.navi.ui.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 发送器
 */
public class UptSender implements MessageSender {
    private static String TAG = "us1";
    private static UptSender INSTANCE = new UptSender();
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private boolean usbError = false;
    private long lastActivity = 0;


    /**
     * Once 20 or fewer slots remain, send discards droppable messages.
     */
    private ArrayBlockingQueue<Message2> queue=new ArrayBlockingQueue<Message2>(100);

    SendFlag sendFlag=null;
    /**
     * Time of the last packet write, read by sendHeartbeat and reported by getLastActivity.
     */
    private   long lastSendMillis=System.currentTimeMillis();
    Callback callback=null;

    private UptSender() {
    }
    public static UptSender getInstance(){
        return INSTANCE;
    }


    @Override
    public void stop(){
        Logger.i(TAG, "stopSender....");
        // Clears only the flag of the most recently started thread, which exits at its next check.
        sendFlag.running =false;
    }



    class SendThread extends Thread {
        /**
         * Captured when the thread is constructed, so a later startSender that installs a new flag
         * leaves this thread on its own flag.
         */
        private SendFlag flag = sendFlag;

        @Override
        public void run() {
            Logger.i(TAG, "MsgSender... run.");

            Message2 msg=null;
            Packet packet=null;
            try {
                while (true){
                    if(!flag.running)break;
                    // A new message is taken only after the current one is fully written; until
                    // then each pass writes more of its remaining bytes.
                    if(msg==null||msg.isSent()){
                        msg= queue.poll(10, TimeUnit.MILLISECONDS);
                        if (msg!=null
                                &&msg.msgId!=770
                                &&msg.msgId!=1025
                                &&msg.msgId!=267
                                &&msg.msgId!=2307
                        ){
                            Logger.i(TAG, " --> MSG-ID:["+msg.describe()+"] Size:"+msg.size());
                        }
                        // After send has raised the flag, threads waiting on flagHolder are woken
                        // once fewer than 10 messages remain queued.
                        if(AppState.getInstance().isCarplayReady()){
                            int sz=queue.size();
                            if(sz<10){
                                AppState.getInstance().setCarplayReady(false);
                                //notify all;
                                if(AppState.getInstance().flagHolder.waiting){
                                    Logger.i("zj", " UPT SENDER NOTIFY-ALL-get-lock, sz:"+sz);
                                    synchronized(AppState.getInstance().flagHolder){
                                        Logger.i("zj", " UPT SENDER NOTIFY-ALL, sz:"+sz);
                                        AppState.getInstance().flagHolder.notifyAll();
                                    }
                                }
                            }
                        }
                    }
                    if(!flag.running)break;
                    if(msg==null)continue;

                    if(packet==null){
                        packet=new Packet();
                    }

                    // Writes as much of msg as fits in the packet. For a 1000-byte message and
                    // empty packets, the first packet takes 497 bytes and is then near its end and
                    // sent, the second takes 502, and the last byte goes in a third.
                    packet.writeTo(msg);

                    // A partly filled packet goes out once the queue is empty; while more messages
                    // wait, they are packed into the same packet first.
                    if(packet.isNearEnd()||queue.size()==0){//没有数据，或者主体包快满，发送
                        byte[] sendData=packet.toBytes();
                        sendChunks(sendData,flag);

                        lastSendMillis=System.currentTimeMillis();
                        packet=null;

                    }
                    if (msg.isSent()){
                        msg=null;
                    }
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, e);
            }

            Logger.i(TAG, "MsgSender... exit.");
        }
    }

    private  void sendChunks(byte[] sendData, SendFlag flg) {

        // A packet from Packet is 512 bytes and goes out in one transfer. Any other length is
        // split into 512-byte chunks, with the last one zero-padded.
        if(sendData.length==512){

            doSend(sendData, endpoint, connection);
        }else {//split into chunks
            int offset = 0;
            while (offset < sendData.length) {
                if(!flg.running)break;
                byte[] chunk = new byte[512];
                int size = chunk.length + offset > sendData.length ? sendData.length - offset : chunk.length;
                System.arraycopy(sendData, offset, chunk, 0, size);
                // Advances by a full chunk even after the short last piece, which ends the loop.
                offset += chunk.length;

                doSend(chunk, endpoint, connection);
            }
        }
    }

    private int doSend(byte[] chunk, UsbEndpoint e, UsbDeviceConnection c) {
        // Once a transfer has failed, usbError stays set until startSender clears it, so every
        // later chunk is skipped.
        if (e==null||c==null||usbError) {
            Logger.i(TAG, " writeUsbBytesData, usbErr, return!");
            return -1;
        }
        // Counts chunks, not bytes.
        AppState.stats.bytesWrite++;
        sendStartMillis = System.currentTimeMillis();

        // Waits up to 5000 ms. A negative result is treated as a closed link: the callback from
        // setup is told and usbError is set.
        int sendRes = c.bulkTransfer(e, chunk, chunk.length, 5000);
        sendCostMillis = System.currentTimeMillis() - sendStartMillis;
        if (sendCostMillis > 5 ) {
            if (sendRes > 0) {
                Logger.i("zj", " upt send-z2 cost-ms:" + sendCostMillis);
            }
        }
        if (sendRes < 0) {
            Logger.i("zj","upt send err, sendRes:" + sendRes + ", que-sz:" + queue.size()+", cost-ms:"+sendCostMillis);
            callback.onClosed();
            usbError=true;
            return sendRes;
        }
        return sendRes;
    }
    long sendStartMillis=0;
    long sendCostMillis=0;

    @Override
    public void send(int msgId,List<MessageItem> itemsList) {
        send(msgId,itemsList,false);
    }
    @Override
    public void send(int msgId,List<MessageItem> list, boolean droppable) {
        Message2 msg=Message2.create(msgId,list,2,1);
        try {

            // Triggers once 80 or more messages are queued. The ready flag is raised and a
            // droppable message is discarded; other messages are still offered.
            if (queue.remainingCapacity()<=20){
                AppState.getInstance().setCarplayReady(true);
                if(droppable){
                    Logger.i("zj", " upt-sender full-warn, ThrowMsg :"+msgId+", remain-sz:"+queue.remainingCapacity());
                    return;
                }else{
                    Logger.i("zj", " upt-sender full-warn, MsgId:"+msgId+", remain-sz:"+queue.remainingCapacity());
                }
            }
            // offer does not block, so when the queue is full the message is lost after logging.
            if(!queue.offer(msg)){
                Logger.i("zj", " upt-sender FULL !!!! ");
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

    }

    @Override
    public void send(int msgId) {
        send(msgId,false);
    }
    @Override
    public  void send(int msgId, boolean droppable) {
        sendTo(msgId,null,droppable);
    }

    @Override
    public void send(int msgId, MessageItem item) {
        sendTo(msgId,item,false);
    }

    public void sendTo(int msgId, MessageItem item, boolean droppable) {
        // A null item becomes a null list, not an empty one.
        if(item!=null){
            List<MessageItem> list=new ArrayList<MessageItem>();
            list.add(item);
            send(msgId,list,droppable);
        }else{
            send(msgId,null,droppable);
        }

    }
    @Override
    public void setup(UsbEndpoint endpoint, UsbDeviceConnection connection,Callback cb) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.callback= cb;
    }


    @Override
    public void sendHeartbeat(boolean droppable) {
        // Queues heartbeat id 267 only when nothing is queued and at least 490 ms have passed
        // since the last packet write.
        if (queue.size()<=0){
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis>=lastSendMillis+500-10) {
                send(267, droppable);
            }
        }
    }


    public void clearQueue() {
        queue.clear();
    }

    @Override
    public boolean isQueued(int msgId) {
        if (queue!=null){
            // Searches for a new message with the same id and header values, so the match depends
            // on how Message2 defines equality.
            return queue.contains(Message2.create(msgId,null, 2,1));
        }
        return false;
    }

    class SendFlag{
        volatile boolean running=false;
    }



    @Override
    public  void startSender() {
        Logger.i(TAG, "startSender....start");

        // Each start gets its own flag, so stop affects only the thread created here. The queue is
        // emptied and any earlier USB error cleared before the thread starts.
        sendFlag=new SendFlag();
        sendFlag.running=true;
        clearQueue();
        usbError=false;
        new SendThread().start();
        Logger.i(TAG, "startSender....end");

    }


    @Override
    public long getLastActivity() {
        return lastSendMillis;
    }


}
