/*
 * Captures microphone audio at 44100 Hz and sends it to the CommandSink, in answer to pending mic
 * requests, after resampling, noise suppression and echo cancellation. Three threads form a
 * pipeline joined by bounded queues. MicThread reads and resamples into rawMicQueue. AecThread
 * turns 320-byte frames into processed frames on aecOutQueue, using the decoder's played audio
 * from refQueue as reference. AecOutputReader sends one 1280-byte block per mic request. The
 * volatile state links them: startRecording moves it from 0 to 1, the reader sets 2 when requests
 * run out, and MicThread sets it back to 0 after releasing everything.
 */
package app.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import app.listener.CommandSink;
import app.protocol.MessageParser;
import app.util.SystemUtils;

import com.cyvivik.jni.Zaec;
import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MicRecorder {

    /**
     * getInstance creates this on its first call; later calls return it and ignore their argument.
     */
    private static MicRecorder instance = null;
    /**
     * The request polled by startRecording; the reader uses it as its first request instead of
     * polling again.
     */
    MessageParser.MicReqMsg micRequest;
    AudioDecoder decoder;
    MicThread micThread;
    CommandSink sink;
    private boolean aecEnabled = false;
    //原始麦克风数据
    private ArrayBlockingQueue<byte[]> rawMicQueue = new ArrayBlockingQueue(100);

    private AudioTaskDealer.MicModeListener callback;
    //原始参考数据
    private ArrayBlockingQueue<byte[]> refQueue = new ArrayBlockingQueue(100);
    //AEC输出的数据
    private ArrayBlockingQueue<byte[]> aecOutQueue = new ArrayBlockingQueue(100);

    AudioRecord audioRecord;
    /**
     * MicThread resets this before the reader starts. The reader sets it after taking micRequest
     * and then polls the sink for each later block.
     */
    boolean micRequestTaken;
    /**
     * Written from several threads, hence volatile. MicThread reads audio only while it is 1, and
     * AecThread processes frames only while it is 1.
     */
    private volatile int state = 0; // 0:未开始； 1:执行中； 2:停止中

    public MicRecorder(CommandSink src) {
        this.sink = src;
    }

    public static MicRecorder getInstance(CommandSink src) {
        if (instance == null) {
            instance = new MicRecorder(src);
        }

        return instance;
    }

    /**
     * aecEnabled here only decides whether AecThread doubles its output samples.
     */
    public void bindDecoder(AudioDecoder decoder, boolean aecEnabled){
        this.decoder    = decoder;
        this.aecEnabled = aecEnabled;
    }

    public void setCallback(AudioTaskDealer.MicModeListener listener) {
        this.callback = listener;
    }

    /**
     * True from startRecording until MicThread has finished releasing, including the stopping
     * phase.
     */
    public boolean isRecording(){
        return state != 0;
    }

    /**
     * Returns without effect when a session is active or stopping, or when no mic request is
     * pending; in the last case state stays 0 and the callback is not told.
     */
    public void startRecording() {
        Logger.info("zj", "start....mMicThread:" + micThread);

        if (state != 0){
            Logger.info("zj"," MIC-RECORD-STATE Err! return. state:" + state);
            return;
        }

        micRequest = sink.pollMicReq();
        if (micRequest == null) {
            Logger.info("zj"," MIC-RECORD Err! NO-MIC-REQ!");
            return;
        }

        // State is set before the thread starts, so a second call is rejected at once.
        state = 1;
        if (callback != null) {
            callback.onRequestMic();
        }

        micThread = new MicThread();
        micThread.start();
    }

    byte[] tempBuffer = null;
    class AecOutputReader extends Thread{

        /**
         * Chunk taken from aecOutQueue and the offset of its first unread byte. They are kept
         * across calls so that one chunk can be split over several reads.
         */
        byte[] dataBuf=null;
        int pos=0;

        /**
         * Fills destData from queued chunks and returns the bytes copied. It stops early if no
         * chunk arrives within timeoutMs, or on interrupt, leaving the rest of destData untouched.
         * E.g. with 320-byte chunks, a 1280-byte request takes four chunks.
         */
        private int readAecOutput(byte[] destData, int timeoutMs){
            int elementsRead = 0;
            try {
                while (elementsRead < destData.length) {
                    if (dataBuf == null) {
                        dataBuf = aecOutQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
                        pos=0;
                        if (dataBuf==null ) {
                            break;
                        }
                    }

                    int elementsNeed = destData.length-elementsRead;
                    int destLeft = dataBuf.length-pos;
                    if (elementsNeed > destLeft) {
                        elementsNeed = destLeft;
                    }

                    System.arraycopy(dataBuf, pos, destData, elementsRead, elementsNeed);
                    pos += elementsNeed;
                    elementsRead += elementsNeed;
                    if (pos == dataBuf.length) {
                        dataBuf = null;
                    }
                }
            }catch(InterruptedException e) {
                Logger.error("zj", " getAecedData Interrupted!", e);
            }
            return elementsRead;
        }

        @Override
        public void run() {
            // One block is sent per mic request; the first request is the one that startRecording
            // polled.
            while (true){
                MessageParser.MicReqMsg  micReq;
                if (!micRequestTaken){
                    micReq = micRequest;
                    micRequestTaken = true;
                } else {
                    micReq = sink.pollMicReq();
                }

                if (micReq == null){
                    // Running out of requests is the stop signal: state 2 ends both MicThread's
                    // loop and AecThread's loop.
                    state = 2;
                    Logger.info("zj", " micReq null, stop.");
                    return;
                }


                byte[] dataBlock;
                dataBlock = new byte[80 * 16];
                // The block is sent even when fewer bytes arrived within 200 ms; the unfilled tail
                // stays zero from the fresh array.
                readAecOutput(dataBlock, 200);
                sink.sendMicData(dataBlock);
            }
        }
    }

    class AecThread extends Thread {

        @Override
        public void run() {
            super.run();
            Logger.info("AudioRecorder", "AEC RUN.");

            // AECM and NS are set up for this thread's run and torn down after the loop, also when
            // an exception ends it.
            Zaec.getInstance().InitAECM(16000,0,3);
            Zaec.getInstance().InitNS(16000, 2);

            try {
                while (state == 1) {

                    // Each frame is 16 * 20 = 320 bytes.
                    byte[] nsTempData = new byte[16 * 20];
                    byte[] referData = new byte[16 * 20];
                    byte[] destData = new byte[16 * 20];
                    byte[] desMicData = new byte[16*20];

                    // Waits up to a second for mic data; on timeout a partly or wholly zero frame
                    // is still processed.
                    readRaw(desMicData, 1000);

                    Zaec.getInstance().ProcNS(desMicData, nsTempData, desMicData.length);

                    // Echo cancellation runs only when reference audio is already queued, reading
                    // it with a 1 ms wait. Otherwise the noise-suppressed frame passes through
                    // unchanged.
                    if (refQueue.size() > 0) {
                        readRef(referData, 1);
                        Zaec.getInstance().ProcAECM(referData, nsTempData, desMicData, destData, desMicData.length, 60);
                    } else{
                        System.arraycopy(nsTempData, 0, destData, 0, nsTempData.length);
                    }

                    byte[] newData = new byte[destData.length];
                    System.arraycopy(destData, 0, newData, 0, destData.length);
                    // Doubles each 16-bit sample when aecEnabled was set through bindDecoder.
                    if (aecEnabled){
                        SystemUtils.scaleSamples(newData, 2f, 16);
                    }
                    // offer drops the frame without blocking when 100 frames are already queued.
                    aecOutQueue.offer(newData);
                }
            } catch (Exception e) {
                Log.e("zj", " aec Err!", e);
            }
            Zaec.getInstance().DenitNS();
            Zaec.getInstance().DenitAECM();
            Logger.info("zj", " AEC END!");
        }

        /**
         * Partly consumed chunks and their read offsets, carried across calls to readRaw and
         * readRef.
         */
        byte[] rawBuffer = null;
        byte[] refBuffer = null;

        int rawOffset = 0;
        int refOffset = 0;

        /**
         * Uses the same chunk carrying as readAecOutput, but over rawMicQueue. Returns fewer bytes
         * than destData.length on timeout.
         */
        private int readRaw(byte[] destData, int timeoutMs){
            int elementsRead = 0;
            try {
                while (elementsRead < destData.length) {
                    if (rawBuffer == null) {
                        rawBuffer = rawMicQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
                        rawOffset = 0;
                        if (rawBuffer==null ) {
                            break;
                        }
                    }
                    int elementsNeed = destData.length-elementsRead;
                    int  destLeft = rawBuffer.length-rawOffset;
                    if (elementsNeed > destLeft) {
                        elementsNeed = destLeft;
                    }
                    System.arraycopy(rawBuffer, rawOffset, destData, elementsRead, elementsNeed);
                    rawOffset += elementsNeed;
                    elementsRead += elementsNeed;
                    if (rawOffset == rawBuffer.length) {
                        rawBuffer = null;
                    }
                }
            } catch (InterruptedException e) {
                Logger.error("zj", " Data Copy Err!", e);
            }
            return elementsRead;
        }

        /**
         * Works like readRaw but over refQueue, with its own carried chunk and offset.
         */
        private int readRef(byte[] destData, int timeoutMs){
            int elementsRead = 0;
            try {
                while (elementsRead < destData.length) {
                    if (refBuffer == null) {
                        refBuffer = refQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
                        refOffset = 0;
                        if (refBuffer==null ) {
                            break;
                        }
                    }
                    int elementsNeed = destData.length-elementsRead;
                    int destLeft    = refBuffer.length - refOffset;
                    if (elementsNeed > destLeft) {
                        elementsNeed = destLeft;
                    }
                    System.arraycopy(refBuffer, refOffset, destData, elementsRead, elementsNeed);
                    refOffset    += elementsNeed;
                    elementsRead += elementsNeed;
                    if (refOffset == refBuffer.length) {
                        refBuffer = null;
                    }
                }
            } catch (InterruptedException e) {
                Logger.error("zj", " Data Copy Err!", e);
            }
            return elementsRead;
        }
    }

    class MicThread extends Thread {
        private int bufferSize;
        @Override
        public void run() {
            super.run();

            boolean isFirstGet = true;
            Logger.info("zj", "MicThread....run");

            // The queues are emptied so that no data from a previous session reaches the new one.
            refQueue.clear();
            rawMicQueue.clear();
            aecOutQueue.clear();

            int getRes = 0;
            // Reset before the reader thread starts, so its first pass takes micRequest.
            micRequestTaken = false;
            // The resampler is set up with 44100 and 16000 before any read and torn down after the
            // loop.
            Zaec.getInstance().InitRESAM(44100,1,16, 16000, 1, 16);

            try {
                // If this throws, the catch skips both worker threads and goes straight to
                // cleanup.
                initRecord();

                new AecThread().start();

                new AecOutputReader().start();

                while (state == 1 || state == 2) {
                    // Only state 1 keeps reading; state 2 breaks out.
                    if (state == 2) break;
                    getRes = audioRecord.read(readBuffer, 0, readBuffer.length );

                    // Zero or negative results are logged and the read is retried.
                    if (getRes <= 0) {
                        Logger.info("zj"," audioRec get data:" + getRes);
                        continue;
                    }

                    if (isFirstGet) {
                        Logger.info("zj"," PUT MIC BEGIN , au-que:" + refQueue.size());
                        isFirstGet = false;
                        // Reference capture starts with the first mic data; from then on the
                        // decoder offers its 16 kHz packets to refQueue.
                        decoder.setMicQueue(refQueue);
                    }

                    // The resampler writes its output length into outLength[0]. copyOfRange then
                    // takes a fresh chunk, because resampleBuffer is reused on every pass.
                    Zaec.getInstance().ProcRESAM(readBuffer, getRes, resampleBuffer, outLength);

                    byte[] audioData1 = Arrays.copyOfRange(resampleBuffer, 0, outLength[0]);
                    if (!rawMicQueue.offer(audioData1)) {
                        Logger.info("zj"," insert mic-que err!");
                    }
                }
            } catch (Exception e) {
                Log.e("zj", "audioRecoder Err!", e);
            }

            // Detaching refQueue first stops the decoder from filling it after the session.
            decoder.stopMic();
            releaseRecord();

            Zaec.getInstance().DenitRESAM();
            Logger.info("zj", " RELEASE MIC-RECORD-END! ");

            if (callback != null) {
                callback.onReleaseMic();
            }

            // State returns to 0 last, so isRecording stays true until the recorder and resampler
            // are released and the callback has run.
            state = 0;
            Logger.info("zj", " MIC-RECORD-EXIT!");
        }

        byte[] readBuffer = null;
        byte[] resampleBuffer = null;
        int[] outLength = new int[1];
        private void initRecord() {
            // The buffer is twice the platform minimum at 44100 Hz, using the channel and bit
            // settings from the pending request.
            bufferSize = AudioRecord.getMinBufferSize(44100, micRequest.channels, micRequest.bits) * 2;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, micRequest.channels, micRequest.bits, bufferSize);
            Logger.info("zj", "prepare....f:" + 44100 + ",c:" + micRequest.channels + ",bits:" + micRequest.bits + ",bufSz:" + bufferSize);
            audioRecord.startRecording();

            readBuffer = new byte[bufferSize];
            // The resample output buffer is twice the size of the read buffer.
            resampleBuffer = new byte[bufferSize*2];
            tempBuffer=new byte[bufferSize*2];
        }

        private void releaseRecord() {
            if (audioRecord != null) {
                Logger.info("AudioRecorder", " releaseRecordRes, recordState:" + audioRecord.getState());
                // stop and release are skipped for a recorder that never initialized.
                if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED ){
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        }
    }

}
