/*
 * Android Service that owns the USB data link to the box and implements ZboxConnection's
 * ProtocolSender. onCreate wires the singleton task handlers, dispatchers, AOA manager and USB
 * monitor to the shared ZboxConnection. When the monitor reports open connections, the PID stored
 * in AppState chooses between two families of sender, receiver, dispatcher and loader handler.
 * Receiving then starts and state and version requests are sent. Incoming messages flow from the
 * receiver to the matching dispatcher. Each outgoing command is built as a list of indexed
 * MessageItems and handed to the current sender. The AppState transfer type, 0 for none, 1 for UPT
 * and 2 for NPT, records which channel is up and is changed under lock.
 */
package com.cyvivik.zbox.uptservice;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.listener.DeviceListener;
import app.navi.ui.AppState;
import app.util.SystemUtils;
import com.cyvivik.zbox.manager.aoa.AoaManager;
import com.cyvivik.zbox.uptservice.task.AudioTaskDealer;
import com.cyvivik.zbox.uptservice.task.IdleTask;
import com.cyvivik.zbox.uptservice.task.UpdateLoaderTask;
import com.cyvivik.zbox.uptservice.task.RomTransferTask;
import com.cyvivik.zbox.uptservice.task.UpdateZloaderTask;
import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.transfer.MessageSender;
import com.cyvivik.zbox.uptservice.transfer.UsbTransport;
import com.cyvivik.zbox.uptservice.usbio.MessageDispatcher;
import com.cyvivik.zbox.uptservice.usbio.UsbLink;
import com.cyvivik.zbox.uptservice.usb.UptDispatcher;
import com.cyvivik.zbox.uptservice.usb.UptSender;
import com.cyvivik.zbox.uptservice.usb.UsbReceiver;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理数据传输服务的服务
 */
public class UPTDataService extends Service implements ZboxConnection.ProtocolSender {
    /**
     * True from onCreate until onDestroy, and static so other code can check it without binding.
     */
    public static boolean running = false;
    Handler handler;
    /**
     * Given to UsbDeviceMonitor in onCreate. Its callbacks drive channel setup and teardown.
     */
    UsbDeviceMonitor.UsbEventListener usbCallback = new UsbDeviceMonitor.UsbEventListener() {
        @Override
        public void onConnectionClosed() {

            Logger.info("service", " onUsbOpenFail, ");
        }

        /**
         * usb 插入回调
         *
         * @param device
         */
        @Override
        public void onDeviceAttached(UsbDevice device) {
            // Tells ZboxConnection that a device arrived, before any connection has been opened.
            logicManager.onAttached("UPT");
        }

        /**
         * Usb 打开成功回调
         *
         * @param primaryConn
         * @param readEp1
         * @param secondaryConn
         * @param readEp2
         * @param sendEp
         * @param pid
         */
        @Override
        public void onConnectionsReady(
                UsbDeviceConnection primaryConn,
                UsbEndpoint readEp1,
                UsbDeviceConnection secondaryConn,
                UsbEndpoint readEp2,
                UsbEndpoint sendEp, int pid) {

            // This only changes the transfer type when no channel is up yet. It runs before the
            // sender and receiver for this connection are chosen.
            onTransferState("UPT", true);
            // The pid is stored before isUpt2Mode() is read below. isUpt2Mode() checks
            // AppState.isPidGroup3().
            AppState.getInstance().setPidCode(pid);

            // When isUpt2Mode() is true, the Npt sender, UsbLink receiver and nptStateHandler are
            // used. Otherwise the Upt ones are used. The same test picks the dispatcher in
            // onMessage and the message ids in startSession and requestVersion, so all of these must
            // agree.
            if (isUpt2Mode()) {
                sender = com.cyvivik.zbox.uptservice.usbio.UptSender.getInstance();
                receiver = UsbLink.getInstance();
                logicManager.setLoaderListener(nptStateHandler);
            } else {
                sender = UptSender.getInstance();
                receiver = UsbReceiver.getInstance();
                logicManager.setLoaderListener(uptStateHandler);

            }
            // Requests are sent only after the sender has been set up and started inside
            // startReceiving.
            startReceiving(primaryConn, readEp1, secondaryConn, readEp2, sendEp);
            requestState();
            requestVersion();
            if ( !isUpt2Mode() ) {
                requestBoxInfo();
            }
        }

        /**
         * Usb error
         */
        @Override
        public void onError(String msg) {
            Logger.info("service", " onUsbErr, ");
            SystemUtils.showToastCenter(AppState.getInstance().getToast(), msg);
        }


        /**
         * Usb device detach
         */
        @Override
        public void onDeviceDetached(UsbDevice device) {
            // Both may still be null if the device is detached before any connection became ready.
            if (null != receiver) {
                receiver.close();
            }
            if (null != sender) {
                sender.stop();
            }
            onTransferState("UPT", false);
        }

    };
    /**
     * The shared ZboxConnection singleton, assigned in onCreate. Every callback in this class
     * assumes it is set.
     */
    private ZboxConnection logicManager = null;
    private LocalBinder binder;
    private AudioTaskDealer audioDealer;
    private ZboxConnection.ClientListener aoaManager;
    private UsbDeviceMonitor usbManager;
    private ZboxConnection.LoaderListener uptStateHandler;
    private ZboxConnection.LoaderListener nptStateHandler;
    private ZboxConnection.UpdateListener updateListener;
    private ZboxConnection.ViewListener viewListener;
    private UptDispatcher uptDispatcher;
    private MessageDispatcher nptDispatcher;
    /**
     * Serialises transfer-type changes in onTransferState.
     */
    private Object lock = new Object();
    /**
     * Replaced on each connection according to isUpt2Mode, so it always belongs to the same family
     * as sender.
     */
    private UsbTransport receiver;
    private MessageSender sender;
    /**
     * Callback for sender
     */
    MessageSender.Callback sendCallback = new MessageSender.Callback() {
        @Override
        public void onClosed() {
            onTransferState("UPT", false);
        }
    };
    /**
     * Callback for receiver,
     * 接受到数据 更新管理器
     */
    UsbTransport.Listener receiveCallback = new UsbTransport.Listener() {
        @Override
        public void onBreak() {
            // Loss of the receive link releases the USB monitor.
            usbManager.release();
        }

        @Override
        public void onMessage(ByteUtil.Message2 msg) {
            // The mode is checked again for every message, so the PID in AppState has to stay
            // unchanged while a connection is up.
            try {
                if (isUpt2Mode()) {
                    // Enqueueing may block. If it is interrupted, the message is logged and
                    // dropped.
                    nptDispatcher.enqueue(msg);
                } else {
                    uptDispatcher.enqueue(msg);
                }
            } catch (InterruptedException e) {
                Logger.error("service", e);
            }
        }
    };
    /**
     * Counts sendHeartbeat calls, including calls made when there is no sender.
     */
    long counter = 0;

    /**
     * Synchronized on the service. When the receiver is already running, neither side is set up
     * again and the connections and endpoints passed in are ignored.
     */
    private synchronized void startReceiving(
            UsbDeviceConnection primaryConn,
            UsbEndpoint readEp1,
            UsbDeviceConnection secondaryConn,
            UsbEndpoint readEp2,
            UsbEndpoint sendEp) {
        Logger.info("service", "USB Begin To ReceiveData ");
        if (!receiver.isRunning()) {
            // The receiver reads from both endpoints, while the sender writes on sendEp through
            // primaryConn only.
            receiver.open(primaryConn, readEp1, secondaryConn, readEp2, receiveCallback);
            sender.setup(sendEp, primaryConn, sendCallback);
            sender.startSender();
        }
    }

    /**
     * On connect, the type is set only while it is 0. For example, if UPT is up (1) and NPT
     * connects, nothing changes. On disconnect, the box version is always cleared, and the type
     * drops to 0 only if the breaking device is the active channel. So UPT breaking at type 1
     * gives type 0 plus onChannelBreak("UPT"), while UPT breaking at type 2 changes nothing else.
     * The session fields are then cleared whenever the type ends at 0, even if it was already 0.
     */
    private void onTransferState(String device, boolean connected) {
        synchronized (lock) {
            if (connected) {
                Logger.info("service", " Transfer connect suc.");
                if (getState() == 0) {
                    // A device name other than "NPT" or "UPT" leaves the type at 0, yet
                    // onDataReady is still called.
                    if ("NPT".equalsIgnoreCase(device)) {
                        AppState.getInstance().setTransferType(2);
                    } else if ("UPT".equalsIgnoreCase(device)) {
                        AppState.getInstance().setTransferType(1);
                    }
                    logicManager.onDataReady(device);
                }
            } else {
                Logger.info("service", " Transfer broken. ");
                AppState.getInstance().setZboxVersion("");
                if ("NPT".equalsIgnoreCase(device)
                        && getState() == 2) {
                    AppState.getInstance().setTransferType(0);
                    logicManager.onChannelBreak("NPT");
                } else if ("UPT".equalsIgnoreCase(device)
                        && getState() == 1) {
                    AppState.getInstance().setTransferType(0);
                    logicManager.onChannelBreak("UPT");
                }

                //当两个传输通道都中断时，清除数据
                if (getState() == 0) {
                    onDataTransferBreak();
                }
            }
        }
    }

    //将原始数据转发给车机
    private void sendRawData(byte[] rawData) {
        // The raw bytes go as item 0 of message 2052. Nothing is sent when there is no sender.
        if (null != sender) {
            ByteUtil.MessageItem messageItem = new ByteUtil.MessageItem(0, rawData);
            sender.send(2052, messageItem);
        }
    }

    /**
     * Reads the shared AppState value rather than a field, so a change made elsewhere affects the
     * decisions here.
     */
    private int getState() {
        return AppState.getInstance().getTransferType();
    }

    private void onDataTransferBreak() {
        Logger.info("service", " onDataTransferBreak, ");
        AppState.getInstance().setCacheKey("");
        AppState.getInstance().setAppVersion("");
        AppState.getInstance().setDeviceName("");
    }

    @Override
    public void startSession() {
        if (null != sender) {
            if (isUpt2Mode()) {
                sender.send(12, false);
            } else {
                sender.send(2049, false);
            }
        }
    }

    @Override
    public void sendTouch(int action, int x, int y) {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, (byte) action);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, x);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, y);
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);
            params.add(item3);
            sender.send(393217, params, true);
        }
    }

    @Override
    public void initZbox(int width, int height, int videoRatio, int driverPosition,
                               int layoutMode, String icon, byte[] iconData, boolean turn,
                               int useMic, boolean hasFk) {
        int state = getState();

        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, width);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, height);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, (byte) videoRatio);
            ByteUtil.MessageItem item4 = new ByteUtil.MessageItem(3, (byte) driverPosition);
            // Index 4 is never sent. The list order is 0, 1, 2, 3, 5, then optional 6 and 7, then
            // 8, optional 12 and optional 10, so indices are not in sorted order. The video ratio,
            // driver position, layout mode and mic flag are cut to a byte, so 200 becomes -56.
            ByteUtil.MessageItem item6 = new ByteUtil.MessageItem(5, (byte) layoutMode);//mask
            ByteUtil.MessageItem item7 = null;
            ByteUtil.MessageItem item8 = new ByteUtil.MessageItem(8, (byte) (turn ? 1 : 0));
            ByteUtil.MessageItem item9 = null;
            ByteUtil.MessageItem item10 = new ByteUtil.MessageItem(10, (byte) useMic); //link type
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);
            params.add(item3);
            params.add(item4);
            params.add(item6);
            // icon is sent only when non-empty, and iconData only when non-null with at least
            // one byte.
            if (!TextUtils.isEmpty(icon)) {
                item7 = new ByteUtil.MessageItem(6, icon);
                params.add(item7);
            }
            if (null != iconData && iconData.length > 0) {
                item9 = new ByteUtil.MessageItem(7, iconData);
                params.add(item9);
            }
            params.add(item8);
            if ( hasFk ) { //倒车状态
                ByteUtil.MessageItem item12 = new ByteUtil.MessageItem(12, (byte) 1);
                params.add(item12);
            }

            if ( useMic == 1 ) { //link type
                // Item 10 is sent only when useMic is 1.
                params.add(item10);
            }
                // Message 6 is used in both modes.
                sender.send(6, params, false);
        }
    }

    @Override
    public void sendKey(String key, int code) {
        if (null != sender) {
            // A key string that matches none of the cases is sent as 0, the same as "UP". Case is
            // ignored, so "long press" gives 2.
            int k = 0;
            if ("UP".equalsIgnoreCase(key)) {
                k = 0;
            } else if ("DOWN".equalsIgnoreCase(key)) {
                k = 1;
            } else if ("LONG PRESS".equalsIgnoreCase(key)) {
                k = 2;
            }
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, (byte) k);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, code);
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);

            // Sent as a byte action and an int code in message 393218.
            sender.send(393218, params);
        }
    }

    @Override
    public void sendFileInfo(String name, int value, String buf) {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, name);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, value);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, buf);
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);
            params.add(item3);
            // Items 0 to 2 carry the name, the int value and the string buffer.
            sender.send(2050, params);
        }
    }

    @Override
    public void sendFrame(String name, String type, String value, byte param3) {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, name);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, type);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, value);
            ByteUtil.MessageItem item4 = new ByteUtil.MessageItem(3, param3);
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);
            params.add(item3);
            params.add(item4);
            // Item 3 carries the raw byte param3 after three strings.
            sender.send(281, params);
        }
    }

    @Override
    public void sendPacket(String name, byte[] data, byte index) {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, name);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, data);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, index);
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);
            params.add(item3);
            // Same item layout as sendPacketAck, but sent as message 589827.
            sender.send(589827, params);
        }
    }

    @Override
    public void setActive(boolean focusChange) {
        Logger.info("service", "onAudioFocusChange " + focusChange);
        if (null != sender) {
            // true becomes 1 and false becomes 0 in a single byte item.
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, (byte) (focusChange ? 1 : 0));
            sender.send(131074, item1);
        }
    }

    @Override
    public void sendBytes(byte[] data) {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, data);
            // The whole array goes as one item of message 458754.
            sender.send(458754, item1);
        }
    }

    @Override
    public void stopSession() {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, (byte) 0); //暂停
            // Shares message 458753 with resume. Byte 0 here pauses and byte 1 in resume plays.
            sender.send(458753, item1);
        }
    }

    @Override
    public void sendPacketAck(String name, byte[] data, byte index) {
        // data must not be null, because its length is logged before the sender check.
        Logger.info("service", " cmd-rom " + name + ":" + data.length + ":" + index);
        if (null != sender) {

            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, name);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, data);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, index);
            List<ByteUtil.MessageItem> params = new ArrayList<>();
            params.add(item1);
            params.add(item2);
            params.add(item3);
            sender.send(589825, params);
        }
    }

    @Override
    public void requestVideo(boolean focusChange) {
        Logger.info("service", " VideoFocus " + focusChange);
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, (byte) (focusChange ? 1 : 0));
            // Same one-byte flag layout as setActive, but on message 65538.
            sender.send(65538, item1);
        }
    }

    @Override
    public void sendRaw(byte[] rawData) {
        sendRawData(rawData);
    }

    @Override
    public void flush() {
        if (null != sender) {
            // Message 2053 carries no items.
            sender.send(2053);
        }
    }

    @Override
    public void sendMicData(byte[] data) {
        if (null != sender) {
            // The fixed values 16000 and 1 go as items 0 and 1 ahead of the audio bytes.
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, 16000);
            ByteUtil.MessageItem item2 = new ByteUtil.MessageItem(1, 1);
            ByteUtil.MessageItem item3 = new ByteUtil.MessageItem(2, data);
            List<ByteUtil.MessageItem> msgs = new ArrayList<>();
            msgs.add(item1);
            msgs.add(item2);
            msgs.add(item3);
            sender.send(327681, msgs, true);
        }
    }

    @Override
    public void resume() {
        if (null != sender) {
            ByteUtil.MessageItem item1 = new ByteUtil.MessageItem(0, (byte) 1); //播放
            sender.send(458753, item1);
        }
    }

    @Override
    public void reset() {
        if (null != sender) {
            // Message 13 with no items, sent the same way in both modes.
            sender.send(13);
        }
    }

    @Override
    public void sendHeartbeat() {
        counter++;
        if (null != sender) {
            // The counter above is incremented before this null check.
            sender.sendHeartbeat(false);
        }
    }

    @Override
    public void close() {
        Logger.info("service", "cmd Restart");
        if (null != sender) {

            // Avoids queuing a second message 3 while one is still pending in the sender.
            if (!sender.isQueued(3)) {
                sender.send(3, false);
            } else {
                Logger.info("zj", " RESTART MSG ALREADY IN QUE!, SO SKIPPED.");
            }

        }
    }

    @Override
    public void requestVersion() {

        if (null != sender) {
            // The version request is 589829 in the newer mode and 259 otherwise.
            if (isUpt2Mode()) {
                sender.send(589829);
            } else {
                sender.send(259);
            }
        }
    }

    @Override
    public void requestBoxInfo() {

        // Box info exists only in the older mode, and the same test is made again here as in
        // onConnectionsReady.
        if (null != sender && !isUpt2Mode()) {
            sender.send(263);
        }
    }

    @Override
    public void requestState() {

        Logger.info("service", " reqZboxState mSender?null:" + (null == sender));
        if (null != sender) {
            isUpt2Mode();
            // Message 4 is used for the state request in both modes.
            sender.send(4, false);
        }

    }

    @Override
    public long getLastSendTime() {
        if (null != sender) {
            return sender.getLastActivity();
        }

        // -1 means no sender has been set up yet.
        return -1;
    }

    /**
     * The whole mode choice rests on this AppState test of the stored PID, set in
     * onConnectionsReady.
     */
    public boolean isUpt2Mode() {
        return AppState.getInstance().isPidGroup3();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("service", " UPT service onCreate ");
        running = true;

        // One main-looper handler is shared by ZboxConnection, AppState and every manager, so the
        // callbacks they post run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        logicManager = ZboxConnection.getInstance();
        logicManager.setHandler(handler);
        AppState.getInstance().setHandler(handler);
        // Lets ZboxConnection call the command methods of this service.
        logicManager.setProtocolSender(this);

        binder = new LocalBinder();

        audioDealer = AudioTaskDealer.getInstance();
        audioDealer.init(logicManager, this, handler);
        logicManager.setAudioListener(audioDealer);

        // Both loader handlers are created up front, and onConnectionsReady installs one of them
        // per connection.
        uptStateHandler = UpdateZloaderTask.getInstance();
        uptStateHandler.setCallback(logicManager);

        nptStateHandler = UpdateLoaderTask.getInstance();
        nptStateHandler.setCallback(logicManager);


        updateListener = RomTransferTask.getInstance();
        updateListener.setCallback(logicManager);
        logicManager.setUpdateListener(updateListener);

        viewListener = IdleTask.getInstance();
        viewListener.setCallback(logicManager);
        logicManager.setViewListener(viewListener);

        uptDispatcher = UptDispatcher.getInstance();
        uptDispatcher.setHandler(logicManager);

        nptDispatcher = MessageDispatcher.getInstance();
        nptDispatcher.setListener(logicManager);

        aoaManager = AoaManager.getInstance();
        aoaManager.init(this, handler, logicManager);
        logicManager.setClientListener(aoaManager);

        // Initialised last, so everything its callbacks touch, such as logicManager, the
        // dispatchers and the loader handlers, already exists.
        usbManager = UsbDeviceMonitor.getInstance();
        usbManager.init(this, handler, usbCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The monitor is stopped before running is cleared.
        usbManager.stop();
        running = false;
    }

    /**
     * Gives bound clients the shared ZboxConnection through its DeviceListener type.
     */
    public class LocalBinder extends Binder {

        public DeviceListener getManager() {
            return logicManager;
        }
    }


}
