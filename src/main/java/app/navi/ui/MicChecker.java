package app.navi.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zjintelligent.commonlib.utils.log.Logger;

/**
 * 麦克风可用性检测单例。
 *
 * <p>启动独立线程尝试录音，根据录音时长内是否采集到非零 PCM 数据
 * 判定麦克风是否有输入。检测结果通过 {@link Callback} 异步返回。</p>
 */
public class MicChecker {
    private static MicChecker instance;

    private int sampleRate;
    private Handler handler;
    private long recordTime;
    private int minBufferSize;
    private Callback callback;
    private int channelConfig;
    private int sampleBits;
    private RecordThread recordThread;
    private AudioRecord audioRecord;

    public interface Callback {
        void onResult(boolean hasSound);
    }

    /**
     * Each check runs on its own thread. It shares the outer fields, so a later start() changes
     * the settings any running thread sees; only its recorder is its own (audioRecord is the
     * latest check's).
     */
    class RecordThread extends Thread {
        boolean hasSound;
        int bytesRead = 0;
        long elapsedMs;
        AudioRecord record;

        private void prepare() {
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }

            // Doubles the platform minimum. The same size is also the chunk that run() reads per
            // loop. Example: a minimum of 3840 gives a 7680-byte buffer and reads.
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, sampleBits) * 2;
            Logger.debug("CheckMicRecord", "prepare AudioRecord: micSampleRate-" + sampleRate + ", mMicChannel-" + channelConfig + ", mMicSampleBits-" + sampleBits + ", mMinBufferSize-" + minBufferSize);

            record = audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, sampleBits, minBufferSize);
            record.startRecording();
        }

        /**
         * Null or empty counts as silence. A single non-zero byte counts as sound.
         */
        private boolean isSilent(byte[] data) {
            if (data == null || data.length == 0) {
                return true;
            }

            for (int i = 0; i < data.length; i++) {
                if (data[i] != 0) {
                    return false;
                }
            }
            return true;
        }

        private synchronized void release() {
            if (record != null) {
                stopRead();
                record.release();
                if (audioRecord == record) {
                    audioRecord = null;
                }
                record = null;
            }
        }

        /**
         * Stops the recorder, so a read that waits for data returns; does nothing once released.
         */
        synchronized void stopRead() {
            if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
        }

        /**
         * Order: open the recorder, read until recordTime has passed, compute the rate, report,
         * then release. The recorder is still held while the callback runs, and released even if
         * opening it or the callback throws.
         */
        @Override
        public void run() {
            try {
                prepare();

                Logger.info("CheckMicRecord", "mRecordTime: " + recordTime);

                long startMs = System.currentTimeMillis();
                // The loop ends only by time. Elapsed time is measured after each blocking read,
                // so the loop can run past recordTime by up to one read.
                while (elapsedMs < recordTime) {
                    byte[] data = new byte[minBufferSize];
                    int read = record.read(data, 0, data.length);
                    bytesRead = bytesRead + read;
                    // Once sound is found the flag never goes back to false, and later buffers are
                    // not scanned.
                    if (!hasSound && !isSilent(data)) {
                        hasSound = true;
                    }
                    elapsedMs = System.currentTimeMillis() - startMs;
                }
                long timeMs = System.currentTimeMillis() - startMs;
                int bytesPerSample = 1;
                // Only 16-bit PCM counts as two bytes per sample. Every other encoding is treated
                // as one byte.
                if (sampleBits == AudioFormat.ENCODING_PCM_16BIT) {
                    bytesPerSample = 2;
                }

                // Float division, so a zero duration gives Infinity or NaN instead of throwing.
                // Example: 64000 bytes in 2000 ms at 16000 Hz 16-bit is 32000 B/s, a capacity of
                // 1.0.
                float bytesPerSec = (bytesRead / (timeMs * 1.0f / 1000));

                // 实际读取速率超过标称采样速率的 1.5 倍时记录到全局状态
                float capacity = bytesPerSec / sampleRate / bytesPerSample;
                if (capacity > 1.5f) {
                    AppState.getInstance().setGestureOn(true);
                }
            } catch (Exception e) {
                // Any exception, in prepare or the read loop, ends the check. Only an interrupt is
                // logged. The callback below still reports whatever hasSound reached.
                if (e instanceof InterruptedException) {
                    Logger.info("CheckMicRecord", " MIC CHECK Thread InterruptedException !");
                }
            }

            // Runs on the record thread, not the main thread.
            try {
                if (callback != null) {
                    callback.onResult(hasSound);
                }
            } finally {
                release();
            }
        }
    }

    public static MicChecker getInstance() {
        if (instance == null) {
            instance = new MicChecker();
        }
        return instance;
    }

    /**
     * @param ctx          Context
     * @param sampleRate   采样率 (Hz)
     * @param channelConfig 声道配置
     * @param sampleBits   采样格式
     * @param recordTime   录音时长 (ms)
     * @param callback     结果回调
     */
    public void start(Context ctx, int sampleRate, int channelConfig, int sampleBits, long recordTime, Callback callback) {
        // These fields are read by the record thread, so each call overwrites the values a thread
        // that is still running will use.
        this.callback = callback;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.sampleBits = sampleBits;
        this.recordTime = recordTime;

        // The timeout check runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        this.recordThread = new RecordThread();
        this.recordThread.start();
        final RecordThread thread = this.recordThread;
        // 超时后仍未读到任何数据则中断检测线程
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires recordTime + 1000 ms after start: a 3000 ms check is examined at 4000 ms.
                // Only if that check counted no bytes at all, it interrupts it and stops its
                // recorder, since a read waiting for data ends only when the recorder stops.
                if (thread.bytesRead == 0) {
                    thread.interrupt();
                    thread.stopRead();
                }
            }
        }, recordTime + 1000);
    }
}
