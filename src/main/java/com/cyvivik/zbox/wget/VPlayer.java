/*
 * A FrameLayout that plays an H.264 stream from AudioSink, either on a plain SurfaceView through
 * VideoDecoder or on a GLSurfaceView through H264Renderer. It sends touches back to AudioSink as
 * coordinates scaled to the stream size. setCallbacks has to come before setGlMode and before the
 * surface exists, because the surface and touch callbacks use inputSender. setGlMode then picks
 * the surface and attaches those callbacks. play starts the chosen path, pause stops it, and
 * surfaceDestroyed stops both the decoder and AudioSink. The decoder and the renderer share
 * playerCallback, whose onResolutionReady resizes the surface to the stream's aspect ratio and
 * places a fill area with a connection icon in the space left over.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.notice.ContextUtils;
import app.box.core.audio.AudioSink;
import app.audio.VideoDecoder;
import video.h264.render.H264Renderer;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox2.R;

public class VPlayer extends FrameLayout implements PlayerOverlay {
    /**
     * Drawing path used when glMode is true; it takes frames from inputSender after play calls
     * setSource.
     */
    H264Renderer renderer;

    private RelativeLayout.LayoutParams knobParams;
    private FrameLayout.LayoutParams phoneCallParams;

    /**
     * Drawing path used when glMode is false; it decodes onto the SurfaceView's holder.
     */
    VideoDecoder mediaPlayer;

    OnReadyListener readyListener;
    AudioSink inputSender;
    SurfaceView surfaceView;
    GLSurfaceView glSurfaceView;
    /**
     * Whichever surface setGlMode chose; it is null until then, and onResolutionReady posts its
     * layout work through it.
     */
    SurfaceView activeSurface;
    PhoneCallView phoneCallView;
    KnobPhoneCallView knobPhoneCallView;

    View rootView;
    View fillArea;
    /**
     * After initViews, outWidth and outHeight hold the icon_phone_call drawable's size, which
     * onWindowFocusChanged uses to keep phoneCallView's aspect ratio.
     */
    BitmapFactory.Options decodeOptions;

    Handler handler;
    /**
     * Set and cleared by the surface callbacks; play reads it to decide whether decoding can start
     * now.
     */
    boolean surfaceReady = false;
    /**
     * Makes play add the blank overlay at most once for this view.
     */
    boolean fillViewAdded = false;
    boolean glMode = false;

    /**
     * Every constructor runs initViews, so the decoder and renderer exist for any way the view is
     * built.
     */
    public VPlayer(Context context) {
        super(context);
        initViews();
    }

    public VPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The knob is square, with sides 30% of the shorter screen side. For example, on a 1280x720
     * landscape screen the right margin is 25, the top margin 21 and the side 216.
     */
    public void layoutKnob() {
        knobParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        knobParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        int wsp = getContext().getResources().getDisplayMetrics().widthPixels;
        int hsp = getContext().getResources().getDisplayMetrics().heightPixels;

        if(wsp > hsp){
            knobParams.rightMargin = (int)(wsp * 0.02f);
            knobParams.topMargin = (int)(hsp * 0.03f);
        }else{
            knobParams.rightMargin = (int)(wsp * 0.03f);
            knobParams.topMargin = (int)(hsp * 0.02f);
        }
        knobParams.width = knobParams.height = wsp > hsp ? (int)(hsp * 0.3f) : (int)(wsp * 0.3f);
        knobPhoneCallView.setLayoutParams(knobParams);
    }

    /**
     * Maps a point in the view to stream coordinates, using getVideoWidth for x and getVideoHeight
     * for y. Returns (0,0) while getVideoHeight is 0. Example: x=640 on a 1280-wide view with
     * getVideoWidth 800 gives 400.
     */
    private int[] toVideoCoords(int x, int y, View view) {
        if(AppState.getInstance().getVideoHeight() == 0){
            return new int[] {0, 0};
        }else{
            int[] vCoord = new int[]{0, 0};
            vCoord[0] = (int) (x * 1.0f/ view.getWidth() * AppState.getInstance().getVideoWidth());
            vCoord[1] = (int) (y * 1.0f/ view.getHeight() * AppState.getInstance().getVideoHeight());

            return vCoord;
        }
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            Logger.log("zj", "surfaceCreated....");
            // In GL mode the GLSurfaceView drives its own drawing, so the holder is given to the
            // decoder only on the plain-surface path.
            if (!glMode) {
                mediaPlayer.setSurfaceHolder(surfaceHolder);
            }
            onSurfaceReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.log("zj", "surfaceChanged....");

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.log("zj", "surfaceDestroyed....");
            onSurfaceDestroyed();
        }
    };

    /**
     * Builds the decoder and the GL renderer and wires both to playerCallback, so either path
     * reports into the same callbacks.
     */
    private void initViews() {
        decodeOptions = new BitmapFactory.Options();
        // Used only so that decodeOptions receives the drawable's width and height; the decoded
        // bitmap is not kept.
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_phone_call, decodeOptions);

        rootView = View.inflate(getContext(), R.layout.view_sv, this);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.sv_show);
        glSurfaceView = (GLSurfaceView) rootView.findViewById(R.id.gl_sv);
        View blackCoverView = rootView.findViewById(R.id.v_black_cover);

        phoneCallView = (PhoneCallView) rootView.findViewById(R.id.iv_phone_call);
        knobPhoneCallView = (KnobPhoneCallView) rootView.findViewById(R.id.iv_phone_knob);
        fillArea = findViewById(R.id.fl_video_fill_area);
        mediaPlayer = new VideoDecoder();
        mediaPlayer.setListener(playerCallback);

        renderer = new H264Renderer(getContext(), glSurfaceView);
        // GLSurfaceView requires the client version to be set before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(renderer);
        // In this mode the GL view redraws only when requestRender is called, not continuously.
        glSurfaceView.setRenderMode(glSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.setListener(playerCallback);

        findViewById(R.id.tv_info).setVisibility(INVISIBLE);
    }

    /**
     * Reads inputSender, so setCallbacks must have run before the surface is created.
     */
    private void onSurfaceReady() {
        AppState.getInstance().setWiredFlag(true);

        surfaceReady = true;
        boolean inTransferStage = !inputSender.isStopped();
        AppState.getInstance().setTransferring(inTransferStage);
    }

    /**
     * Runs in both modes: decoding stops before the wired flag is cleared and AudioSink is
     * stopped.
     */
    private void onSurfaceDestroyed() {

        surfaceReady = false;

        mediaPlayer.stopDecode();

        AppState.getInstance().setWiredFlag(false);

        inputSender.stop();
    }

    public void setCallbacks(AudioSink inputSender, Handler handler, OnReadyListener readyListener) {
        this.inputSender = inputSender;
        this.handler = handler;
        this.readyListener = readyListener;
    }

    /**
     * Each call adds surfaceCallback and the touch listener to the chosen surface; earlier
     * registrations on the other surface stay in place.
     */
    public void setGlMode(boolean enableGLMode) {
        this.glMode = enableGLMode;
        if (glMode) {
            glSurfaceView.setVisibility(VISIBLE);
            surfaceView.setVisibility(GONE);
            activeSurface = glSurfaceView;
        } else {
            glSurfaceView.setVisibility(GONE);
            surfaceView.setVisibility(VISIBLE);
            activeSurface = surfaceView;

        }
        activeSurface.getHolder().addCallback(surfaceCallback);
        activeSurface.setOnTouchListener(touchListener);
    }

    /**
     * Touches are passed through unconsumed while getVideoWidth is 0. Codes sent are 1 on down, 0
     * on up, and on move 1 if AppState isEnabled, otherwise 2. Down and move return true so the
     * rest of the gesture keeps arriving.
     */
    View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(AppState.getInstance().getVideoWidth() == 0){
                Logger.log("zj", " THROW TOUCH! ");
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    int vx = 0, vy = 0;
                    int[] vCoord = toVideoCoords((int) event.getX(), (int) event.getY(), v);
                    vx = vCoord[0];
                    vy = vCoord[1];

                    inputSender.sendTouch(1, vx, vy);
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    int vx = 0, vy = 0;
                    int[] vCoord = toVideoCoords((int) event.getX(), (int) event.getY(), v);
                    vx = vCoord[0];
                    vy = vCoord[1];

                    if(AppState.getInstance().isEnabled()){
                        inputSender.sendTouch(1, vx, vy);
                    }else{
                        inputSender.sendTouch(2, vx, vy);
                    }
                    return true;
                }

                // ACTION_UP sends its code and then reaches the final return false; ACTION_CANCEL
                // and other actions send nothing.
                case MotionEvent.ACTION_UP:{
                    int vx = 0, vy = 0;
                    int[] vCoord = toVideoCoords((int) event.getX(), (int) event.getY(), v);
                    vx = vCoord[0];
                    vy = vCoord[1];
                    inputSender.sendTouch(0, vx, vy);
                    break;
                }
            }

            return false;
        }
    };

    /**
     * The plain-surface path starts decoding only if the surface already exists; if it does not,
     * surfaceCreated just records the holder and another play call is needed.
     */
    public void play() {

        Logger.log("zj", " toPlay, ifSvReady:" + surfaceReady);
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        if (!glMode) {
            mediaPlayer.setFrameSource(inputSender);
            if (surfaceReady) {
                mediaPlayer.startDecode();
            }
        } else {
            Logger.log("zj", " gl - onResume ");
            renderer.setSource(inputSender);
            glSurfaceView.onResume();
        }

        // Posts a centred short toast whose view is the view_blank layout, on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View customView = inflater.inflate(R.layout.view_blank, null);
                Toast toast = new Toast(getContext());
                toast.setView(customView);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        // The flag is set at once rather than inside the runnable, so repeated play calls queue
        // the overlay only once.
        if (ContextUtils.isRk3188Platform() && !fillViewAdded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("zj", " px3 add fl-view ");
                    ContextUtils.addBlankOverlay(getContext());
                }
            });

            fillViewAdded = true;
        }
    }

    /**
     * Stops only the drawing side; AudioSink keeps running until the surface is destroyed.
     */
    public void pause() {

        if (!glMode) {
            mediaPlayer.stopDecode();
        } else {
            glSurfaceView.onPause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // 布局来电悬浮
        if(hasWindowFocus){
            phoneCallParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The phone-call view is kept 9% of the screen width away from one side, chosen by
            // isDriverLeft; a 1280-pixel-wide screen gives a margin of 115.
            if(ConfigManager.isDriverLeft()){
                phoneCallParams.rightMargin = 0;
                phoneCallParams.leftMargin = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.09f);
            }else{
                phoneCallParams.leftMargin = 0;
                phoneCallParams.rightMargin = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.09f);
            }
            phoneCallView.setLayoutParams(phoneCallParams);

            // The height follows phoneCallView's current width and the icon's aspect ratio; for
            // example, a 200x100 icon and a width of 300 give 150.
            phoneCallParams.height = (phoneCallView.getWidth() * decodeOptions.outHeight/decodeOptions.outWidth);
            phoneCallView.setLayoutParams(phoneCallParams);

            // The knob is laid out again on each focus gain, since its size depends on the current
            // screen size.
            layoutKnob();
        }
    }

    VideoDecoder.DecodeListener playerCallback = new VideoDecoder.DecodeListener() {

        @Override
        public void onStart() {
            // Signals the owner once the decoder or renderer reports that it has started.
            if (readyListener != null) {
                readyListener.onReady();
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onResolutionReady(final int videoWidth, final int videoHeight) {
            Logger.log("zj", " onGetVideoWH, w-h:" + videoWidth + "," + videoHeight);

            // Posting runs the layout on the UI thread, after the view has been measured, so
            // getWidth and getHeight are real sizes.
            activeSurface.post(new Runnable() {
                @Override
                public void run() {
                    int baseWidth = getWidth();
                    int baseHeight = getHeight();

                    float baseRatio = baseWidth * 1.0f / baseHeight;
                    float videoRatio = videoWidth * 1.0f / videoHeight;
                    float ratioDiff = Math.abs(baseRatio - videoRatio);

                    Logger.log("zj", " run, baseW-H:" + baseWidth + "-" + baseHeight + ","
                            + "vW-H:" + videoWidth + "-" + videoHeight + ", "
                            + "baseW/H:" + baseRatio
                            + ", vW/H:" + videoRatio);


                    FrameLayout.LayoutParams svParams = (FrameLayout.LayoutParams) activeSurface.getLayoutParams();

                    // A view and a stream within 0.3 of each other's width/height ratio fill the
                    // whole view. For example, a 1280x720 view (1.78) with an 800x480 stream
                    // (1.67) differs by 0.11, while an 800x600 stream (1.33) differs by 0.44 and
                    // gets scaled.
                    if (ratioDiff < 0.3f) {
                        // 适应 base 窗口
                        svParams.width = baseWidth;
                        svParams.height = baseHeight;

                        fillArea.setVisibility(GONE);
                    } else {
                        // 按照视频分辨率缩放
                        fillArea.setVisibility(VISIBLE);


                        // 连接类型图标
                        ImageView ivAutoIcon = (ImageView) rootView.findViewById(R.id.v_auto_icon);
                        AppState appState = AppState.getInstance();

                        // isEnabled is checked first, then the connection name; when nothing
                        // matches, the icon keeps its current image.
                        if (appState.isEnabled()) {
                            ivAutoIcon.setImageResource(R.drawable.ic_carplay_label);
                        } else if ("auto-wired".equals(appState.getConnectionName())) {
                            ivAutoIcon.setImageResource(R.drawable.ic_androidauto_label);
                        } else if ("carlife-wired".equals(appState.getConnectionName())) {
                            ivAutoIcon.setImageResource(R.drawable.ic_baiducarlife_label);

                        }


                        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) ivAutoIcon.getLayoutParams();
                        FrameLayout.LayoutParams fillParams = (FrameLayout.LayoutParams) fillArea.getLayoutParams();

                        // When getInitPhoneT is 4, the stream is centred with the fill area
                        // hidden, and the fill and icon params are not applied.
                        if(ConfigManager.getInitPhoneT() == 4){
                            svParams.gravity = Gravity.CENTER;
                            fillArea.setVisibility(GONE);
                            if (baseRatio > videoRatio) {
                                // Wider view: the width is fitted to the full height. A 1280x720
                                // view with an 800x600 stream gives a 960x720 surface.
                                int width = (int) (videoWidth * 1.0f / videoHeight * baseHeight);
                                svParams.width = width;
                                svParams.height = baseHeight;
                            } else {
                                int height = (int) (videoHeight * 1.0f / videoWidth * baseWidth);
                                svParams.height = height;
                                svParams.width = baseWidth;
                            }
                        }else{
                            if (baseRatio > videoRatio) {
                                int width = (int) (videoWidth * 1.0f / videoHeight * baseHeight);
                                svParams.width = width;
                                svParams.height = baseHeight;

                                if(ConfigManager.isDriverLeft()){

                                    svParams.gravity = Gravity.LEFT;
                                    fillParams.gravity = Gravity.RIGHT;
                                }else{
                                    // 右舵
                                    svParams.gravity = Gravity.RIGHT;
                                    fillParams.gravity = Gravity.LEFT;
                                }
                                // The fill area takes the width the surface leaves over, 320 in
                                // the 1280x720 example, on the side opposite the surface.
                                fillParams.width = baseWidth - svParams.width;

                                // When the icon fits, it sits a third of the spare width in from
                                // the top left; if not, it is centred, narrowed to the fill width
                                // and padded by 10.
                                int freeSpace = fillParams.width - iconParams.width;
                                if (freeSpace > 0) {
                                    iconParams.gravity = Gravity.TOP | Gravity.LEFT;
                                    iconParams.leftMargin = freeSpace / 3;
                                    iconParams.topMargin = freeSpace / 3;
                                } else {
                                    iconParams.gravity = Gravity.CENTER;
                                    iconParams.width = fillParams.width;
                                    ivAutoIcon.setPadding(10, 10, 10, 10);
                                }


                            } else {
                                // Taller view: the height is fitted to the full width. A 720x1280
                                // view with an 800x600 stream gives a 720x540 surface and a
                                // 740-pixel fill at the bottom.
                                int height = (int) (videoHeight * 1.0f / videoWidth * baseWidth);
                                svParams.height = height;
                                svParams.width = baseWidth;
                                svParams.gravity = Gravity.TOP;

                                fillParams.gravity = Gravity.BOTTOM;
                                fillParams.height = baseHeight - svParams.height;

                                int freeSpace = fillParams.height - iconParams.height;

                                if (freeSpace > 0) {
                                    iconParams.gravity = Gravity.TOP | Gravity.LEFT;
                                    iconParams.topMargin = freeSpace / 3;

                                    int freeW = baseWidth - iconParams.width;
                                    // Horizontally, the icon starts a quarter of the way into the
                                    // width it does not use.
                                    iconParams.leftMargin = freeW / 4;

                                } else {
                                    iconParams.gravity = Gravity.CENTER;
                                    iconParams.height = fillParams.height;
                                    ivAutoIcon.setPadding(10, 10, 10, 10);
                                }

                            }

                            // Fill and icon params are applied only on this branch; the centred
                            // branch leaves them unchanged.
                            fillArea.setLayoutParams(fillParams);

                            ivAutoIcon.setLayoutParams(iconParams);
                        }

                    }

                    Logger.log("zj", "resize SV, svW-H:" + svParams.width + "-" + svParams.height);

                    // Applied in every branch, including the full-view case.
                    activeSurface.setLayoutParams(svParams);
                }
            });
        }

        // Slow output from the decoder is only logged; no recovery is tried.
        @Override
        public void onSlowDecode() {
            Logger.log("zj", "onCodecOutputTimeout: ");
            Log.i("zj", "onCodecOutputTimeout, but not to mock_touch! ");
        }

        // Only logs; playback is not stopped or switched to another path.
        @Override
        public void onDecodeError() {
            Logger.log("zj", " onHardDecodeUnSupport, ");

        }
    };

    /**
     * Set through setCallbacks and called from playerCallback.onStart.
     */
    public interface OnReadyListener {
        void onReady();
    }
}
