/*
 * Keeps the connection to the box in a single state machine and links the box protocol to the
 * app's UI, audio, loader and client listeners. Box messages arrive through the handle* methods.
 * handleState turns box state numbers into the internal stateCode 0 to 12, which runs from USB
 * attach through loader or ROM setup and init to a running phone and the first video frame. Video,
 * audio and mic messages are buffered in 200-slot queues that consumers drain with the poll*
 * methods, while outgoing commands pass straight to ProtocolSender. A heartbeat thread sends a
 * beat every 500 ms once onDataReady wakes it. setHandler and setProtocolSender must be called
 * before box messages or surface callbacks arrive, since most paths use them without null checks.
 */
package com.cyvivik.zbox.uptservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.view.ZboxUpdatingActivity;
import com.zjintelligent.commonlib.utils.log.Logger;

import app.util.SystemUtils;
import app.listener.CommandSink;
import app.listener.DeviceListener;
import app.listener.EventHandler;
import app.listener.Marker;
import app.protocol.MessageParser.AoaDataMsg;
import app.protocol.MessageParser.AudioDataMsg;
import app.protocol.MessageParser.BtToLinkChangedMsg;
import app.protocol.MessageParser.CpModeChangeMsg;
import app.protocol.MessageParser.HardKeyMsg;
import app.protocol.MessageParser.MicReqMsg;
import app.protocol.MessageParser.NoticeMsg;
import app.protocol.MessageParser.StateMsg;
import app.protocol.MessageParser.UpdateDataReqMsg;
import app.protocol.MessageParser.VersionMsg;
import app.protocol.MessageParser.VideoDataMsg;
import app.protocol.MessageParser.Z2WifiClientConnectMsg;
import app.protocol.MessageParser.ZBoxInfoMsg;
import app.protocol.MessageParser.ZboxErrMsg;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.notice.ContextUtils;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One object plays four roles: it receives device events, forwards outgoing commands, handles
 * parsed box messages and acts as the marker interface. Shared state is the stateCode, the queues
 * and the playback flags.
 */
public class ZboxConnection implements DeviceListener, CommandSink, EventHandler, Marker
{
    /**
     * Created eagerly when the class loads, so the constructor builds the queues and starts the
     * heartbeat thread before any setter has run.
     */
    private static ZboxConnection zboxConnection = new ZboxConnection();

    private StateListener listener;

    private AudioListener audioListener;

    private LoaderListener loaderListener;

    private UpdateListener updateListener;

    private ClientListener clientListener;

    private HeartbeatThread heartbeat;

    /**
     * Internal state as named in describeState. Code 7 is set by initZbox and logs as none. Read
     * and written only through the synchronized getState and setState.
     */
    private int stateCode = 0;

    private Handler handler;

    private ProtocolSender protocolSender;

    /**
     * Filled by handleVideoData with put, so the message thread blocks when 200 frames are
     * waiting; drained by pollVideoData.
     */
    public ArrayBlockingQueue<VideoDataMsg> videoQueue;

    /**
     * Filled by handleAudioData with offer, which silently drops a frame when the queue is full;
     * drained by pollAudioData.
     */
    public ArrayBlockingQueue<AudioDataMsg> audioQueue;

    public ArrayBlockingQueue<AudioDataMsg> audioQueueAlt;

    public ArrayBlockingQueue<MicReqMsg> micQueue;

    /**
     * When non-null, buffered holds the running total of queued audio duration. adjustAudioBuffer
     * adds to it and subtracts from it, and waitAudioBuffer reads it.
     */
    private AudioBuffer audioBuffer;

    /**
     * Set true when primary playback is started, and cleared when pollAudioData times out or the
     * box sends wait-init. Its false value is what triggers the silence prefill and the playback
     * start in handleAudioData.
     */
    public boolean audioPlaying = false;

    public boolean audioPlayingAlt = false;

    /**
     * When false, onPhoneRunning stops at state 10 and never requests video.
     */
    private boolean channelMatch = true;

    /**
     * Only the first StateMsg after class load is checked for a session that is already running.
     */
    private boolean firstState = true;

    /**
     * Set by scheduleChannelCheck and cleared by handleBoxInfo. If it is still set after 1 s, the
     * fallback channel check runs.
     */
    private boolean channelCheckPending = false;

    /**
     * Used only as a monitor for the 30 ms timed waits in waitAudioBuffer.
     */
    private Object waitLock = new Object();

    private ZboxConnection()
    {
        new SystemUtils.Tag("onGetVideoData:");
        // Queues must exist before the heartbeat thread starts, because the thread belongs to this
        // instance and other threads may start handing in data at any time after construction.
        initQueues();
        startHeartbeat();
    }

    public static ZboxConnection getInstance()
    {
        return zboxConnection;
    }

    /**
     * True while an activity is on top and the first frame has not yet been reached (state below
     * 12). handleAudioData holds audio back during this time.
     */
    private boolean isWaitingFirstFrame()
    {
        return AppApplication.getTopActivity() != null && getState() < 12;
    }

    private void initQueues()
    {
        // All four queues have a capacity of 200. The 160 and 20 marks used for video, and the 199
        // check used for audio, are counted against this capacity.
        videoQueue = new ArrayBlockingQueue<VideoDataMsg>(200);
        audioQueue = new ArrayBlockingQueue<AudioDataMsg>(200);
        audioQueueAlt = new ArrayBlockingQueue<AudioDataMsg>(200);
        micQueue = new ArrayBlockingQueue<MicReqMsg>(200);
    }

    /**
     * True only when the link is neither wireless CarPlay nor AirPlay, the state is exactly 8
     * (usb_inited) and the product is in PID group 1. It gates every call into clientListener that
     * picks or connects a device.
     */
    private boolean isAutoWiredMode()
    {
        String pm = AppState.getInstance().getConnectionName();
        return !"carplay-wireless".equals(pm)
                && !"airplay".equals(pm)
                && getState() == 8
                && AppState.getInstance().isPidGroup1();
    }

    /**
     * Maps stateCode to a bracketed name and logs it. setState calls this only for the log line
     * and ignores the returned string.
     */
    private String describeState()
    {
        String s;
        switch (stateCode)
        {
            case 0:
                s = "app_start";
                break;
            case 1:
                s = "usb_attach";
                break;
            case 2:
                s = "usb_loader_inited";
                break;
            case 3:
                s = "usb_loader_to_update";
                break;
            case 4:
                s = "usb_loader_updating";
                break;
            case 5:
                s = "usb_app_img_transfering";
                break;
            case 6:
                s = "usb_wait_init";
                break;
            case 8:
                s = "usb_inited";
                break;
            case 9:
                s = "phone_linked";
                break;
            case 10:
                s = "phone_running";
                break;
            case 11:
                s = "wait_first_frame";
                break;
            case 12:
                s = "got_first_Frame";
                break;
            default:
                s = "none";
                break;
        }
        s = " [" + s + "]";
        Logger.info("stm", " state:" + s);
        return s;
    }

    /**
     * Both setState and getState lock this instance, so readers on other threads see the latest
     * code. A check followed by a set elsewhere, such as getState()==12 and then setState(9), is
     * two separate locked calls.
     */
    public synchronized void setState(int code)
    {
        stateCode = code;
        describeState();
    }

    public synchronized int getState()
    {
        return stateCode;
    }

    /**
     * True for states 10, 11 and 12.
     */
    public boolean isPhoneRunning()
    {
        return getState() >= 10;
    }

    /**
     * Clears all queues and resets the audio buffer.
     */
    private void clearQueues()
    {
        // Pending frames are dropped, but any player that is already running keeps running.
        // Callers such as onWaitInit stop the players and reset the flags themselves.
        videoQueue.clear();
        audioQueue.clear();
        audioQueueAlt.clear();
        micQueue.clear();
        if (audioBuffer != null)
        {
            audioBuffer.buffered = 0;
        }
    }

    /**
     * Starts the heartbeat thread.
     */
    private void startHeartbeat()
    {
        Logger
                .info("stm", " statrtBeatWatchDogT, heartBeatWatchDogT if null?:" + (heartbeat == null));
        // Each call creates and starts a new thread. Only the constructor calls it.
        heartbeat = new HeartbeatThread();
        heartbeat.start();
    }

    /**
     * Sends the init parameters to the box.
     */
    private void initZbox()
    {
        Logger.info("stm", " toInitZbox ");
        int w = ConfigManager.getScreenW();
        int h = ConfigManager.getScreenH();
        boolean softDec = ConfigManager.isOnlySoftVDecode();
        Logger.info("zj", "init raw w-h" + w + "-" + h);
        // When the layout is not the classic one, the screen size is fitted into the 800x480 class
        // in up to three passes, each dividing by a single factor to keep the aspect ratio.
        if (!ConfigManager.isWhClassic())
        {
            // Scales up by the larger ratio so that both sides reach at least 800x480. For
            // example, 640x360 gives s1 1.25 and s2 1.333, so it is multiplied by 1.333 and
            // becomes 853x480.
            if (w < 800 || h < 480)
            {
                float s1 = 800 * 1.0f / w;
                float s2 = 480 * 1.0f / h;
                float s = s1 > s2 ? s1 : s2;
                w = (int) (s * w);
                h = (int) (s * h);
                Logger.info("zj", "to bigger w-h" + w + "-" + h + ", s:" + s);
            }
            // Any area above 800x768 is divided by the smaller ratio. For example, 1280x720 gives
            // s1 1.6 and s2 1.5, so it is divided by 1.5 and becomes 853x480.
            if (w * h > 800 * 768)
            {
                float s1 = w * 1.0f / 800;
                float s2 = h * 1.0f / 480;
                float s = s1 > s2 ? s2 : s1;
                w = (int) (w / s);
                h = (int) (h / s);
                Logger.info("zj", " scale to mini , w-h" + w + "-" + h + ", s:" + s);
            }
            // With software decoding the size is divided by the smaller ratio, down to the 800x480
            // class. For example, 1024x600 gives s 1.25 and becomes 819x480; 853x480 stays unchanged.
            if (softDec)
            {
                float s1 = w * 1.0f / 800;
                float s2 = h * 1.0f / 480;
                float s = s1 > s2 ? s2 : s1;
                w = (int) (w / s);
                h = (int) (h / s);
                Logger.info("zj", "softDec, so set to min, w-h" + w + "-" + h + ", s:" + s);
            }
        } else
        {
            w = 800;
            h = 480;
            Logger.info("zj", "spec_w_h" + w + "-" + h);
        }
        Logger.info("zj", "init dest w-h" + w + "-" + h);
        // Driver position byte: 0 when the driver sits on the left, 1 otherwise.
        byte dp = (byte) (ConfigManager.isDriverLeft() ? 0 : 1);
        // The frame rate is 30 with software decoding or the low video setting, and 60 otherwise.
        // Phone types 2 and 3 below force 30 again.
        byte videoRatio = (byte) ((softDec || ConfigManager.isVrLow()) ? 30 : 60);
        ConfigManager.isZknobRightHand();
        int useMic = ConfigManager.isUseMic() ? 1 : 0;
        int layoutmode;
        // Phone type selects the layout mode: 1 gives 2, 4 gives 9, 2 gives 6 or 7 and 3 gives 3
        // or 4 depending on PID group, and any other value gives 0. Types 2 and 3 also discard the
        // scaled size and use 800x480.
        int phoneType = ConfigManager.getInitPhoneT();
        if (phoneType == 1)
        {
            layoutmode = 2;
        } else if (phoneType == 4)
        {
            layoutmode = 9;
        } else if (phoneType == 2)
        {
            layoutmode = AppState.getInstance().isPidGroup1() ? 6 : 7;
            videoRatio = 30;
            w = 800;
            h = 480;
        } else if (phoneType == 3)
        {
            layoutmode = AppState.getInstance().isPidGroup1() ? 3 : 4;
            videoRatio = 30;
            w = 800;
            h = 480;
        } else
        {
            layoutmode = 0;
        }
        // Recorded after every override, so the stats hold the size actually sent to the box.
        AppState.stats.requestedHeight = h;
        AppState.stats.requestedWidth = w;
        // The icon name is always sent empty. Icon bytes go only when AppState reports a valid
        // custom icon, and are null otherwise.
        String icon = "";
        byte[] ic = null;
        if (AppState.getInstance().isCustomIconValid())
        {
            ic = AppState.getInstance().getCachedIconBytes();
        }
        Logger.info("zj", "init w-h" + w + "-" + h + ", vr:" + videoRatio + ", dp:" + dp
                + ", lm:" + layoutmode + ", ic:" + icon + ", icD:" + (ic == null ? "0" : ic.length) + " isTurn:"
                + false + ", in-mic:" + useMic);
        protocolSender.initZbox(w, h, videoRatio, dp, layoutmode, icon, ic, false, useMic, ConfigManager.isHasFK());
        // State 7 is set only after the init packet has been handed to the sender. The channel
        // check that follows needs both handler and protocolSender to be set.
        setState(7);
        scheduleChannelCheck();
    }

    private void toPlayVideo()
    {
        Log.i("stm", "toPlayVideo, que-size:" + videoQueue.size());
        // Moves to 12 before notifying, so a listener that reads getState sees got_first_Frame.
        // Setting 12 also keeps handleVideoData from calling this again, because it acts only in
        // state 11.
        setState(12);
        if (listener != null)
        {
            listener.onPlayVideo();
        }
        // Clears the slow-frame flag that onPhoneRunning set on entering the running state.
        AppState.getInstance().setSlowFrame(false);
    }

    private void scheduleChannelCheck()
    {
        // The flag is raised before the request is sent, so a reply from handleBoxInfo that
        // arrives quickly still cancels the fallback.
        channelCheckPending = true;
        protocolSender.requestBoxInfo();
        // The runnable runs on the handler's thread after 1000 ms. If no box info has cleared the
        // flag by then, it checks against the fixed fallback channel name.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (channelCheckPending)
                {
                    onZboxChannel("apk-gen-channel");
                    channelCheckPending = false;
                }
            }
        }, 1000);
    }

    private void onRomRecDone()
    {
        Logger.info("stm", " onGet RomRec Done ");
        // updateListener is called without a null check, so it must be set before the box reports
        // the ROM result.
        updateListener.onRomReceived();

        synchronized (romLock)
        {
            // Clearing the flag under romLock lets a later sendRom run again.
            romSending = false;
        }
    }

    private void onRomRecFail()
    {
        Logger.info("stm", " onGet RomRec Fail ");
        updateListener.onRomReceiveFailed();
    }

    private void onRomRunFail()
    {
        Logger.info("stm", " onGet RomRun Fail ");
        // Box state 23. close() also resets the ROM flag, the update flag and the stored version,
        // so the next version reply starts the check over.
        close();
    }

    /**
     * Guards against starting the ROM transfer twice. It is reset by onRomRecDone, onWaitInit,
     * onChannelBreak and close.
     */
    boolean romSending = false;

    private Object romLock = new Object();

    private void sendRom()
    {
        Logger.info("stm", " to send rom ");
        // The check and the set happen together under romLock. The lock is still held while
        // updateListener.sendRom() runs, so close() and onRomRecDone wait until that call returns.
        synchronized (romLock)
        {
            if (romSending)
            {
                Logger.info("stm", " rom, already send...");
                return;
            }
            romSending = true;
            setState(5);
            updateListener.sendRom();
        }
    }

    /**
     * Handles box state 40. It drops video and queued media and stops both players, then sends the
     * init packet, moving through 6 to 7. It returns false only when the screen width is still 0,
     * and handleState ignores the result. With no protocolSender it returns true without sending
     * init.
     */
    private boolean onWaitInit()
    {

        Logger.info("stm", " onGetWaitInit ");
        AppState.getInstance().setPhoneCalling(false);
        // When a video frame was already shown, the view is reset before the queues are cleared.
        if (getState() == 12)
        {
            resetVideo();
        }
        clearQueues();
        if (audioPlaying)
        {
            if (audioListener != null)
            {
                audioListener.stopAudio();
            }
            Logger.info("stm", " on get wait init, set audioPlaying false.");
            audioPlaying = false;
        }
        if (audioPlayingAlt)
        {
            if (audioListener != null)
            {
                audioListener.stopAltAudio();
            }
            audioPlayingAlt = false;
        }
        if (protocolSender != null)
        {
            if (ConfigManager.getScreenW() == 0)
            {
                Logger
                        .info("stm", "+++++++++++++++++ Screen-H =0, return! ++++++++++++");
                return false;
            }
            setState(6);
            romSending = false;
            initZbox();
            // The version is requested only if none is stored; handleVersion stores it when it
            // arrives.
            if (TextUtils.isEmpty(AppState.getInstance().getZboxVersion()))
            {
                protocolSender.requestVersion();
            }
        }
        return true;
    }

    /**
     * Chooses between sending the ROM, updating the loader and opening the download screen. It
     * acts only in state 2 (usb_loader_inited).
     */
    private void checkZboxVersion()
    {
        String s = AppState.getInstance().getZboxVersion();
        // With no stored version it asks the box and returns. handleVersion calls this method
        // again once the reply has been stored.
        if (TextUtils.isEmpty(s))
        {
            Logger.info("stm", " zboxVer empty, to req ver and return.  currState: "
                    + getState());
            protocolSender.requestVersion();
            return;
        }
        int nowVerInt = ContextUtils.parseVersionCode(s);
        int minSupportedZloaderInt = ContextUtils.parseVersionCode("2.0.0");
        Logger.info("stm", " checkVer, nowVerInt:" + nowVerInt
                + ", minSupportedZloaderInt:" + minSupportedZloaderInt);
        if (2 == getState())
        {
            // Sends the ROM only when the box reports not connected and its version is at least
            // 2.0.0. Every other case goes to a loader update, or to the download screen when
            // loaderListener.canUpdate() is false.
            if (!AppState.getInstance().isConnected() && nowVerInt >= minSupportedZloaderInt)
            {
                sendRom();
            } else
            {
                if (loaderListener.canUpdate())
                {
                    updateZloader();
                } else
                {
                    ZboxUpdatingActivity.start(AppApplication.getInstance(), "downloadLoaderApk", "",
                            "", "");
                }
            }
        }
    }

    private String updateState = "";

    private void updateZloader()
    {
        Logger.info("stm", " toUpdateZloader, ");
        // While updateState holds "zloaderUpdating", repeat starts are ignored and handleUpdateDataReq
        // forwards data requests to the loader. Reset, update end, USB link and close clear it.
        synchronized (updateState)
        {
            if ("zloaderUpdating".equalsIgnoreCase(updateState))
            {
                Logger.info("stm", " toUpdateZloader, already updating zloader ");
                return;
            }
            // State 3 is set before the update starts, so the box's updating report (state message
            // 2) can move it to 4 in onZloaderUpdating.
            setState(3);
            loaderListener.startUpdate();
            updateState = "zloaderUpdating";
        }
    }

    /**
     * Handles box state 41. The listener is notified before the state changes. setState(8) must
     * come before isAutoWiredMode, which requires state 8.
     */
    private void onUsbInited()
    {
        if (listener != null)
        {
            listener.onUsbInited();
        }
        setState(8);
        if (isAutoWiredMode())
        {
            String pm = AppState.getInstance().getConnectionName();
            // Passes true only when the connection name is auto-wired.
            clientListener.onUsbReady("auto-wired".equals(pm));
        }
    }

    private void onZboxChannel(String channel)
    {
        Logger.info("stm", " onGetZboxChannel " + channel);
        // The match is evaluated only when the app's channel id equals the single literal compared
        // here; for every other channel channelMatch keeps its value. With the timeout fallback
        // name the comparison is false. listener is called without a null check.
        String ch = SystemUtils.getChannelId(AppApplication.getInstance());
        if ("boliheng".equalsIgnoreCase(ch))
        {
            channelMatch = ch.equalsIgnoreCase(channel);
            listener.onChannelMatch(channelMatch);
        }
    }

    private void onPhoneType(String type)
    {
        // Handles box states 42 (iphone) and 43 (android). The enabled flag is true only for an
        // iPhone.
        AppState.getInstance().setEnabled("iphone".equalsIgnoreCase(type));
        if (getState() == 12)
        {
            resetVideo();
        }
        setState(9);
        if (listener != null)
        {
            listener.onPhoneLinked();
        }
    }

    private void showMainPage()
    {
        // Opens the main page only when no activity is on top or the top one is something else.
        // The borrow-screen flag it sets lets releaseMainPage know the screen was taken for a call
        // or for voice mode.
        Activity top = AppApplication.getTopActivity();
        if (top == null || !(top instanceof MainActivity))
        {
            Logger.info("stm", "open the main page show call...");
            AppState.getInstance().setBorrowScreen(true);
            MainActivity.openMain(AppApplication.getInstance());
        } else
            Logger.info("stm", "MainAct is Showing ...");
    }

    private void releaseMainPage()
    {
        if (AppState.getInstance().isBorrowScreen())
        {
            AppState.getInstance().setBorrowScreen(false);
        }
    }

    private void onZloaderUpdating()
    {
        Logger.info("stm", " onGet Zloader Updating, ");
        synchronized (updateState)
        {
            // Only moves 3 to 4, so the loader hears onUpdating once per update even if the box
            // repeats state message 2.
            if (3 == getState())
            {
                setState(4);
                loaderListener.onUpdating();
            }
        }
    }

    private void onZloaderSetup()
    {
        loaderListener.onSetup();
    }

    private void onZloaderReset()
    {
        // Clearing updateState stops handleUpdateDataReq from forwarding data and lets
        // updateZloader start again.
        updateState = "";
        loaderListener.onReset();
    }

    private void onZloaderUpdateEnd()
    {
        updateState = "";
        loaderListener.onUpdateEnd(true);
    }

    private void onPhoneRunning(StateMsg sm)
    {
        Logger.info("stm", " onGetPhoneRunning ");
        // The enabled flag is true for box state 44 and false for 45.
        if (44 == sm.state)
        {
            AppState.getInstance().setEnabled(true);
        } else
        {
            AppState.getInstance().setEnabled(false);
        }
        AppState.stats.reset();
        // Entering the running state from below 10 opens the main page if no activity is on top,
        // and marks frames as slow until toPlayVideo clears the flag.
        if (getState() < 10)
        {
            if (AppApplication.getTopActivity() == null)
            {
                MainActivity.openMain(AppApplication.getInstance());
            }
            AppState.getInstance().setSlowFrame(true);
        }
        setState(10);
        if (listener != null)
        {
            listener.onPhoneRunning();
        }
        // On a channel mismatch the state stays at 10 and no video is requested.
        if (!channelMatch)
        {
            Logger
                    .info("stm", " onGetStateMsg, apk and zbox-hardware channel not match !!!!! \n");
            return;
        }
        // Only on a wired link does it move to 11 and request video. The first frame then arrives
        // in handleVideoData, which moves to 12.
        if (AppState.getInstance().isWiredFlag())
        {
            setState(11);
            protocolSender.requestVideo(true);
        }
    }

    /**
     * Returns to state 0 and drops queued media and the ROM flag. An open updating screen is
     * replaced by the main page. The heartbeat stops after its current cycle, and the client link
     * is dropped except for wireless CarPlay and AirPlay.
     */
    public void onChannelBreak(String title)
    {
        Logger.info("stm", "channelBreak....");
        setState(0);
        if (listener != null)
        {
            listener.onChannelBreak();
        }
        clearQueues();
        romSending = false;
        Activity act = AppApplication.getTopActivity();
        if (act instanceof ZboxUpdatingActivity)
        {
            act.finish();
            MainActivity.openMain(act);
        }
        AppState.getInstance().setPhoneCalling(false);
        heartbeat.pauseHeartbeat();
        String pm = AppState.getInstance().getConnectionName();
        if (!"carplay-wireless".equals(pm) && !"airplay".equals(pm))
        {
            if (clientListener != null)
            {
                clientListener.disconnect();
            }
        }
    }

    /**
     * Sets state 1 only. Unlike onDataReady, it does not wake the heartbeat or notify the
     * listener.
     */
    public void onAttached(String type)
    {
        setState(1);
    }

    public void onDataReady(String type)
    {
        Logger.info("zj", " DATA-TT , type:" + type);
        setState(1);
        // This is the only call that wakes the heartbeat thread, so beats begin with the first
        // data-ready event; protocolSender must be set by then.
        heartbeat.wakeHeartbeat();
        if (listener != null)
        {
            listener.onUsbAttached();
        }
    }

    private void onPhoneCallOn()
    {
        AppState.getInstance().setPhoneCalling(true);
        showMainPage();
    }

    private void onPhoneCallOff()
    {
        AppState.getInstance().setPhoneCalling(false);
        releaseMainPage();
        if (listener != null)
        {
            listener.onPhoneCallEnd();
        }
    }

    private void onCpModeOn()
    {
        if (listener != null)
        {
            listener.onCpModeChanged(true);
        }
    }

    private void onCpModeOff()
    {
        if (listener != null)
        {
            listener.onCpModeChanged(false);
        }
    }

    private void onVoiceModeOn()
    {
        AppState.getInstance().setSiriAllowed(true);
        showMainPage();
        if (listener != null)
        {
            listener.onVoiceModeChanged(true);
        }
    }

    private void onVoiceModeOff()
    {
        AppState.getInstance().setSiriAllowed(false);
        releaseMainPage();
        if (listener != null)
        {
            listener.onVoiceModeChanged(false);
        }
    }

    private void onUsbLinked()
    {
        synchronized (updateState)
        {
            // If the link comes back while a loader update is in state 3 or 4, the loader is told
            // the update ended with false before the state returns to 2.
            if (4 == getState() || 3 == getState())
            {
                loaderListener.onUpdateEnd(false);
            }
            setState(2);
            updateState = "";
        }
        // Runs after the state is 2, which is the only state in which checkZboxVersion acts.
        checkZboxVersion();
    }

    public void sendSharedFile(String fileName, int fileSize, String md5)
    {
        Logger.info("stm", " sendZloaderUpdateFileInfo, fileName:" + fileName + " , fileSize:"
                + fileSize + ", md5:" + md5);
        protocolSender.sendFileInfo(fileName, fileSize, md5);
    }

    @Override public void connectWifi(String command, String frame, String arg, byte playOrStop)
    {
        protocolSender.sendFrame(command, frame, arg, playOrStop);
    }

    /**
     * Ignored unless the link is in auto-wired mode.
     */
    @Override public void selectPhone(String msg)
    {
        if (clientListener != null && isAutoWiredMode())
        {
            String pm = AppState.getInstance().getConnectionName();
            clientListener.connectDevice(msg, "auto-wired".equals(pm));
        }
    }

    @Override public void onAccessoryDevice(String devName)
    {
        if (listener != null)
        {
            listener.showNotice(devName);
        }
    }

    @Override public void onDevicesFound(List<String> devices)
    {
        Logger.info("zj", "onFindAndroidDev size:" + devices.size() + ",M:"
                + AppState.getInstance().getConnectionName() + ", S:" + getState());
        // With more than one device the listener receives the list; with exactly one, it is
        // connected directly; with none, nothing happens.
        if (isAutoWiredMode())
        {
            if (devices.size() > 1)
            {
                // listener is called without a null check here.
                listener.onFindDevices(devices);
            } else if (devices.size() == 1)
            {
                String pm = AppState.getInstance().getConnectionName();
                clientListener.connectDevice(devices.get(0), "auto-wired".equals(pm));
            }
        } else
        {
            Logger.info("zj", "NOT TO AOA, mode:" + AppState.getInstance().getConnectionName());
        }
    }

    /**
     * Drops pending frames and asks the box to stop video. stateCode is left unchanged.
     */
    @Override public void stopVideo()
    {
        Logger.info("stm", "onPageHide...");
        videoQueue.clear();
        if (protocolSender != null)
        {
            protocolSender.requestVideo(false);
        }
    }

    public void resume()
    {
        protocolSender.resume();
    }

    @Override public void close()
    {
        // The sender is closed under romLock, so this waits while sendRom is inside
        // updateListener.sendRom().
        synchronized (romLock)
        {
            protocolSender.close();
            romSending = false;
        }
        synchronized (updateState)
        {
            updateState = "";
            // Clearing the stored version makes the next checkZboxVersion request the version
            // again.
            AppState.getInstance().setZboxVersion("");
        }
    }

    @Override public void clearBoxCache()
    {
        protocolSender.reset();
    }

    @Override public void onCacheCleared()
    {
        String msg = "Clean Success!";
        if (SystemUtils.isChineseLocale())
        {
            msg = "清除成功!";
        }
        SystemUtils.showToastAt(AppState.getInstance().getToast(), msg, 1, 17);
    }

    @Override public void requestBoxState()
    {
        protocolSender.requestState();
    }

    /**
     * Replays the current state to the listener so a newly ready surface catches up. State 7 is
     * reported as attached, and states 1 to 6 and 10 and above send no callback. It then asks for
     * a fresh state and restarts the channel check. It always returns true.
     */
    @Override public boolean onSurfaceReady()
    {
        Logger.info("stm", " onSvReady, STATE:" + getState());
        if (getState() == 0)
        {
            listener.onChannelBreak();
        } else if (getState() == 7)
        {
            listener.onUsbAttached();
        } else if (getState() == 8)
        {
            listener.onUsbInited();
        } else if (getState() == 9)
        {
            listener.onPhoneLinked();
        } else if (getState() >= 10)
        {
            Logger.info("stm", " onSvReady, to req video frame.");
        }
        protocolSender.requestState();
        scheduleChannelCheck();
        return true;
    }

    @Override public int getVideoQueueSize()
    {
        return videoQueue.size();
    }

    /**
     * Waits up to i ms and returns null on timeout or interrupt. The checks use the exact size
     * before the poll: one frame left counts in recCount, and exactly 20 clears the buffer-full
     * flag that handleVideoData set at 160.
     */
    @Override public VideoDataMsg pollVideoData(int i)
    {
        VideoDataMsg vData = null;
        try
        {
            if (videoQueue.size() == 1)
            {
                AppState.stats.recCount++;
            }
            if (videoQueue.size() == 20)
            {
                if (AppState.getInstance().isVideoBufFull())
                {
                    AppState.getInstance().setVideoBufFull(false);
                }
            }
            vData = videoQueue.poll(i, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {
            Logger.exception("stm", e);
        }
        return vData;
    }

    @Override public MicReqMsg pollMicReq()
    {
        MicReqMsg msg = null;
        try
        {
            // Waits up to 1 s and returns null on timeout or interrupt.
            msg = micQueue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {
            Logger.exception("stm", e);
        }
        return msg;
    }

    @Override public AudioDataMsg pollAltAudioData()
    {
        AudioDataMsg vData = null;
        try
        {
            // Waits up to 400 ms. errorCount rises when exactly one message remains after the
            // poll, and again on a timeout.
            vData = audioQueueAlt.poll(400, TimeUnit.MILLISECONDS);
            if (audioQueueAlt.size() == 1)
            {
                AppState.stats.errorCount++;
            }
        } catch (InterruptedException e)
        {
            Logger.exception("stm", e);
        }
        // A timeout clears audioPlayingAlt, so the next handleAltAudioData restarts alternate playback.
        if (vData == null)
        {
            audioPlayingAlt = false;
            AppState.stats.errorCount++;
        }
        return vData;
    }

    @Override public AudioDataMsg pollAudioData()
    {
        // The whole call has a budget of about 1000 ms. Time spent in waitAudioBuffer is
        // subtracted from the poll timeout: a 600 ms wait leaves 400 ms. A negative remainder
        // makes poll return at once, giving null if the queue is empty.
        long curr = System.currentTimeMillis();
        if (audioBuffer != null)
        {
            waitAudioBuffer(600);
        }
        long left = curr + 1000 - System.currentTimeMillis();

        AudioDataMsg aData = null;
        try
        {
            // writeCount counts polls that start with fewer than 5 messages queued.
            if (audioQueue.size() < 5)
            {
                AppState.stats.writeCount++;
            }
            aData = audioQueue.poll(left, TimeUnit.MILLISECONDS);
            // A timeout clears audioPlaying, so the next handleAudioData starts playback again and
            // may prefill silence.
            if (aData == null)
            {
                Logger.info("stm", " getAudioData, no audioData available, set isPlaying false.");
                audioPlaying = false;
            } else
            {
                adjustAudioBuffer(aData, false);
            }
        } catch (InterruptedException e)
        {
            Logger.exception("stm", e);
        }
        return aData;
    }

    /**
     * Blocks only when the buffer has run dry (under 1 buffered and at most one message queued) or
     * when playback has not started and under 600 is buffered. It then waits in 30 ms slices until
     * more than 600 is buffered or waitMaxTime has passed, so it can overrun by one slice. Errors
     * are logged, never thrown.
     */
    private void waitAudioBuffer(int waitMaxTime)
    {
        if (audioBuffer == null)
        {
            return;
        }
        long start = System.currentTimeMillis();
        boolean empty = audioBuffer.buffered < 1.0f && audioQueue.size() <= 1;
        boolean lessMore = (!audioPlaying && audioBuffer.buffered < 600);
        if (!(empty || lessMore))
        {
            return;
        } else if (empty)
        {
            Logger.info("zj", " AUDIO-BUF-EMPTY wait buf-more.");
        } else if (lessMore)
        {
            Logger
                    .info("zj", " AUDIO-BEGIN, wait buf-more,buf-size: " + (long) audioBuffer.buffered);
        }
        synchronized (waitLock)
        {
            try
            {
                while (true)
                {
                    waitLock.wait(30);
                    if (audioBuffer.buffered > 600)
                    {
                        Logger.info("zj", " buf-bigger, break!");
                        break;
                    }
                    if ((System.currentTimeMillis() - start) > waitMaxTime)
                    {
                        Logger.info("zj", " buf-timeout, break!");
                        break;
                    }
                }
                Logger.info("zj",
                        " buf-size:" + audioQueue.size() + ", wait-ms:" + (System.currentTimeMillis()
                                - start) + ", now-data-ms: " + ((long) audioBuffer.buffered));
            } catch (Exception e)
            {
                Logger.info("zj", "checkAndWait-Err! e:" + e.getMessage());
            }
        }
    }

    @Override public void startSession()
    {
        protocolSender.startSession();
    }

    /**
     * Skipped for wireless CarPlay and AirPlay, matching the links that onChannelBreak leaves
     * connected.
     */
    @Override public void stopSession()
    {
        String pm = AppState.getInstance().getConnectionName();
        if (!"carplay-wireless".equals(pm) && !"airplay".equals(pm))
        {
            protocolSender.stopSession();
        }
    }

    @Override public void sendKey(String name, int pid)
    {
        protocolSender.sendKey(name, pid);
    }

    @Override public void sendTouch(int speed, int ratio, int mode)
    {
        protocolSender.sendTouch(speed, ratio, mode);
    }

    public void resetVideo()
    {
        if (listener != null)
        {
            listener.onVideoReset();
        }
    }

    /**
     * Mic requests are dropped before the phone is running. put blocks the message thread when 200
     * are waiting, and audioListener must be set because it is called without a null check.
     */
    @Override public void handleMicReq(MicReqMsg msg)
    {
        if (getState() < 10)
        {
            Logger.info("stm", " onGetMicReq, state Err, currState: " + getState());
            return;
        }
        try
        {
            micQueue.put(msg);
            audioListener.onMicRequest();
        } catch (InterruptedException e)
        {
            Logger.exception("stm", e);
        }
    }

    @Override public void setStateListener(StateListener listener)
    {
        this.listener = listener;
    }

    public void setClientListener(ClientListener l)
    {
        this.clientListener = l;
    }

    /**
     * Used by scheduleChannelCheck to post the 1 s fallback, so it must be set before initZbox or
     * onSurfaceReady runs.
     */
    void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Almost every outgoing path and the heartbeat thread call this without a null check; only
     * onWaitInit and stopVideo test it.
     */
    void setProtocolSender(ProtocolSender sender)
    {
        this.protocolSender = sender;
    }

    /**
     * Compares the new message with the stored previous one and fires only on transitions; the new
     * message is then stored. For example, old pcMode 0 and mainAudio 0 against new pcMode 1 and
     * mainAudio 3 fires call on and voice on, but not CP mode on. The CP-mode check runs only when
     * pcMode is 1 in both the old and the new message.
     */
    @Override public void handleCpModeChange(CpModeChangeMsg cpModeChangeMsg)
    {
        Logger.info("zj", " CP-Mode, msg:" + cpModeChangeMsg);
        if (cpModeChangeMsg == null)
        {
            return;
        }
        // The stored gesture state must be non-null, because its fields are read without a check.
        CpModeChangeMsg gesture = AppState.getInstance().getGestureState();
        if (gesture.pcMode == cpModeChangeMsg.pcMode && cpModeChangeMsg.pcMode == 1)
        {
            if (cpModeChangeMsg.mainAudio == 4 && gesture.mainAudio != cpModeChangeMsg.mainAudio)
            {
                onCpModeOn();
            }
            if (gesture.mainAudio == 4 && gesture.mainAudio != cpModeChangeMsg.mainAudio)
            {
                onCpModeOff();
            }
        }
        // pcMode changing to 1 starts the call handling. Changing away from 1 ends it; a change
        // between two other values does nothing.
        if (gesture.pcMode != cpModeChangeMsg.pcMode)
        {
            if (cpModeChangeMsg.pcMode == 1)
            {
                onPhoneCallOn();
                Logger.info("stm", " PHONE CALL ON");
            } else
            {
                if (gesture.pcMode == 1)
                {
                    onPhoneCallOff();
                    Logger.info("stm", " PHONE CALL OFF");
                }
            }
            gesture.pcMode = cpModeChangeMsg.pcMode;
        }
        // mainAudio entering 3 turns voice mode on and leaving 3 turns it off.
        if (gesture.mainAudio != cpModeChangeMsg.mainAudio)
        {
            if (cpModeChangeMsg.mainAudio == 3)
            {
                onVoiceModeOn();
            } else
            {
                if (gesture.mainAudio == 3)
                {
                    onVoiceModeOff();
                }
            }
        }
        AppState.getInstance().setGestureState(cpModeChangeMsg);
    }

    @Override public void handleBtToLinkChanged(BtToLinkChangedMsg btToLinkChangedMsg)
    {
        Log.i("stm", "onGetIphoneBtChange: " + btToLinkChangedMsg);
    }

    /**
     * Acts only on the AirPlay link: it records the client's mac and connect flag as a pending
     * key. The listener hears whether any keys are pending only before the phone is running.
     */
    @Override public void handleZ2WifiClientConnect(Z2WifiClientConnectMsg weClientChangeMsg)
    {
        if (weClientChangeMsg != null && "airplay".equals(AppState.getInstance()
                .getConnectionName()))
        {
            AppState.getInstance().setPendingKey(weClientChangeMsg.mac, weClientChangeMsg.connect);
            if (getState() < 10)
            {
                listener.onAirplayClientsChanged(AppState.getInstance().hasPendingKeys());
            } else
            {
                Logger.info("zj", " onGetAirplayClientChange, but state >= phone_running ");
            }
        } else
        {
            Logger.info("zj", "Z2WifiClientChangeMsg return, msg:" + weClientChangeMsg
                    + " pm:" + AppState.getInstance().getConnectionName());
        }
    }

    @Override public void handleHardKey(HardKeyMsg hardKeyMsg)
    {
        if (listener != null)
        {
            listener.onHardKey(hardKeyMsg);
        }
    }

    @Override public void handleUpdateDataReq(UpdateDataReqMsg msg)
    {
        if ("zloaderUpdating".equalsIgnoreCase(updateState))
        {
            loaderListener.onUpdateDataRequest(msg);
        }
    }

    /**
     * Frames are always queued, but the buffer-full flag and the first-frame step apply only on a
     * wired link.
     */
    @Override public void handleVideoData(VideoDataMsg vData)
    {
        try
        {
            videoQueue.put(vData);
            if (AppState.getInstance().isWiredFlag())
            {
                // The buffer-full flag is set when the queue reaches 160 and cleared in pollVideoData
                // when it falls to 20. The gap between the two keeps the flag from flipping on
                // every frame.
                if (videoQueue.size() == (200 - 40))
                {
                    if (!AppState.getInstance().isVideoBufFull())
                    {
                        AppState.getInstance().setVideoBufFull(true);
                    }
                }
                // The first frame that arrives in state 11 starts playback. toPlayVideo moves to
                // 12, so this fires once per video request.
                if (getState() == 11)
                {
                    Logger.info("stm", " GET FIRST VIDEO FRAME, que Size:" + videoQueue.size()
                            + " vData:" + vData);
                    toPlayVideo();
                }
            }
        } catch (InterruptedException e)
        {
            Logger.exception("stm", e);
        }
    }

    @Override public void handleState(StateMsg sm)
    {
        Logger.info("stm", "onGetState :" + sm);
        // The first state message after class load is checked for a session that is already
        // running. A value of 44 or above closes the link and is otherwise ignored so the box
        // restarts. firstState is cleared whichever value arrives.
        if (firstState)
        {
            firstState = false;
            if (sm.state >= 44)
            {
                Logger.info("zj", " got First State is PHONE_RUNNING, so restart Zbox!");
                close();
                return;
            }
        }
        switch (sm.state)
        {
            case 1:
                onUsbLinked();
                break;
            case 2:
                onZloaderUpdating();
                break;
            // Box states 3, 4, 5 and 20 to 23 all put the internal state back to 2 before their
            // callbacks run; 20 changes the state only.
            case 3:
                setState(2);
                onZloaderSetup();
                break;
            case 4:
                setState(2);
                onZloaderReset();
                break;
            case 5:
                setState(2);
                onZloaderUpdateEnd();
                break;
            case 20:
                setState(2);
                break;
            case 21:
                setState(2);
                onRomRecFail();
                break;
            case 22:
                setState(2);
                onRomRecDone();
                break;
            case 23:
                setState(2);
                onRomRunFail();
                break;
            case 40:
                onWaitInit();
                break;
            case 41:
                onUsbInited();
                break;
            case 42:
                onPhoneType("iphone");
                break;
            case 43:
                onPhoneType("android");
                break;
            case 44:
            case 45:
                onPhoneRunning(sm);
                break;
            default:
                break;
        }
    }

    /**
     * Dropped before the phone is running. offer drops the message when 200 are queued, and the
     * alternate player is started only when it is not already flagged as playing.
     */
    @Override public void handleAltAudioData(AudioDataMsg aData)
    {
        if (getState() < 10)
        {
            return;
        }
        try
        {
            audioQueueAlt.offer(aData);
            if (!audioPlayingAlt && audioListener != null)
            {
                Logger.info("stm", "toPlayAudioAlt...");
                audioListener.playAltAudio();
                audioPlayingAlt = true;
            }
        } catch (Exception e)
        {
            Logger.exception("stm", e);
        }
    }

    @Override public void handleNotice(NoticeMsg msg)
    {
        Logger.info("stm", "onGetNotice msg:" + (int) msg.noticeType);
        // Each handled notice type goes to one listener call, and types 9 to 12 pass the action
        // codes 4, 2, 3 and 1 unchanged. All other types are ignored.
        switch (msg.noticeType)
        {
            case 1:
                if (listener != null)
                {
                    listener.onAndroidLinked();
                }
                break;
            case 6:
                if (listener != null)
                {
                    listener.onIphoneLinked();
                }
                break;
            case 7:
                if (listener != null)
                {
                    listener.showMessage(msg);
                }
                break;
            case 8:
                if (listener != null)
                {
                    listener.showToast(msg.noticeText);
                }
                break;
            case 9:
                if (listener != null)
                {
                    listener.onNoticeAction(4);
                }
                break;
            case 10:
                if (listener != null)
                {
                    listener.onNoticeAction(2);
                }
                break;
            case 11:
                if (listener != null)
                {
                    listener.onNoticeAction(3);
                }
                break;
            case 12:
                if (listener != null)
                {
                    listener.onNoticeAction(1);
                }
                break;
            case 15:
                if (listener != null)
                {
                    listener.onIphoneWifiConnecting();
                }
                break;
            default:
                break;
        }
    }

    @Override public void handleAoaData(AoaDataMsg aoaDataMsg)
    {
        if (clientListener != null)
        {
            clientListener.onAoaData(aoaDataMsg.data);
        }
    }

    @Override public void handleVersion(VersionMsg msg)
    {
        Logger.info("zj", "onGetVerInfo...ver:" + msg);
        String s = AppState.getInstance().getZboxVersion();
        // Stored only when no version is held or the new one differs, ignoring case. The enabled
        // flag is then stored as the connected state, which checkZboxVersion reads when choosing
        // the ROM path.
        if (TextUtils.isEmpty(s) || !s.equalsIgnoreCase(msg.version))
        {
            AppState.getInstance().setZboxVersion(msg.version);
        }
        AppState.getInstance().setConnected(msg.enabled);
        checkZboxVersion();
    }

    @Override public void handleAudioData(AudioDataMsg aData)
    {
        try
        {
            // Silence is queued only when playback is stopped and the queue is empty, so it is not
            // added again while audio waits for the first frame.
            if (!audioPlaying && audioQueue.size() == 0)
            {
                // Prefill silence before the first audio frame.
                int oneSecondLen = aData.sampleRate * 2 * aData.channelCount;
                int MIN_LEN = oneSecondLen / 100;

                int TARGET_LEN = MIN_LEN * 50;
                int zeroLen = 0;
                do
                {
                    AudioDataMsg addAData = aData.clone();
                    addAData.data = new byte[MIN_LEN * 2];
                    audioQueue.offer(addAData);

                    zeroLen += TARGET_LEN;
                } while (zeroLen <= TARGET_LEN);

                Logger.info("zj", "au-add-len:" + zeroLen);
            }
            // The silent copies made from clone() are queued without changing audioBuffer; only
            // the real message's duration is added.
            audioQueue.offer(aData);
            adjustAudioBuffer(aData, true);
            if (!audioPlaying && audioListener != null)
            {
                // While a top activity waits for the first video frame, playback is held back. At
                // 199 queued the oldest message is dropped so the offer never fills the queue, and
                // playback starts with the first message after the wait ends.
                if (isWaitingFirstFrame())
                {
                    if (audioQueue.size() == 199)
                    {
                        audioQueue.poll();
                        adjustAudioBuffer(aData, false);
                    }
                    Logger.info("stm", "audioData wait Video-Frame ...");
                    return;
                }
                audioListener.playAudio();
                Logger.info("stm", " toPlayAudio set isPlaying true.");
                audioPlaying = true;
            }
        } catch (Exception e)
        {
            Logger.exception("stm", e);
        }
    }

    /**
     * Clearing the pending flag first stops the 1 s fallback from overriding the box's real
     * channel. The box name fields are then copied into AppState.
     */
    @Override public void handleBoxInfo(ZBoxInfoMsg d)
    {
        channelCheckPending = false;
        onZboxChannel(d.channel);
        AppState.getInstance().setCacheKey(d.btName);
        AppState.getInstance().setAppVersion(d.airPlayName);
        AppState.getInstance().setDeviceName(d.airPlayPin);
        if (listener != null)
        {
            listener.onZboxInfo(d);
        }
    }

    @Override public void handleZboxErr(ZboxErrMsg d)
    {
        if (listener != null)
        {
            // The error byte is shown as a number through an int cast.
            listener.onError("Err Code: " + (int) d.errCode);
        }
    }

    public void setAudioListener(AudioListener audioListener)
    {
        this.audioListener = audioListener;
    }

    public void setUpdateListener(UpdateListener l)
    {
        this.updateListener = l;
    }

    public void setLoaderListener(LoaderListener loaderListener)
    {
        this.loaderListener = loaderListener;
    }

    public void setViewListener(ViewListener listener)
    {
    }

    /**
     * This and the send methods that follow pass their arguments unchanged to protocolSender.
     */
    @Override public void sendPacket(String command, byte[] data, byte transferType)
    {
        protocolSender.sendPacket(command, data, transferType);
    }

    @Override public void sendPacketAck(String command, byte[] data, byte transferType)
    {
        protocolSender.sendPacketAck(command, data, transferType);
    }

    @Override public void sendFileInfo(String command, int length, String other)
    {
        protocolSender.sendFileInfo(command, length, other);
    }

    @Override public void sendBytes(byte[] array)
    {
        protocolSender.sendBytes(array);
    }

    @Override public void sendRaw(byte[] data)
    {
        protocolSender.sendRaw(data);
    }

    @Override public void flush()
    {
        protocolSender.flush();
    }

    /**
     * The detached device's name goes to the listener's text callback.
     */
    @Override public void onDeviceDetached(String dev)
    {
        if (listener != null)
        {
            listener.onText(dev);
        }
    }

    @Override public void sendMicData(byte[] file)
    {
        protocolSender.sendMicData(file);
    }

    @Override public void setActive(boolean active)
    {
        protocolSender.setActive(active);
    }

    /**
     * Sends heartbeats while woken. It waits indefinitely until wakeHeartbeat sets beatWake, and
     * then waits only until lastBeatTime, which is 500 ms after the previous beat. For example, a
     * beat at 1000 sets 1500, so the next beat goes out at about 1500. After an indefinite wait
     * lastBeatTime is already past, so a beat goes out at once.
     */
    class HeartbeatThread extends Thread
    {
        private boolean paused;

        private long lastBeatTime = 0;

        private Object beatLock = new Object();

        private boolean beatWake = false;

        private void pauseHeartbeat()
        {
            Logger.info("stm", " HBeat pause");
            // No notify is sent, so a thread in its timed wait finishes the current cycle and
            // sends one more beat before it waits indefinitely.
            beatWake = false;
        }

        private void wakeHeartbeat()
        {
            Logger.info("stm", " HBeat wake! ");
            beatWake = true;
            // notify must be called while holding beatLock, the same monitor that run() waits on.
            synchronized (beatLock)
            {
                beatLock.notify();
            }
        }

        @Override
        public void run()
        {
            Logger.info("stm", " HBeat begin.");
            paused = false;
            lastBeatTime = System.currentTimeMillis();
            while (true)
            {
                // The loop exits only if paused is true at the top of a cycle.
                if (paused)
                {
                    break;
                }
                synchronized (beatLock)
                {
                    try
                    {
                        if (!beatWake)
                        {
                            Logger.info("stm", " heartBeat wait.... ");
                            beatLock.wait();
                            Logger.info("stm", " heartBeat wake.... ");
                        } else
                        {
                            long left = (lastBeatTime - System.currentTimeMillis());
                            if (left > 0)
                            {
                                beatLock.wait(left);
                            }
                        }
                    } catch (InterruptedException e)
                    {
                        Logger.exception("stm", e);
                    }
                }
                // A last send time of 0 or less means nothing has been sent yet and skips the
                // check. A gap over 5000 ms is only logged.
                long sendTime = protocolSender.getLastSendTime();
                if (sendTime > 0)
                {
                    long s = System.currentTimeMillis() - sendTime;
                    if (s > 5000)
                    {
                        Logger.error("zj", " USB MSG SEND ERR! reset USB! ");
                    }
                }
                if (System.currentTimeMillis() >= lastBeatTime)
                {
                    protocolSender.sendHeartbeat();
                }
                // The next beat is due 500 ms from now, whether or not a beat was sent in this
                // cycle.
                lastBeatTime = System.currentTimeMillis() + 500;
            }
            Logger.info("stm", " HBeat exit! ");
        }
    }

    /**
     * No-op when audioBuffer is null. Updates lock the buffer object, so producer and consumer
     * threads do not lose each other's changes.
     */
    private void adjustAudioBuffer(AudioDataMsg aData, boolean add)
    {
        if (audioBuffer != null)
        {
            synchronized (audioBuffer)
            {
                if (add)
                {
                    audioBuffer.buffered += aData.getDuration();
                } else
                {
                    audioBuffer.buffered -= aData.getDuration();
                }
            }
        }
    }

    /**
     * waitAudioBuffer compares buffered against 600 and logs it as milliseconds.
     */
    public static class AudioBuffer
    {
        public double buffered;
    }

    /**
     * Outgoing side of the box link. This class calls it for every command, and the heartbeat
     * thread calls getLastSendTime and sendHeartbeat.
     */
    public interface ProtocolSender
    {
        void sendPacketAck(String command, byte[] data, byte transferType);

        void sendPacket(String command, byte[] data, byte transferType);

        void stopSession();

        void startSession();

        void sendTouch(int action, int x, int y);

        void sendKey(String action, int keyCode);

        void reset();

        void resume();

        void requestVideo(boolean start);

        void setActive(boolean active);

        void sendHeartbeat();

        void close();

        void requestVersion();

        void requestBoxInfo();

        void requestState();

        void sendBytes(byte[] data);

        void sendRaw(byte[] raw);

        void flush();

        void sendMicData(byte[] data);

        void sendFileInfo(String fileName, int fileSize, String md5);

        void sendFrame(String command, String frame, String arg, byte playOrStop);

        void initZbox(int width, int height, int videoRatio, int driverPosition, int layoutMode,
                      String icon, byte[] iconData, boolean turn, int useMic, boolean hasFk);

        long getLastSendTime();
    }

    public interface ViewListener
    {
        void setCallback(CommandSink sink);
    }

    /**
     * ROM transfer callbacks. sendRom is entered from this class's sendRom with romLock held, and
     * the two result methods are called for box states 21 and 22.
     */
    public interface UpdateListener
    {
        void setCallback(CommandSink sink);

        void onRomReceiveFailed();

        void onRomReceived();

        void sendRom();
    }

    /**
     * Loader update callbacks, called only from the state machine; canUpdate chooses between an
     * in-place update and the download screen.
     */
    public interface LoaderListener
    {
        void onSetup();

        void onUpdateDataRequest(UpdateDataReqMsg msg);

        void setCallback(CommandSink sink);

        void onUpdateEnd(boolean result);

        void startUpdate();

        boolean canUpdate();

        void onReset();

        void onUpdating();
    }

    /**
     * Start and stop hooks for the primary and alternate players and for mic requests.
     */
    public interface AudioListener
    {
        void onMicRequest();

        void playAltAudio();

        void stopAudio();

        void playAudio();

        void stopAltAudio();
    }

    /**
     * Client link hooks, called only in the auto-wired paths, on channel break and for AOA data.
     */
    public interface ClientListener
    {
        void onAoaData(byte[] data);

        void disconnect();

        void connectDevice(String device, boolean autoMode);

        void init(Context ctx, Handler handler, CommandSink sink);

        void onUsbReady(boolean autoMode);
    }

    /**
     * UI-side notifications. Several calls above use it without a null check, so it must be set
     * before box messages arrive.
     */
    public interface StateListener
    {

        void onPhoneRunning();

        void onAirplayClientsChanged(boolean pending);

        void onCpModeChanged(boolean on);

        void onVoiceModeChanged(boolean on);

        void onChannelMatch(boolean matchChannel);

        void onIphoneWifiConnecting();

        void onPhoneLinked();

        void onVideoReset();

        void onPlayVideo();

        void onPhoneCallEnd();

        void onIphoneLinked();

        void onAndroidLinked();

        void onUsbAttached();

        void onChannelBreak();

        void onUsbInited();

        void showNotice(String text);

        void showToast(String text);

        void onError(String text);

        void showMessage(NoticeMsg msg);

        void onText(String text);

        void onNoticeAction(int cmd);

        void onFindDevices(List<String> devices);

        void onZboxInfo(ZBoxInfoMsg info);

        void onHardKey(HardKeyMsg key);
    }
}
