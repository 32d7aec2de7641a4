package app.listener;

import app.protocol.MessageParser;

/**
 * 事件回调接口 — 每种已解析的消息类型对应一个回调方法。
 */
public interface EventHandler {

    void handleAoaData(MessageParser.AoaDataMsg msg);

    /**
     * handleAudioData and handleAltAudioData take the same AudioDataMsg type. The message type alone does
     * not decide which of them runs.
     */
    void handleAudioData(MessageParser.AudioDataMsg msg);

    void handleBtToLinkChanged(MessageParser.BtToLinkChangedMsg msg);

    void handleCpModeChange(MessageParser.CpModeChangeMsg msg);

    void handleHardKey(MessageParser.HardKeyMsg msg);

    void handleMicReq(MessageParser.MicReqMsg msg);

    void handleNotice(MessageParser.NoticeMsg msg);

    void handleState(MessageParser.StateMsg msg);

    void handleUpdateDataReq(MessageParser.UpdateDataReqMsg msg);

    void handleVersion(MessageParser.VersionMsg msg);

    void handleVideoData(MessageParser.VideoDataMsg msg);

    void handleZ2WifiClientConnect(MessageParser.Z2WifiClientConnectMsg msg);

    void handleBoxInfo(MessageParser.ZBoxInfoMsg msg);

    void handleZboxErr(MessageParser.ZboxErrMsg msg);

    void handleAltAudioData(MessageParser.AudioDataMsg msg);

    /**
     * onCacheCleared and requestBoxState are the only callbacks that carry no parsed message.
     */
    void onCacheCleared();

    void requestBoxState();
}
