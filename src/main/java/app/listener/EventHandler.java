package app.listener;

import app.protocol.MessageParser;

/**
 * 事件回调接口 — 每种已解析的消息类型对应一个回调方法。
 */
public interface EventHandler {

    void handleAoaData(MessageParser.AoaDataMsg msg);

    /**
     * handleConfig and handleRemove take the same AudioDataMsg type. The message type alone does
     * not decide which of them runs.
     */
    void handleConfig(MessageParser.AudioDataMsg msg);

    void handleFrame(MessageParser.BtToLinkChangedMsg msg);

    void handleSettings(MessageParser.CpModeChangeMsg msg);

    void handleItem(MessageParser.HardKeyMsg msg);

    void setDevice(MessageParser.MicReqMsg msg);

    void handleKind(MessageParser.NoticeMsg msg);

    void handleState(MessageParser.StateMsg msg);

    void handleUpdateDataReq(MessageParser.UpdateDataReqMsg msg);

    void handleVersion(MessageParser.VersionMsg msg);

    void handleChannel(MessageParser.VideoDataMsg msg);

    void handleZ2WifiClientConnect(MessageParser.Z2WifiClientConnectMsg msg);

    void handleBoxInfo(MessageParser.ZBoxInfoMsg msg);

    void handleZboxErr(MessageParser.ZboxErrMsg msg);

    void handleRemove(MessageParser.AudioDataMsg msg);

    /**
     * onTick and onStop are the only callbacks that carry no parsed message.
     */
    void onTick();

    void onStop();
}
