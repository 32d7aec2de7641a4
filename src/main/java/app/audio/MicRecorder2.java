/*
 * Captures microphone PCM on one thread and answers mic requests from a CommandSink on another.
 * start() takes the first request and then launches the capture thread, which opens an AudioRecord
 * and starts the sender. The capture thread fills a bounded queue of byte chunks; the sender
 * drains it into one buffer per request and sends each buffer back through the sink. The volatile
 * state moves from idle to started in start(), to ended when the sender runs out of requests or
 * fails, and back to idle once the capture thread has released the recorder.
 */
package app.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.listener.CommandSink;
import app.navi.ui.AppState;
import app.protocol.MessageParser;
import app.util.SystemUtils;

import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MicRecorder2 {

    private CommandSink micSource;
    private MicCaptureThread micThread;
    private static MicRecorder2 instance;
    /**
     * Only handoff between the two threads, capped at 100 chunks; offer() discards a chunk when
     * the queue is full rather than blocking capture.
     */
    private ArrayBlockingQueue<byte[]> dataQueue = new ArrayBlockingQueue<byte[]>(100);
    MessageParser.MicReqMsg micRequest; //当前请求的输入参数
    /**
     * Tells the sender whether the request already polled by start() has been served; the capture
     * thread resets it before starting the sender.
     */
    boolean micRequestUsed = false;
    private AudioRecord audioRecord;

    //录音设备状态
    private volatile int state = 0;
    private static final int ST_IDLE = 0;
    private static final int ST_START = 1;
    private static final int ST_END = 2;

    private AudioTaskDealer.MicModeListener listener;

    public void setListener(AudioTaskDealer.MicModeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the first instance ever created, so the sink passed on any later call is ignored.
     */
    public static MicRecorder2 getInstance(CommandSink micSource) {
        if (instance == null) {
            instance = new MicRecorder2(micSource);
        }
        return instance;
    }

    public MicRecorder2(CommandSink micSource) {
        this.micSource = micSource;
    }

    public boolean isRecording() {
        return state != ST_IDLE;
    }


    /**
     * Does nothing unless idle, and stays idle if the sink has no pending request, so each
     * recording session needs a queued request to begin.
     */
    public void start() {
        Logger.info("dbg", "start....mMicThread:" + micThread);
        if (state != ST_IDLE) {
            Logger.info("dbg", " MIC-RECORD-STATE Err! return. state:" + state);
            return;
        }
        micRequest = micSource.pollMicReq();
        if (micRequest == null) {
            Logger.info("dbg", " MIC-RECORD Err! NO-MIC-REQ!");
            return;
        }
        state = ST_START;
        if (listener != null) listener.onRequestMic();
        MicSender sender = new MicSender();
        micThread = new MicCaptureThread(sender);
        micThread.start();
    }

    byte[] readBuffer = null;

    class MicCaptureThread extends Thread {
        private MicSender sender;
        private int bufferSize;

        MicCaptureThread(MicSender sender) {
            this.sender = sender;
        }

        private void releaseRecord() {
            if (audioRecord != null) {
                Logger.info("AudioRecorderNoAec", " releaseRecordRes, recordState:" + audioRecord.getState());
                if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        }

        private void prepareRecord(int rate) {
            // The request's channels and bits are passed as AudioRecord channel config and
            // encoding, and the buffer is twice the platform minimum for them.
            bufferSize = AudioRecord.getMinBufferSize(rate, micRequest.channels, micRequest.bits) * 2;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    micRequest.channels, micRequest.bits, bufferSize);
            Logger.info("dbg", "prepare....f:" + rate + ",c:" + micRequest.channels
                    + ",bits:" + micRequest.bits + ",bufSz:" + bufferSize);
            audioRecord.startRecording();
            readBuffer = new byte[bufferSize];
        }

        @Override
        public void run() {
            super.run();
            Logger.info("dbg", "MicThread....run");
            // Chunks or a consumed flag left over from a previous session must not leak into this
            // one, so both are reset before the sender starts.
            dataQueue.clear();
            micRequestUsed = false;
            try {
                prepareRecord(16000);
                if (sender != null) sender.start();

                // Runs until the sender sets the ended state; the recorder is released only after
                // the loop exits.
                while (state == ST_START) {
                    if (state == ST_END) break;
                    int count = audioRecord.read(readBuffer, 0, readBuffer.length);
                    if (count > 0) {
                        byte[] outBuf;
                        // With gestures on, only the result of extracting channel 2 is queued;
                        // otherwise a copy is queued, because readBuffer is reused by the next
                        // read.
                        if (AppState.getInstance().isGestureOn()) {
                            outBuf = SystemUtils.extractChannel(readBuffer, 2);
                        } else {
                            outBuf = Arrays.copyOfRange(readBuffer, 0, readBuffer.length);
                        }
                        dataQueue.offer(outBuf);
                    }
                }
            } catch (Exception e) {
                Logger.exception("dbg", "audioRecoder Err!", e);
            }
            releaseRecord();
            Logger.info("dbg", " RELEASE MIC-RECORD-END! ");
            if (listener != null) listener.onReleaseMic();
            state = ST_IDLE;
            Logger.info("dbg", " MIC-RECORD-EXIT!");
        }
    }

    private static final String TAG = "dbg";

    class MicSender extends Thread {
        private boolean stopped = false;

        /**
         * Copies queued chunks into buffer until it is full or a poll waits timeOut ms with
         * nothing, and returns how many bytes were copied. A partly used chunk is kept in chunk
         * and chunkOffset across calls: with 1280-byte chunks and a 640-byte buffer, the first
         * call copies 640 and leaves chunkOffset at 640, and the next call copies the remaining
         * 640 and clears chunk.
         */
        private int fillBuffer(byte[] buffer, int timeOut) {
            int index = 0;
            try {
                int sz = buffer.length;
                while (index < sz) {
                    if (chunk == null) {
                        chunk = dataQueue.poll(timeOut, TimeUnit.MILLISECONDS);
                        chunkOffset = 0;
                        if (chunk == null)
                            break;
                    }

                    int toCopy = sz - index, remain = chunk.length - chunkOffset;
                    if (toCopy > remain) {
                        toCopy = remain;
                    }
                    System.arraycopy(chunk, chunkOffset, buffer, index, toCopy);
                    chunkOffset = chunkOffset + toCopy;
                    index += toCopy;
                    if (chunkOffset == chunk.length) {
                        chunk = null;
                    }
                }
            } catch (InterruptedException ex) {
                Logger.exception(TAG, " Data Copy Err!", ex);
            }
            return index;
        }

        int chunkOffset = 0;
        byte[] chunk = null;

        @Override
        public void run() {
            super.run();
            Logger.info("AudioRecorderNoAec", "Send Mic-data RUN.");
            try {
                MessageParser.MicReqMsg micReq;
                while (!stopped) {
                    // The first pass serves the request start() already took from the sink; later
                    // passes poll the sink for the next one.
                    if (!micRequestUsed) {
                        micReq = micRequest;
                        micRequestUsed = true;
                    } else {
                        micReq = micSource.pollMicReq();
                    }

                    // Having no further request is the normal end: setting the ended state stops
                    // the capture loop, which then releases the recorder.
                    if (stopped || micReq == null) {
                        state = ST_END;
                        Logger.info(TAG, " micReq null, stop.");
                        break;
                    }

                    // Each request sets its own reply size; if the queue runs dry within the
                    // timeout, the unfilled tail is sent as zeros.
                    byte[] data = new byte[micReq.length];
                    fillBuffer(data, 1000);
                    micSource.sendMicData(data);
                }
            } catch (Exception e2) {
                Logger.exception(TAG, " aec Err!", e2);
                state = ST_END;
            }
            Logger.info(TAG, " Send Mic-data END!");
        }
    }
}
