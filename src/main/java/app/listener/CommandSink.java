/*
 * Declares the outbound side of a device channel: mic, binary, raw and command-packet sends, file
 * info with an MD5, AOA device events, session lifecycle calls, and polls that hand back queued
 * mic-request and audio messages. The interface holds no state of its own. Implementations decide
 * threading and the order in which these calls may be made.
 */
package app.listener;

import app.protocol.MessageParser;

import java.util.List;

/**
 * 命令输出接口 — 向设备通道发送数据与命令。
 */
public interface CommandSink {

    // =====================================================================
    // 数据发送
    // =====================================================================

    /** 发送麦克风数据 */
    void sendMicData(byte[] data);

    /** 发送二进制数据 */
    void sendBytes(byte[] data);

    /** 发送原始字节 */
    void sendRaw(byte[] data);

    // =====================================================================
    // 命令发送
    // =====================================================================

    /** 发送带命令类型的数据包 */
    void sendPacket(String category, byte[] payload, byte cmdType);

    /** 发送文件信息（文件名、大小、MD5） */
    void sendFileInfo(String fileName, int fileSize, String md5);

    /** 发送需确认的数据包 */
    void sendPacketAck(String category, byte[] payload, byte cmdType);

    // =====================================================================
    // AOA 设备事件
    // =====================================================================

    /** 找到的设备列表 */
    void onDevicesFound(List<String> devices);

    /** 设备已处于配件模式 */
    void onAccessoryDevice(String devName);

    // =====================================================================
    // 会话
    // =====================================================================

    void startSession();

    void stopSession();

    void setActive(boolean active);

    void flush();

    void close();

    void clearBoxCache();

    /** 配件模式的设备已拔出 */
    void onDeviceDetached(String dev);

    // =====================================================================
    // 状态查询
    // =====================================================================

    MessageParser.MicReqMsg pollMicReq();

    /**
     * Main and alternate audio share the AudioDataMsg type, so only the method name
     * tells the two apart.
     */
    MessageParser.AudioDataMsg pollAltAudioData();

    /**
     * Returns the main audio stream's next message. Its counterpart pollAltAudioData returns the
     * alternate stream's message of the same type.
     */
    MessageParser.AudioDataMsg pollAudioData();
}
