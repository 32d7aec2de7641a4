package app.listener;

import app.protocol.MessageParser;
import com.cyvivik.zbox.uptservice.ZboxConnection;

/**
 * 设备监听器接口。
 */
public interface DeviceListener {

    /**
     * Waits up to pollMs for the next video data message.
     */
    MessageParser.VideoDataMsg pollVideoData(int pollMs);

    void sendTouch(int action, int x, int y);

    /**
     * Implementations are tied to the ZboxConnection state listener type.
     */
    void setStateListener(ZboxConnection.StateListener listener);

    void sendKey(String key, int code);

    void connectWifi(String ssid, String pwd, String bssid, byte encType);

    void selectPhone(String name);

    void stopVideo();

    void close();

    void requestBoxState();

    boolean onSurfaceReady();

    int getVideoQueueSize();

    void clearBoxCache();
}
