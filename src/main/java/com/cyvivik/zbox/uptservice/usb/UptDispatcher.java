/*
 * Runs one background thread that takes received messages from a bounded queue, parses each with
 * MessageParser and hands it to the EventHandler method that matches its id. The first getInstance
 * call creates the singleton and starts the thread. Producers call enqueue, and setHandler
 * supplies the target.
 */
package com.cyvivik.zbox.uptservice.usb;

import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.zjintelligent.commonlib.utils.log.Logger;

import app.listener.EventHandler;
import app.protocol.MessageParser;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * 分发器（线程）；。
 */
public class UptDispatcher {

    /**
     * Holds at most 100 messages.
     */
    public ArrayBlockingQueue<Message2> queue=null;

    private static UptDispatcher instance;

    private EventHandler handler;

    private UptDispatcher(){
        queue=new ArrayBlockingQueue<Message2>(100);
        dispatchThread=new DispatchThread();
        dispatchThread.start();
    }
    public static UptDispatcher getInstance() {
        if (instance == null) instance = new UptDispatcher();
        return instance;
    }
    DispatchThread dispatchThread;

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    class DispatchThread extends Thread{
        boolean exiting=false;
        @Override
        public void run() {
            Logger.i("uptrec",("begin dispatch"));
            exiting=false;
            // Discards anything queued before the thread began running.
            queue.clear();
            while (true){
                if(exiting)break;
                try {
                    // Blocks until a message arrives.
                    Message2 msg=queue.take();
                    if(exiting)break;
                    if(msg==null){
                        continue;
                    }
                    dispatch(msg);
                } catch (Exception e) {
                    // Parse and handler failures are logged and the loop goes on, so one bad
                    // message does not stop dispatching.
                    Logger.e("uptrec",(e));
                }
            }

            queue.clear();
            Logger.i("uptrec",("UptBodyDispatch exit..."));
        }
        private void dispatch(Message2 msg){
            // Uses the same header values (2, 1) that UptSender passes when it creates messages.
            msg.checkHeader(2,1);
            switch (msg.msgId){
                case 258:{
                    MessageParser.StateMsg m=MessageParser.StateMsg.parse(msg);
                    // handler is read here, so setHandler must have run before such a message
                    // arrives.
                    handler.handleState(m);
                    break;
                }
                case 260:{
                    MessageParser.VersionMsg m=MessageParser.VersionMsg.parse(msg);
                    handler.handleVersion(m);
                    break;
                }
                case 266:{
                    MessageParser.CpModeChangeMsg m=MessageParser.CpModeChangeMsg.parse(msg);
                    handler.handleCpModeChange(m);
                    break;
                }
                case 279:{
                    MessageParser.ZboxErrMsg m=MessageParser.ZboxErrMsg.parse(msg);
                    handler.handleZboxErr(m);
                    break;
                }
                case 284: {
                    MessageParser.Z2WifiClientConnectMsg m=MessageParser.Z2WifiClientConnectMsg.parse(msg);
                    handler.handleZ2WifiClientConnect(m);
                    break;
                }
                case 2051: {
                    MessageParser.UpdateDataReqMsg updateDataReqMsg=MessageParser.UpdateDataReqMsg.parse(msg);
                    handler.handleUpdateDataReq(updateDataReqMsg);
                    break;
                }
                // Messages with ids that have no case are dropped without logging.
                default:
                    break;
            }

        }
    }

    /**
     * put waits for space rather than dropping the message, so a producer stalls while 100
     * messages are pending.
     */
    public void enqueue(final Message2 msg) throws InterruptedException {
        queue.put(msg);
    }
}
