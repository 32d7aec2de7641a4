/*
 * Plays PCM packets pulled from a CommandSink on a background thread, taking either the main or
 * the alternate stream as chosen at construction. Each packet's samples are volume-scaled in
 * place. The packet then goes to an AudioTrack that matches its sample rate, channel config and
 * bit depth, with tracks cached per format, and is written there. While a mic queue is attached,
 * 16 kHz packets are also offered to that queue, so the recorder can use the played audio as echo
 * reference. start() reads the navigation boost flag and launches the thread; stop() only raises a
 * flag that the loop checks after each poll.
 */
package app.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

import app.listener.CommandSink;
import app.navi.ui.ConfigManager;
import app.protocol.MessageParser;
import app.util.SystemUtils;

import com.cyvivik.jni.Zaec;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioDecoder {

    public interface DecodeCallback {
        void onDecodeStart();
        void onDecodeEnd();
        void onSilenceDetected(boolean silent);
    }

    CommandSink source;
    AudioTrack track;
    DecodeCallback listener;
    private DecodeThread decodeThread;
    private String logTag = "AudioDecoder";
    /**
     * These hold the format of the track in use. All three are zeroed when a run ends or track
     * creation fails, so the next packet with data counts as a format change.
     */
    private int lastBits;
    private int lastChannel;
    private int lastSampleRate;
    private boolean isAlt = false;
    /**
     * Set by setMicQueue and cleared by stopMic; while it is non-null, each 16 kHz packet is
     * offered to it.
     */
    private ArrayBlockingQueue<byte[]> micQueue;
    Zaec aec;

    private boolean enableAdjustment = true;
    /**
     * Level on a 0 to 15 scale that is multiplied by 0.2, so the default 5 gives unity gain and 15
     * gives a factor of 3.
     */
    private float volumeLevel = 5.0f;
    /**
     * Alternate-stream gain multiplier, set by start() to 2 when the navigation boost flag is on
     * and to 1 otherwise.
     */
    private int scale = 1;
    /**
     * Tracks keyed by buildKey. A track is created once per format and kept for reuse; nothing
     * here removes one.
     */
    private HashMap<String, AudioTrack> trackCache = new HashMap<String, AudioTrack>();

    public AudioDecoder(CommandSink source, boolean isAlt, DecodeCallback listener) {
        if (isAlt) {
            this.logTag = "alt" + this.logTag;
        }
        this.source = source;
        this.isAlt = isAlt;
        this.listener = listener;

        // aec is an instance field and is always null at this point, so every decoder calls
        // Zaec.createInstance().
        if (aec == null) {
            Logger.info(logTag, " AudioDecoder, init decoderInstance.");
            aec = Zaec.createInstance();
        }
    }

    /**
     * Per-run counters reset when the decode thread starts: bytesWritten sums the bytes offered to
     * the mic queue, and startTime marks the first such packet.
     */
    int bytesWritten = 0;
    long startTime = 0;

    /**
     * The buffer is four times the platform minimum for the format. A track that initializes
     * starts playing before it is returned; any other track yields null, which callers treat as a
     * creation failure.
     */
    private AudioTrack createTrack(int sampleRate, int channel, int bits) {
        int bufSize = AudioTrack.getMinBufferSize(sampleRate, channel, bits) * 4;
        Logger.info(logTag, " genAudioTrack, mFrequency:" + sampleRate + ",mChannel:" + channel
                + ",mSampleBit:" + bits + ",minBufSize:"
                + bufSize);
        AudioTrack mAudioTrack =  new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, bits, bufSize, AudioTrack.MODE_STREAM);// 设置音频数据块是静态的还是流的
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.play();
        } else {
            mAudioTrack = null;
        }

        return mAudioTrack;
    }

    /**
     * Only 16000 Hz packets are passed on, already volume-scaled. offer drops the packet without
     * blocking when the queue is full.
     */
    private void copyToRecord(MessageParser.AudioDataMsg audioDataMsg) {
        if (audioDataMsg.sampleRate == 16000) {
            try {
                if (startTime == 0){
                    startTime = System.currentTimeMillis();
                    Logger.info("zj", " AUDIO BEGIN");
                }
                bytesWritten += audioDataMsg.data.length;
                micQueue.offer(audioDataMsg.data);
            } catch (Exception e){
                Logger.error("zj", "audioDecoder cpDataToRecord Err!",e);
            }
        }
    }


    /**
     * Null, empty, or data where every byte is 0, 1 or -1 counts as silent; e.g. {0, -1, 1, 0} is
     * silent, while a single byte of 2 makes it not.
     */
    private boolean isSilent(byte[] audioData){
        if (audioData == null || audioData.length == 0) return true;
        for (int i = 0; i < audioData.length; i++){
            if (audioData[i] != 0 && audioData[i] != -1 && audioData[i] != 1) return false;
        }
        return true;
    }

    /**
     * E.g. 16000, 4 and 2 give "16000-4-2".
     */
    private String buildKey(int sampleRate, int channel, int bits) {
        return sampleRate + "-" + channel + "-" + bits;
    }

    /**
     * Affects only the current track; cached tracks of other formats keep their own volume.
     */
    private void setVolume(float value) {
        Logger.info(logTag, "setVolume...v:"+value);
        if(track != null) {
            track.setStereoVolume(value, value);
        }
    }

    /**
     * Has a side effect: when the format differs, the packet's format is stored as the last one. A
     * null packet returns false.
     */
    private boolean formatChanged(MessageParser.AudioDataMsg audioDataMsg) {
        if ((audioDataMsg != null) && ((audioDataMsg.sampleRate != this.lastSampleRate) || (audioDataMsg.channelConfig != this.lastChannel) || (audioDataMsg.bitDepth != this.lastBits))) {
            this.lastChannel = audioDataMsg.channelConfig;
            this.lastBits = audioDataMsg.bitDepth;
            this.lastSampleRate = audioDataMsg.sampleRate;
            return true;
        }
        return false;
    }

    /**
     * On a cache miss a track is created, and it is cached only when creation succeeded, so a
     * failed format is tried again on the next call.
     */
    private AudioTrack getOrCreateTrack(int sampleRate, int channel, int bits) {
        String audioTrackKey = buildKey(sampleRate, channel, bits);
        AudioTrack audioTrack = trackCache.get(audioTrackKey);
        if (audioTrack == null) {
            audioTrack = createTrack(sampleRate, channel, bits);
            if (audioTrack != null) {
                trackCache.put(audioTrackKey, audioTrack);
            }
        }
        Logger.info(logTag, " getSpecAudioTrack, audioTrackKey is " + audioTrackKey + ",audioTrack is_null?" + (audioTrack == null));
        return audioTrack;
    }

    class DecodeThread extends Thread {
        private volatile boolean stopRequested = false;

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            Logger.info(logTag, "AudioDecodeThread run...");
            if(listener != null) {
                listener.onDecodeStart();
            }
            bytesWritten = 0;
            startTime    = 0;

            // Read once per run, so a change to this setting takes effect on the next start().
            boolean pcExpand = ConfigManager.isPcExpand();

            while (!stopRequested) {

                MessageParser.AudioDataMsg audioDataMsg;
                if (isAlt) {
                    audioDataMsg = source.pollAltAudioData();
                } else {
                    audioDataMsg = source.pollAudioData();
                }

                // A packet that arrives after stop was requested is discarded and, like a null
                // packet, ends the loop.
                if (!stopRequested && audioDataMsg != null) {
                    if (isAlt && listener != null) {
                        boolean isSilent = isSilent(audioDataMsg.data);
                        listener.onSilenceDetected(isSilent);
                    }
                    // 渐升被压低的音量
                    if (enableAdjustment) {
                        raiseDuckedVolume();
                    }

                    // 调节音量 比例因子：1.0 不变音量，<1.0 渐小，>1.0 渐大，0:静音
                    if (isAlt) {
                        // 子路调音
                        if (Math.abs(volumeLevel * 0.2f * scale - 1.0f) > 0.01f) {
                            int bytesPerSample = MessageParser.AudioCodec.bytesPerSample(audioDataMsg.bitDepth);
                            // Skipped when the level is within 0.01 of unity; e.g. level 10 with
                            // scale 2 gives 10 * 0.2 * 2 = 4.0, and level 5 with scale 2 gives 2.0.
                            float audioLevel = volumeLevel * 0.2f  * scale;
                            SystemUtils.scaleSamples(audioDataMsg.data, audioLevel, bytesPerSample * 8);
                        }
                    } else {
                        // 主路调音(*0.2)
                        float audioLevel = volumeLevel * 0.2f;
                        // Start-flagged packets on the main stream get 2.5 times the gain when PC
                        // expand is on; e.g. level 5 gives 1.0 * 2.5 = 2.5.
                        if (pcExpand && audioDataMsg.isStart()){
                            audioLevel *= 2.5f;
                        }
                        // Within 0.01 of unity the samples are left untouched, so the default
                        // level 5 without the boost skips scaling.
                        if (Math.abs(audioLevel - 1.0f) > 0.01f) {
                            int bytesPerSample = MessageParser.AudioCodec.bytesPerSample(audioDataMsg.bitDepth);
                            SystemUtils.scaleSamples(audioDataMsg.data, audioLevel, bytesPerSample * 8);
                        }
                    }

                    // Called only for packets with data, because it also records the new format as
                    // the last one; it is true on the first such packet of a run and on any rate,
                    // channel or bit change.
                    boolean needChange = audioDataMsg.data != null && audioDataMsg.data.length > 0
                            && formatChanged(audioDataMsg);

                    if (needChange) {
                        // The track for the new format replaces the current one; the previous
                        // track stays in the cache and keeps playing.
                        track = getOrCreateTrack(lastSampleRate, lastChannel, lastBits);
                        if (track == null) {
                            Logger.info(logTag, " audioCodec, init AudioTrack faild! continue");
                            // Zeroing the stored format makes the next packet try creation again;
                            // continue skips the mic copy and the write for this packet.
                            lastChannel = 0;
                            lastBits = 0;
                            lastSampleRate = 0;
                            continue;
                        }
                    }

                    // The mic copy comes before the write and receives the already scaled samples.
                    if (micQueue != null) {
                        copyToRecord(audioDataMsg);
                    }

                    if (audioDataMsg.data != null && audioDataMsg.data.length > 0) {
                        // In stream mode this write blocks until the data is queued, which paces
                        // the loop to playback speed.
                        track.write(audioDataMsg.data, 0, audioDataMsg.data.length);
                    }

                } else {
                    stopRequested = true;
                    Logger.info(logTag, "audio data null , exit!");
                }
            }

            // Clearing the format makes the first packet of the next run fetch or create a track
            // again.
            lastChannel = 0;
            lastBits = 0;
            lastSampleRate = 0;
            if(listener != null) {
                listener.onDecodeEnd();
            }
            Logger.info(logTag, "AudioDecodeThread....exit.");
        }
    }

    // ///////////////////////////////////// 音效调整
    private float currentVolume = AudioTrack.getMaxVolume();
    /**
     * While true, each decoded packet raises currentVolume by volumeStep; raiseDuckedVolume clears
     * it once the maximum is passed.
     */
    private boolean restoring = false;
    private float volumeStep = 0.02f;

    // ///////////////////////////////////// 音量调整
    public void setVolumeLevel(float toValue) {
        // Values outside 0 to 15 are logged and ignored, which keeps the 0.2 gain factor between 0
        // and 3.
        if (toValue < 0 || toValue > 15){
            Logger.info(logTag," setVToChange, value Err. toValue:" + toValue);
            return;
        }
        this.volumeLevel = toValue;
    }

    // 降低音量至0.4
    public void duckVolume(){
        // Applies 0.4 at once to the current track only; currentVolume is left unchanged.
        this.setVolume(0.4f);
    }

    public void restoreVolume() {
        this.setVolume(AudioTrack.getMaxVolume());
    }

    /**
     * 渐升恢复音量
     */
    public void raiseDuckedVolume() {
        // Does nothing unless restoring is set. Otherwise each call adds 0.02. Once the value
        // exceeds the maximum it is clamped there and restoring ends.
        if (!this.restoring){
            return;
        }
        if (currentVolume < AudioTrack.getMaxVolume()) {
            currentVolume += volumeStep;
        }

        if (currentVolume > AudioTrack.getMaxVolume()) {
            currentVolume = AudioTrack.getMaxVolume();
            this.restoring = false;
            Logger.info(logTag, "backUp+++++++++++++++++++++++++++");
        }
        if (this.track != null) {
            Logger.info(logTag, " upperDuckVolume, to upper volume.");
            this.track.setStereoVolume(currentVolume, currentVolume);
        }
    }


    ///////////////////////////////////// 音频录制
    public void setMicQueue(ArrayBlockingQueue<byte[]> micQueue) {
        Logger.info(logTag,"setMicToRecordStart....");
        this.micQueue = micQueue;
    }

    public void start() {
        scale = ConfigManager.isNavigationSoundUp() ? 2 : 1;

        Logger.info(logTag,  "start...");
        // Each call starts a new thread and replaces the reference to any earlier one, so stop()
        // reaches only the latest thread.
        decodeThread = new DecodeThread();
        decodeThread.start();
    }

    public void stop() {
        Logger.info(logTag,  "stop...");
        if(decodeThread != null) {
            // Only raises the flag; the thread exits after its current poll returns, and this call
            // does not wait for it.
            decodeThread.requestStop();
        }
    }

    public void stopMic() {
        Logger.info(logTag,  "stopMic....");
        // From the next packet on, copyToRecord is no longer called.
        micQueue = null;
    }
}
