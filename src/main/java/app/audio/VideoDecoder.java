/*
 * Decodes H.264 frames pulled from the controller of an AudioSink and renders them onto a
 * SurfaceHolder's surface using a MediaCodec on a background DecodeThread. setSurfaceHolder and
 * setFrameSource must be called before startDecode, because the thread reads the frame source and
 * createCodec uses the surface. startDecode starts a thread only when none is recorded, and
 * stopDecode asks the current one to stop and forgets it at once. The thread reports start, stop,
 * decode errors, slow first output and resolution through DecodeListener, and publishes the video
 * size into AppState and its stats.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceHolder;

import app.box.core.audio.AudioSink;
import app.listener.DeviceListener;
import app.navi.ui.AppState;
import app.protocol.MessageParser;
import app.util.SystemUtils;

import com.zjintelligent.commonlib.utils.log.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

//根据下发的H264数据，解码并显示在视频控件
public class VideoDecoder {

    /**
     * Cleared both by stopDecode and by the thread itself; threads only clear it while it still
     * points to them, so an old thread winding down cannot drop a newer one.
     */
    volatile DecodeThread decodeThread;
    private SurfaceHolder surfaceHolder;
    private SystemUtils.Tag tag = new SystemUtils.Tag("vDecodec:");
    AudioSink frameSource;

    /**
     * Listener is told first, then AppState and its stats get the new size, so listeners see the
     * old values in AppState.
     */
    private void onSizeChanged(int width, int height) {
        if (listener != null) listener.onResolutionReady(width, height);
        AppState.getInstance().setVideoWidth(width);
        AppState.getInstance().setVideoHeight(height);
        AppState.stats.decodedHeight = height;
        AppState.stats.decodedWidth = width;
    }

    class DecodeThread extends Thread {
        private volatile boolean stop;

        public void requestStop() {
            this.stop = true;
        }

        /**
         * From Lollipop on the codec hands out one input buffer per index; earlier versions only
         * offer the whole array.
         */
        private ByteBuffer getInputBuffer(MediaCodec mediaCodec, int bufferId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return mediaCodec.getInputBuffer(bufferId);
            } else {
                return mediaCodec.getInputBuffers()[bufferId];
            }
        }

        @Override
        public void run() {
            MediaCodec mediaCodec = null;
            boolean raisePassiveStop = true;
            DeviceListener source = frameSource.getController();
            // Without an initial frame no codec is created; the thread clears itself and reports
            // onStop so the caller can retry.
            MessageParser.VideoDataMsg firstFrame = source.pollVideoData(5);
            if (firstFrame == null) {
                Logger.error("VideoDecoder", "firstFrame is null");
                if (decodeThread == this) decodeThread = null;
                if (listener != null) listener.onStop();
                return;
            }
            Logger.info("VideoDecoder", "FF:" + firstFrame);
            // Used only when the first frame carries no size; the codec later reports the real
            // size through a format change.
            int videoWidth = 800, videoHeight = 480;
            if (firstFrame.width != 0 && firstFrame.height != 0) {
                AppState.getInstance().setVideoWidth(firstFrame.width);
                AppState.getInstance().setVideoHeight(firstFrame.height);
                AppState.stats.decodedHeight = firstFrame.height;
                AppState.stats.decodedWidth = firstFrame.width;
                videoWidth = firstFrame.width;
                videoHeight = firstFrame.height;
                if (listener != null) listener.onResolutionReady(firstFrame.width, firstFrame.height);
            }
            try {
                mediaCodec = createCodec(videoWidth, videoHeight);
            } catch (Exception ex) {
                Logger.exception("VideoDecoder", ex);
                if (decodeThread == this) decodeThread = null;
                if (listener != null) listener.onStop();
                return;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer byteBuffer;
            long firstFrameTime = 0;
            boolean keepDecoding = true;
            int hardDecodeCnt = 0; //连续获取解码的正常帧数量
            // frameCntF starts at -1 and goes 0, 1, 2, 3 as the first frame is queued, so that
            // frame is fed four times before being dropped. prepareInputId keeps its last value
            // between iterations.
            int frameCntF = -1, prepareInputId = 0;
            boolean firstFrameProcessed = false;
            boolean slowWarned = false;
            while (true) {
                try {
                    if (stop) {
                        AppState.getInstance().setVideoHeight(0);
                        AppState.getInstance().setVideoWidth(0);
                        raisePassiveStop = false;
                        break;
                    }

                    // While keepDecoding is false no new input buffer is taken, so the index
                    // dequeued earlier is reused once frames arrive again instead of being lost.
                    // Timeout is in microseconds.
                    if (keepDecoding) {
                        prepareInputId = mediaCodec.dequeueInputBuffer(100);
                    }

                    if (prepareInputId >= 0) {
                        // An empty frame queue after the first frame is done pauses input without
                        // queuing an empty buffer.
                        if (source.getVideoQueueSize() <= 0 && firstFrame == null) {
                            keepDecoding = false;
                        } else {
                            byteBuffer = getInputBuffer(mediaCodec, prepareInputId);
                            ((Buffer) byteBuffer).clear();
                            if (firstFrame != null) {
                                byteBuffer.put(firstFrame.data);
                                firstFrameTime = System.currentTimeMillis();
                                Logger.info("dbg", "---> FF i:" + frameCntF);
                                Logger.info("dbg", "" + firstFrame.data.length + ":"
                                        + SystemUtils.bytesToHexRange(firstFrame.data, firstFrame.data.length, 60));
                                frameCntF++;
                                if (frameCntF >= 3) {
                                    firstFrame = null; //每次重连只发三帧
                                }
                            } else {
                                MessageParser.VideoDataMsg msg = source.pollVideoData(5);
                                if (msg != null) {
                                    byteBuffer.put(msg.data);
                                    if (!firstFrameProcessed) {
                                        Logger.info("dbg", "---> F " + (System.currentTimeMillis() - firstFrameTime));
                                    }
                                }
                            }
                            ((Buffer) byteBuffer).flip();
                            // If the poll returned nothing the buffer stays empty, so nothing is
                            // queued and the same index is kept for the next try.
                            if (byteBuffer.limit() > 0) {
                                // Every input, whatever its content, is flagged as a key frame and
                                // given presentation time 0.
                                mediaCodec.queueInputBuffer(prepareInputId, 0, byteBuffer.limit(), 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                keepDecoding = true;
                            } else {
                                keepDecoding = false;
                            }
                        }
                    }
                    // a stop request is handled by the check at the top of the loop
                    if (stop) continue;
                    // Waits up to 3000 microseconds for decoded output; rendering happens in
                    // releaseOutputBuffer with render set to true.
                    int mediaCodecOutId = mediaCodec.dequeueOutputBuffer(bufferInfo, 3000);
                    if (mediaCodecOutId >= 0) {
                        if (!firstFrameProcessed) {
                            if (listener != null) listener.onStart();
                            Logger.info("dbg", "<--- FF ");
                            firstFrameProcessed = true;
                        }
                        mediaCodec.releaseOutputBuffer(mediaCodecOutId, true);
                        // Counts rendered frames, capped at 100; it only matters for the under-5
                        // check when the codec throws.
                        if (hardDecodeCnt < 100) {
                            hardDecodeCnt += 1;
                        }
                    } else if (mediaCodecOutId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = mediaCodec.getOutputFormat();
                        int width = format.getInteger("width");
                        int height = format.getInteger("height");
                        //for debug
                        Logger.info("dbg", " codec FORMAT_C, w:" + width + ", h" + height);
                        // onSizeChanged runs only when the codec's size differs from what AppState
                        // already holds, so repeated format changes with the same size stay
                        // silent.
                        if (AppState.getInstance().getVideoWidth() != width || AppState.getInstance().getVideoHeight() != height) {
                            onSizeChanged(width, height);
                        }
                    } else if (mediaCodecOutId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.info("dbg", " INFO_CHANGED");
                    }

                    // Warns once if no frame has been rendered 200 ms after the latest first-frame
                    // input; since that time is renewed on each of its four feeds, the delay
                    // counts from the last one.
                    if (!stop && !firstFrameProcessed && !slowWarned && firstFrameTime > 0 && (System.currentTimeMillis() - firstFrameTime > 200L)) {
                        if (listener != null) listener.onSlowDecode();
                        slowWarned = true;
                    }

                } catch (IllegalStateException ex2) {
                    Logger.error("dbg", " run, IllegalStateException.. hardDecodeCnt:" + hardDecodeCnt);
                    // A codec failure while no stop was requested counts as a passive stop;
                    // failing before 5 frames were rendered is also reported as a decode error.
                    raisePassiveStop = !stop;
                    if (hardDecodeCnt < 5 && listener != null) {
                        listener.onDecodeError();
                    }
                    Logger.error("dbg", "IllegalStateException " + (ex2.getMessage() == null ? "un-known-err" : ex2.getMessage()));
                    break;
                } catch (Exception ex3) {
                    if (!stop) {
                        raisePassiveStop = true;
                    } else {
                        raisePassiveStop = false;
                    }
                    Logger.exception("VideoDecoder", ex3);
                    break;
                } catch (Throwable th) {
                    // For errors beyond Exception the codec is still released, but the throwable
                    // is rethrown and no onStop is sent.
                    if (decodeThread == this) decodeThread = null;
                    try {
                        mediaCodec.release();
                        Logger.info("dbg", "decode release");
                    } catch (Exception ex) {
                        Logger.error("dbg", "release " + (ex.getMessage() == null ? "un-known-err" : ex.getMessage()));
                    }
                    throw th;
                }
            }
            if (decodeThread == this) decodeThread = null;
            try {
                mediaCodec.release();
                Logger.info("dbg", "decode release");
            } catch (Exception ex) {
                Logger.error("dbg", "release " + (ex.getMessage() == null ? "un-known-err" : ex.getMessage()));
            }

            Logger.info("dbg", "DecodeThread stop1");
            // Only an end not asked for through requestStop notifies onStop and closes the source;
            // a requested stop does neither.
            if (raisePassiveStop) {
                if (listener != null) listener.onStop();
                source.close();
            }
            Logger.info("dbg", "DecodeThread stop2");
        }
    }

    private MediaCodec createCodec(int width, int height) throws IOException {
        Logger.info(VideoDecoder.class.getSimpleName(), "initMediaCodec...vw:" + width + ",vh:" + height);
        // Creates an AVC decoder bound to the holder's surface, with no crypto and flags 0 since
        // it decodes rather than encodes.
        MediaCodec mediaCodec = MediaCodec.createDecoderByType("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        mediaCodec.configure(format, surfaceHolder.getSurface(), null, 0);
        mediaCodec.start();
        return mediaCodec;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        // Rejects null at once rather than failing later inside createCodec on the decode thread.
        if (holder == null) throw new RuntimeException("surfaceHolder is null...");
        this.surfaceHolder = holder;
    }

    public void setFrameSource(AudioSink audioSink) {
        this.frameSource = audioSink;
    }

    /**
     * A second call while a thread is recorded does nothing; after stopDecode a new thread can
     * start while the old one is still releasing its codec.
     */
    public void startDecode() {
        Logger.info("VideoDecoder", "startDecode....mDecodeThread null" + (decodeThread == null));
        if (decodeThread == null) {
            decodeThread = new DecodeThread();
            decodeThread.start();
        }
    }

    DecodeListener listener;

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * The thread stops at its next loop check rather than at once, and then zeroes the size in
     * AppState.
     */
    public void stopDecode() {
        Logger.info(VideoDecoder.class.getSimpleName(), "stop....");
        if (decodeThread != null) {
            decodeThread.requestStop();
            decodeThread = null;
        }
    }

    public interface DecodeListener {
        void onStart();

        void onStop();

        void onDecodeError();

        void onSlowDecode();

        void onResolutionReady(int w, int h);
    }
}
