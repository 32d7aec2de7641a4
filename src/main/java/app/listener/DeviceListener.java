package app.listener;

import app.protocol.MessageParser;
import com.cyvivik.zbox.uptservice.ZboxConnection;

/**
 * 设备监听器接口。
 */
public interface DeviceListener {

    /**
     * The index picks which video data message is returned.
     */
    MessageParser.VideoDataMsg getVideoData(int index);

    void onEvent(int type, int arg1, int arg2);

    /**
     * Implementations are tied to the ZboxConnection callback type.
     */
    void setCallback(ZboxConnection.Callback callback);

    void sendValue(String key, int value);

    void sendInfo(String first, String second, String third, byte type);

    void onMessage(String message);

    void start();

    void close();

    void onStop();

    boolean isRunning();

    int getState();
}
