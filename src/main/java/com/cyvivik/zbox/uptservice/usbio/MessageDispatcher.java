/*
 * Runs one background thread that takes Message2 objects from a bounded queue and routes each one
 * to an EventHandler by its msgId. Callers hand messages in through enqueue, and the thread
 * started in the private constructor takes them in arrival order. It drops any message whose
 * checkHeader(4, 2) fails, and for each known id it calls a MessageParser parse method and then
 * the matching listener method. While AppState has a sync wait pending, messages whose
 * readValue(4) is not 2 are dropped, and one whose items 0 and 1 pass isSyncMatch ends the wait.
 * UptSender's SendThread sets that wait before it queues message id 1, and all listener calls
 * happen on the dispatch thread.
 */
package com.cyvivik.zbox.uptservice.usbio;

import android.util.Log;

import app.listener.EventHandler;
import app.protocol.MessageParser;
import app.navi.ui.AppState;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;

import java.util.concurrent.ArrayBlockingQueue;

public class MessageDispatcher {

    /**
     * Created on the first getInstance call, and creating it also starts the dispatch thread.
     */
    private static MessageDispatcher instance = null;

    /**
     * Holds up to 100 messages; enqueue blocks while it is full, and run clears it when the thread
     * starts and again when it exits.
     */
    public ArrayBlockingQueue<Message2> queue = null;

    DispatchThread dispatchThread;

    private EventHandler listener;

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    private MessageDispatcher() {
        queue = new ArrayBlockingQueue(100);

        // Starting the thread here means dispatching begins as soon as the instance exists, which
        // can be before any listener is set.
        dispatchThread = new DispatchThread();
        dispatchThread.start();
    }

    /**
     * The listener should be set before the first message arrives, because dispatch calls it
     * without a null check. A runtime exception from a parse or handler call is caught in run, so
     * only that message is lost and the dispatch thread goes on.
     */
    public void setListener(EventHandler listener) {
        this.listener = listener;
    }

    /**
     * Blocks the calling thread until a slot is free, so a listener call that stalls the dispatch
     * thread also backs up the producer; an interrupt during the wait is thrown to the caller.
     */
    public void enqueue(Message2 message2) throws InterruptedException {
        queue.put(message2);
    }

    class DispatchThread extends Thread {

        boolean stopped = false;

        /**
         * @param message2
         */
        private void dispatch(Message2 message2) {

            // 等待同步时，只接受同步应答
            if (AppState.getInstance().hasSyncWait()) {
                // During a sync wait, a message whose readValue(4) is not 2 is logged and dropped
                // before any routing.
                if (message2.readValue(4) != 2) {
                    Log.i("uptrec2", " wait-sync, throw msg: " + message2.readString(4));
                    return;
                }
                // A message that gets past this check is still routed by the switch below if its
                // header passes, whether or not it matched; a match needs items 0 and 1 to be
                // valid and their values to satisfy AppState.isSyncMatch.
                if (message2.checkHeader(4, 2) && message2.isItemValid(0) && message2.isItemValid(1)) {
                    int idx = message2.getItem(0).getValue();
                    int val = message2.getItem(1).getValue();
                    Log.i("uptrec2", "dealUptBody, " + idx + ":" + val);
                    if (AppState.getInstance().isSyncMatch(idx, val)) {
                        Log.i("uptrec2", " got-sync <----------------");
                        AppState.getInstance().resetSyncWait();
                    }
                }
            }

            // Messages failing the header check are logged and dropped here, so every case in the
            // switch sees a message whose header passed.
            if (!message2.checkHeader(4, 2)) {
                Logger.info("uptrec2", "dealUptBody unpack msg Err! return.");
                return;
            }

            int msgId = message2.msgId;
            // The four ids left out of this log are the video, audio, alternate audio and mic
            // request cases below, which keeps those four out of the per-message log.
            if (msgId != 65537 && msgId != 327682 && msgId != 131073 && msgId != 196609) {
                Log.i("uptrec2", " <--- " + message2.describe());
            }

            // Each case parses the message with the MessageParser method for its id and passes the
            // result to one listener method; ids with no case fall to default and are ignored.
            switch (msgId) {

                case 2:
                    listener.requestBoxState();
                    break;

                case 5: {
                    MessageParser.StateMsg statusMsg = MessageParser.StateMsg.parseLegacy(message2);
                    listener.handleState(statusMsg);
                    break;
                }

                case 65537: {
                    MessageParser.VideoDataMsg videoDataMsg = MessageParser.VideoDataMsg.parse(message2);

                    AppState.stats.uptSentBytes++;
                    listener.handleVideoData(videoDataMsg);
                    break;
                }

                case 131073: {
                    MessageParser.AudioDataMsg audioDataMsgParams = MessageParser.AudioDataMsg.parse(message2);
                    // A null parse result skips both the counter and the handler.
                    if (audioDataMsgParams != null) {
                        AppState.stats.uptAckBytes++;
                        listener.handleAudioData(audioDataMsgParams);
                    }
                    break;
                }

                case 196609: {
                    MessageParser.AudioDataMsg audioDataMsg = MessageParser.AudioDataMsg.parse(message2);
                    if (audioDataMsg != null) {
                        AppState.stats.uptAllBytes++;
                        listener.handleAltAudioData(audioDataMsg);
                    }
                    break;
                }

                case 327682: {
                    MessageParser.MicReqMsg micReqMsg = MessageParser.MicReqMsg.parse(message2);
                    listener.handleMicReq(micReqMsg);
                    break;
                }

                case 393219: {
                    MessageParser.HardKeyMsg hardKeyMsg = MessageParser.HardKeyMsg.parse(message2);
                    listener.handleHardKey(hardKeyMsg);
                    break;
                }

                case 458755: {
                    MessageParser.AoaDataMsg aoaMsg = MessageParser.AoaDataMsg.parse(message2);
                    listener.handleAoaData(aoaMsg);
                    break;
                }

                case 589830: {
                    MessageParser.VersionMsg versionMsg = MessageParser.VersionMsg.parseLegacy(message2);
                    listener.handleVersion(versionMsg);
                    break;
                }

                case 7: {
                    MessageParser.ZBoxInfoMsg zBoxInfo = MessageParser.ZBoxInfoMsg.parse(message2);
                    listener.handleBoxInfo(zBoxInfo);
                    break;
                }

                case 8: {
                    MessageParser.ZBoxInfoMsg zBoxInfo = MessageParser.ZBoxInfoMsg.parseBtName(message2);
                    listener.handleBoxInfo(zBoxInfo);
                    break;
                }

                case 9: {
                    MessageParser.NoticeMsg noticeMsg = MessageParser.NoticeMsg.parse(message2);
                    listener.handleNotice(noticeMsg);
                    break;
                }

                case 10: {
                    MessageParser.CpModeChangeMsg cpModeChangeMsg = MessageParser.CpModeChangeMsg.parse(message2);
                    listener.handleCpModeChange(cpModeChangeMsg);
                    break;
                }

                case 11: {
                    MessageParser.Z2WifiClientConnectMsg z2WifiClientConnectMsg = MessageParser.Z2WifiClientConnectMsg.parse(message2);
                    listener.handleZ2WifiClientConnect(z2WifiClientConnectMsg);
                    break;
                }

                case 14:
                    // The parse result is discarded, and only onCacheCleared reaches the listener.
                    MessageParser.Z2WifiClientChangeMsg.parse(message2);
                    listener.onCacheCleared();
                    break;

                case 15:
                case 16:
                // Ids 15, 16 and 17 share one parser and one handler.
                case 17: {
                    MessageParser.BtToLinkChangedMsg phoneLinkChangedMsg = MessageParser.BtToLinkChangedMsg.parse(message2);
                    listener.handleBtToLinkChanged(phoneLinkChangedMsg);
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void run() {
            Logger.info("uptrec2", "begin dispatch");

            stopped = false;

            // Anything already queued when the thread begins running is discarded before the first
            // take.
            queue.clear();

            while (!stopped) {
                try {
                    // take blocks until a message arrives, so the stopped check after it takes
                    // effect only once another message is queued.
                    Message2 message2 = queue.take();
                    if (!stopped) {
                        if (message2 != null) {
                            dispatch(message2);
                        }
                    } else {
                        break;
                    }

                } catch (Exception e) {
                    // An interrupt, or an error from a parse or handler, is logged and the loop
                    // keeps taking messages.
                    Logger.error("uptrec2", e);
                }
            }

            // Messages still queued when the loop ends are discarded rather than dispatched.
            queue.clear();

            Logger.info("uptrec2", "UptBodyDispatch exit...");
        }
    }

}
