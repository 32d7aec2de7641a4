package video.h264.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.audio.VideoDecoder;
import app.box.core.audio.AudioSink;
import app.listener.DeviceListener;
import app.navi.ui.AppState;
import app.protocol.MessageParser;
import com.cyvivik.jni.Zaec;
import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Soft-decode path: on the GL thread, pulls H264 frames from the source, decodes them to YUV420P
 * with the native Zaec decoder and draws them with a YUV to RGB shader. Every draw requests the
 * next one until the decoder fails.
 */
public class H264Renderer implements GLSurfaceView.Renderer {
    private static final String TAG = "H264Renderer";
    private static final String VERTEX_SHADER = "attribute vec4 aPos;attribute vec2 aTex;varying vec2 vTex;"
            + "void main(){gl_Position=aPos;vTex=aTex;}";
    private static final String FRAGMENT_SHADER = "precision mediump float;varying vec2 vTex;"
            + "uniform sampler2D sY;uniform sampler2D sU;uniform sampler2D sV;"
            + "void main(){float y=texture2D(sY,vTex).r;float u=texture2D(sU,vTex).r-0.5;float v=texture2D(sV,vTex).r-0.5;"
            + "gl_FragColor=vec4(y+1.402*v,y-0.344*u-0.714*v,y+1.772*u,1.0);}";
    /** x, y, s, t of a full-screen strip; t is flipped because row 0 of the picture is the top. */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private final GLSurfaceView glSurfaceView;
    private final FloatBuffer quad;
    private final int[] textures = new int[3];
    private final int[] yuvW = new int[1];
    private final int[] yuvH = new int[1];
    private VideoDecoder.DecodeListener listener;
    private volatile AudioSink source;
    private volatile boolean decoderReady;
    private volatile boolean failed;
    private byte[] yuv;
    private int frameW;
    private int frameH;
    private int drawnFrames;

    public H264Renderer(Context context, GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
    }

    /**
     * The native decoder lives in the same library as the AEC, so its load result is reused here.
     */
    public static boolean isNativeLibAvailable() {
        return AudioTaskDealer.aecEnabled;
    }

    public void setListener(VideoDecoder.DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * A new source starts a new stream: the decoder is initialised again on its first frame.
     */
    public void setSource(AudioSink source) {
        this.source = source;
        decoderReady = false;
        failed = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glGenTextures(3, textures, 0);
        String[] samplers = {"sY", "sU", "sV"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        frameW = 0;
        frameH = 0;
        drawnFrames = 0;
        Logger.info(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Waits up to 5 ms for a frame; without a new picture the last one is drawn again.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        AudioSink sink = source;
        DeviceListener controller = sink == null ? null : sink.getController();
        MessageParser.VideoDataMsg msg = (controller == null || failed) ? null : controller.pollVideoData(5);
        if (msg != null && decode(msg, controller) && drawnFrames++ == 0) {
            Logger.info("dbg", "<--- FF ");
            if (listener != null) listener.onStart();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (frameW > 0) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        if (!failed) {
            glSurfaceView.requestRender();
        }
    }

    /**
     * Returns true when a picture was decoded and uploaded. A failure stops the stream as
     * VideoDecoder does, reported as a decode error before five drawn frames.
     */
    private boolean decode(MessageParser.VideoDataMsg msg, DeviceListener controller) {
        try {
            if (!decoderReady) {
                int w = msg.width != 0 ? msg.width : 800;
                int h = msg.height != 0 ? msg.height : 480;
                Logger.info(TAG, "h264Init, w:" + w + ", h:" + h);
                Zaec.getInstance().h264Init(w, h);
                yuv = new byte[w * h * 3 / 2];
                decoderReady = true;
            }
            yuvW[0] = 0;
            yuvH[0] = 0;
            int ret = Zaec.getInstance().h264DecodeYuv(msg.data, msg.data.length, yuv, yuvW, yuvH);
            if (ret < 0) {
                throw new IllegalStateException("h264DecodeYuv ret:" + ret);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.exception(TAG, e);
            failed = true;
            if (drawnFrames < 5 && listener != null) listener.onDecodeError();
            if (listener != null) listener.onStop();
            controller.close();
            return false;
        }
        int w = yuvW[0];
        int h = yuvH[0];
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (w != frameW || h != frameH) {
            frameW = w;
            frameH = h;
            if (listener != null) listener.onResolutionReady(w, h);
            AppState.getInstance().setVideoWidth(w);
            AppState.getInstance().setVideoHeight(h);
            AppState.stats.decodedHeight = h;
            AppState.stats.decodedWidth = w;
        }
        upload(0, w, h, 0);
        upload(1, w / 2, h / 2, w * h);
        upload(2, w / 2, h / 2, w * h * 5 / 4);
        return true;
    }

    private void upload(int plane, int w, int h, int offset) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(yuv, offset, w * h));
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
