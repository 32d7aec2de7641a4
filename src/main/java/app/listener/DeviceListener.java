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
    MessageParser.VideoDataMsg getItem(int pollMs);

    void setRange(int type, int arg1, int arg2);

    /**
     * Implementations are tied to the ZboxConnection state listener type.
     */
    void setDevice(ZboxConnection.StateListener listener);

    void setPair(String key, int value);

    void sendFrame(String first, String second, String third, byte type);

    void onMessage(String message);

    void start();

    void close();

    void requestBoxState();

    boolean isReady();

    int getCount();

    void reset();
}
