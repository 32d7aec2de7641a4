package app.box.core.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.listener.DeviceListener;
import com.cyvivik.zbox.uptservice.UPTDataService;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * App side of the box link: starts and binds UPTDataService and passes the UI's calls to the
 * service's DeviceListener. Calls made before the bind completes are dropped.
 */
public class AudioSink {
    private static final String TAG = "AudioSink";
    private static AudioSink instance;

    private final Context context;
    private DeviceListener controller;
    private ZboxConnection.StateListener stateListener;
    private ClearListener clearListener;
    private ConnectListener connectListener;
    private boolean bound;

    public interface ClearListener {
        void onClearSuccess();
    }

    public interface ConnectListener {
        void onDismiss();

        void onStateChanged(int state);

        void onComplete();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info(TAG, " onServiceConnected");
            controller = ((UPTDataService.LocalBinder) service).getManager();
            if (stateListener != null) {
                controller.setStateListener(stateListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, " onServiceDisconnected");
            controller = null;
        }
    };

    private AudioSink(Context context) {
        this.context = context;
    }

    public static synchronized AudioSink getInstance(Context ctx) {
        if (instance == null) {
            instance = new AudioSink(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * The service keeps running after unbinding; a second call while bound does nothing.
     */
    public void start() {
        if (bound) {
            return;
        }
        Intent intent = new Intent(context, UPTDataService.class);
        context.startService(intent);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Logger.info(TAG, " start, bound:" + bound);
    }

    public void setStateListener(ZboxConnection.StateListener listener) {
        this.stateListener = listener == null ? null : onMainThread(listener);
        if (controller != null) {
            controller.setStateListener(stateListener);
        }
    }

    /**
     * Takes the listener back unless another one has been set since.
     */
    public void removeStateListener(ZboxConnection.StateListener listener) {
        if (stateListener != null && stateListener.equals(listener)) {
            setStateListener(null);
        }
    }

    /**
     * The link calls its state listener from its reader and dispatch threads; the UI gets each
     * call on the main thread, while the listener is still the one set.
     */
    private ZboxConnection.StateListener onMainThread(final ZboxConnection.StateListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        return (ZboxConnection.StateListener) Proxy.newProxyInstance(ZboxConnection.StateListener.class.getClassLoader(),
                new Class<?>[]{ZboxConnection.StateListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                        Runnable call = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (proxy == stateListener) {
                                        method.invoke(listener, args);
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        };
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(listener, args);
                        } else if (Looper.myLooper() == Looper.getMainLooper()) {
                            call.run();
                        } else {
                            main.post(call);
                        }
                        return null;
                    }
                });
    }

    public DeviceListener getController() {
        return controller;
    }

    public void sendKey(String state, int code) {
        if (controller != null) {
            controller.sendKey(state, code);
        }
    }

    public void sendTouch(int action, int x, int y) {
        if (controller != null) {
            controller.sendTouch(action, x, y);
        }
    }

    public void connect(String ssid, String pwd, String bssid, byte encType) {
        if (controller != null) {
            controller.connectWifi(ssid, pwd, bssid, encType);
        }
    }

    public void setSelectedPhone(String name) {
        if (controller != null) {
            controller.selectPhone(name);
        }
    }

    /**
     * Stops the video only; the service stays up.
     */
    public void stop() {
        if (controller != null) {
            controller.stopVideo();
        }
    }

    /**
     * Asking the controller also replays its state to the UI and requests video.
     */
    public boolean isStopped() {
        return controller == null || !controller.onSurfaceReady();
    }

    public void restart() {
        if (controller != null) {
            controller.close();
        }
    }

    /**
     * No box command matches; the call is only logged.
     */
    public void activate() {
        Logger.info(TAG, " activate, bound:" + bound);
    }

    public void setClearListener(ClearListener listener) {
        this.clearListener = listener;
    }

    public void setListener(ConnectListener listener) {
        this.connectListener = listener;
    }

    public void removeListener() {
        this.connectListener = null;
    }

    /**
     * Box notices 9-12 arrive as the CarLife dialog's states (4, 2, 3, 1).
     */
    public void setConnectState(int state) {
        if (connectListener != null) {
            connectListener.onStateChanged(state);
        }
    }
}
