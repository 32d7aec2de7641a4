/*
 * Watches USB attach, detach and permission broadcasts, keeps only devices that pass the
 * supported-device check, then gets permission, opens and claims their vendor-specific interfaces
 * and hands the connections and bulk endpoints to a listener. The class is a singleton: init must
 * run first, because it stores the context, handler and listener, registers the receiver and scans
 * devices already plugged in. setupDevice fills the shared connection, interface and endpoint
 * fields, and releaseConnections clears them. checkLock and the checking flag keep device scans
 * from overlapping.
 */
package com.cyvivik.zbox.uptservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import app.navi.ui.AppState;
import app.notice.ContextUtils;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceMonitor {
    /**
     * The single shared instance; its fields stay null until init supplies the context, handler
     * and listener, so the receiver and the public methods depend on init having run.
     */
    private static final UsbDeviceMonitor instance = new UsbDeviceMonitor();
    UsbManager usbManager;
    Context context;
    UsbEventListener listener;
    Handler handler;
    /**
     * These handles are set by setupDevice and closed and nulled by releaseConnections;
     * checkConnectedDevices refuses to scan while either is non-null.
     */
    UsbDeviceConnection primaryConnection = null;
    UsbDeviceConnection secondaryConnection = null;
    UsbInterface primaryInterface = null;
    UsbInterface secondaryInterface = null;
    UsbEndpoint primaryInEndpoint = null;
    UsbEndpoint secondaryInEndpoint = null;
    UsbEndpoint primaryOutEndpoint = null;
    UsbEndpoint secondaryOutEndpoint = null;

    /**
     * Intents that carry no device are dropped before logging, and unsupported devices are only
     * logged. An attach notifies the listener and then asks for permission or opens the device; a
     * detach only notifies; a permission reply opens the device when access was granted.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if(usbDevice == null) return;
            Logger.info("usbc","onReceive, action:"+action+",vid:"+Integer.toHexString(usbDevice.getVendorId()) + ",pid:"+Integer.toHexString(usbDevice.getProductId()));
            if((ContextUtils.isSupportedUsbDevice(usbDevice))) {
                Logger.info("usbc"," match target usb ");
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onDeviceAttached(usbDevice);
                    requestPermissionOrOpen(usbDevice);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                {
                    listener.onDeviceDetached(usbDevice);
                }else if ("com.cyvivik.zbox.USB_PERMISSION".equals(action))
                {
                    // A reply without the grant extra defaults to false, so it is treated as
                    // refused.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if(granted && usbDevice != null)
                    {
                        Logger.debug("usbc", "EXTRA_PERMISSION_GRANTED !");

                        setupDevice(usbDevice);

                    }
                }
            }else
            {
                Logger.info("usbc","not the zbox....");
            }
        }
    };
    /**
     * checkLock makes the test of checking and the connections, and the setting of checking, one
     * step, so two concurrent calls cannot both start a scan.
     */
    private Object checkLock = new Object();
    private boolean checking = false;

    /**
     * Walks every interface, takes bulk endpoints from class 0xFF interfaces, opens a separate
     * connection for each matching interface, claims it, and finally reports to the listener. Any
     * open or claim failure returns early, so onConnectionsReady is not called.
     */
    private void setupDevice(UsbDevice usbDevice){
        // Only the in-endpoints are reset here; the out-endpoints and interfaces keep earlier
        // values until this pass overwrites them.
        secondaryInEndpoint = null;
        primaryInEndpoint = null;
        int usbIntfCount = usbDevice.getInterfaceCount();
        Logger.info("usbc", "get USB interface-CNT:" + usbIntfCount);

        // With zero interfaces the loop below runs no times, so after onError the method still
        // reaches the final onConnectionsReady call.
        if(usbIntfCount == 0){
            listener.onError(context.getResources().getString(R.string
                    .usb_err_notice));
        }
        // 部分设备使用第二个通道(subclass 0xF0)
        boolean dualChannelFlag = false;
        // For these known devices, subclass 0xF0 interfaces are also used, and the final report
        // puts the secondary channel into the listener's primary argument slots.
        if(ContextUtils.isKnownUsbDevice2(usbDevice) || ContextUtils.isKnownUsbDevice1(usbDevice)){
            dualChannelFlag = true;
        }

        for(int i=0;i<usbIntfCount;i++){
            UsbInterface usbInterface = usbDevice.getInterface(i);
            Logger.info("usbc", i  + ":" +usbInterface.getInterfaceClass() +":"+usbInterface.getInterfaceSubclass());
            // A class 0xFF, subclass 0xF0 interface on a device that is not dual-channel passes
            // this test, but neither inner branch matches it, so it is looked at yet neither
            // recorded nor opened.
            if(0xFF == usbInterface.getInterfaceClass() &&
               (0xFF == usbInterface.getInterfaceSubclass() ||
               0xF0 == usbInterface.getInterfaceSubclass())){
                //获取输入、输出端点Endpoint
                for(int k=0;k<usbInterface.getEndpointCount();k++){
                    UsbEndpoint curEndpoint = usbInterface.getEndpoint(k);
                    // Interrupt, control and isochronous endpoints are skipped; any bulk endpoint
                    // whose direction is not OUT is stored as the IN endpoint.
                    if(curEndpoint == null || curEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK){
                        continue;
                    }

                    // If an interface has several bulk endpoints in the same direction, the last
                    // one scanned is kept.
                    if(usbInterface.getInterfaceSubclass() == 0xFF) {
                        primaryInterface = usbInterface;
                        if ((curEndpoint.getDirection() == UsbConstants.USB_DIR_OUT )) {
                            Log.i("usbc", " set ep-out-1 subclass-" + usbInterface.getInterfaceSubclass());
                            primaryOutEndpoint = curEndpoint;
                        } else {
                            Log.i("usbc", " set ep-in-1 subclass-" + usbInterface.getInterfaceSubclass());
                            primaryInEndpoint = curEndpoint;
                        }
                    }else if(dualChannelFlag && usbInterface.getInterfaceSubclass() == 0xF0){
                        secondaryInterface = usbInterface;

                        if ((curEndpoint.getDirection() == UsbConstants.USB_DIR_OUT )) {
                           secondaryOutEndpoint = curEndpoint;
                        } else {
                           secondaryInEndpoint = curEndpoint;
                            Log.i("usbc", " set ep-in-2 subclass:" + usbInterface.getInterfaceSubclass());
                        }
                    }
                }

                if(usbInterface.getInterfaceSubclass() == 0xFF){
                    // Each matching interface gets its own openDevice call, so a dual-channel
                    // device ends up with two connections to the same device.
                    primaryConnection = usbManager.openDevice(usbDevice);
                    if(primaryConnection == null){
                        Logger.error("usbc", "USB open FAILED !!");
                        return;
                    }
                    Log.i("usbc", " conn1:"+ primaryConnection.hashCode());
                    // Passing true forces the claim even if a kernel driver holds the interface.
                    if(primaryConnection.claimInterface(usbInterface, true)) {
                        Logger.debug("usbc","USB OPEN SUCCESS! ");
                    }else{
                        Logger.error("usbc", "USB CHANNEL OPEN FAILED! ");
                        // After a claim failure the listener hears that the connection closed, and
                        // setup stops without reporting any endpoints.
                        primaryConnection.close();
                        listener.onConnectionClosed();
                        return;
                    }
                }else if(dualChannelFlag && usbInterface.getInterfaceSubclass() == 0xF0){
                    secondaryConnection = usbManager.openDevice(usbDevice);
                    if(secondaryConnection == null){
                        Logger.error("usbc", "USB open FAILED !!");
                        return;
                    }
                    Log.i("usbc", " conn2:"+ secondaryConnection.hashCode());
                    if(secondaryConnection.claimInterface(usbInterface, true)) {
                        Logger.debug("usbc","USB OPEN SUCCESS! ");
                    }else{
                        Logger.error("usbc", "USB CHANNEL OPEN FAILED! ");
                        secondaryConnection.close();
                        listener.onConnectionClosed();
                        return;
                    }
                }
            }else{
                Logger.info("usbc", " USB-CLASS/SUBCLASS not MATCH!, continue!");
            }
        }

        // Example: a known device with subclass 0xFF and 0xF0 interfaces opens both, but only the
        // 0xF0 connection and its endpoints are passed, in the first and out slots, with the
        // second pair null.
        if(dualChannelFlag){
            listener.onConnectionsReady(secondaryConnection,secondaryInEndpoint,
                    null,null,secondaryOutEndpoint,usbDevice.getProductId());
        }else {
            // In this mode no 0xF0 interface is opened, so the second connection and endpoint
            // passed here are whatever values the fields already hold.
            listener.onConnectionsReady(primaryConnection, primaryInEndpoint,
                    secondaryConnection, secondaryInEndpoint, primaryOutEndpoint, usbDevice.getProductId());
        }
    }

    /**
     * When access is already held the device is opened at once. Otherwise the check is repeated
     * after 1000 ms on the handler, and if access is still missing the request goes through the
     * helper with the custom action, so the answer comes back through the receiver's permission
     * branch.
     */
    private void requestPermissionOrOpen(final UsbDevice usbDevice){
        if(usbManager.hasPermission(usbDevice))
        {
            Logger.info("usbc"," HAS_Permission_ACCESS_ZBOX...");
            setupDevice(usbDevice);
        }else{
            Logger.info("usbc", "NO_Permission_ACCESS_ZBOX");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("usbc"," topAct:"+ AppApplication.getTopActivity() + ", hasPermission:"+usbManager.hasPermission(usbDevice));
                    if(usbManager.hasPermission(usbDevice))
                    {
                        setupDevice(usbDevice);
                    }else {
                        ContextUtils.requestUsbPermissionUntilGranted(context, AppState.getInstance().getHandler(), 0, 6000, usbDevice, "com.cyvivik.zbox.USB_PERMISSION");
                    }
                }
            }, 1000);
        }
    }

    public static UsbDeviceMonitor getInstance()
    {
        return instance;
    }

    /**
     * Both connections are handled the same way: the claimed interface is released first, then the
     * connection is closed.
     */
    private void releaseConnections(){
        Logger.info("usbc","+++++++++++++++++++++++++++++releaseUsbConn ...start.");
        // An interface is released only when both its connection and the interface are set, and
        // each connection is closed. Afterwards the references are dropped so
        // checkConnectedDevices can scan again.
        if(primaryConnection != null){
            if(primaryInterface != null) {
                primaryConnection.releaseInterface(primaryInterface);
                primaryInterface = null;
            }

            primaryConnection.close();
            primaryConnection = null;
        }

        if(secondaryConnection != null){
            if(secondaryInterface != null) {
                secondaryConnection.releaseInterface(secondaryInterface);
                secondaryInterface = null;
            }
            secondaryConnection.close();
            secondaryConnection = null;
        }
        Logger.info("usbc","+++++++++++++++++++++++++++++releaseUsbConn ...end.");
    }

    /**
     * Scans only when no scan is running and no connection is open. A transfer type of 1 skips
     * enumeration. Every supported device in the list goes through requestPermissionOrOpen, so
     * with several such devices each later setup overwrites the shared fields.
     */
    private void checkConnectedDevices(){
        synchronized (checkLock) {
            if (checking || secondaryConnection != null || primaryConnection != null) {
                Logger.info("usbc","isChecking or connected.");
                return;
            }
            checking = true;
        }

        UsbDevice usbDevice = null;
        if(AppState.getInstance().getTransferType() != 1){
            HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
            Logger.info("usbc", "foreach USB list , usbCnt:" + devList.size());
            Iterator<UsbDevice> devIter = devList.values().iterator();
            while (devIter.hasNext()) {

                usbDevice = devIter.next();
                Logger.info("usbc", "USB n:" + usbDevice.getDeviceName()+", "+ Integer.toHexString(usbDevice.getVendorId()) + ":" + Integer.toHexString(usbDevice.getProductId()));
                if ((ContextUtils.isSupportedUsbDevice(usbDevice))) {
                    requestPermissionOrOpen(usbDevice);
                }
            }
        }
        // The flag is cleared even when the transfer-type check skipped the scan, so a later call
        // can scan again.
        checking = false;
        Logger.info("usbc", "toCheckUsbList, end");
    }

    /**
     * Relies on the context stored by init; the custom permission action is added so replies to
     * permission requests reach this receiver.
     */
    public void registerReceiver(){
        Logger.info("usbc","reg UsbReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.cyvivik.zbox.USB_PERMISSION"); //请求监听
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * The fields are set before the receiver is registered, because its callbacks use the listener
     * and usbManager; the scan runs last so devices already attached are also picked up.
     */
    public void init(Context ctx,Handler _handler,UsbEventListener _listener){
        context = ctx;
        handler = _handler;
        listener = _listener;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        registerReceiver();
        checkConnectedDevices();
    }

    /**
     * Closes the connections but leaves the receiver registered, while stop does the opposite;
     * both do nothing if init never set a context.
     */
    public void release(){
        if(context == null){
            Logger.info("usbc", " ctx null Err!");
            return ;
        }
        releaseConnections();
    }

    public void stop(){
        if(context == null){
            Logger.info("usbc", " ctx null Err!");
            return ;
        }
        unregisterReceiver();
    }

    /**
     * Unlike stop, this has no context check, so it depends on init having run.
     */
    public void unregisterReceiver(){
        Logger.info("usbc"," unReg UsbReceiver ");
        context.unregisterReceiver(usbReceiver);
    }

    /**
     * USB事件监听接口.
     */
    public interface UsbEventListener {
        public void onConnectionClosed();
        public void onDeviceAttached(UsbDevice device);
        /**
         * Order of arguments: first connection with its in-endpoint, second connection with its
         * in-endpoint, then the out-endpoint that belongs to the first connection, and the
         * device's product id.
         */
        public void onConnectionsReady(UsbDeviceConnection primaryConn,UsbEndpoint primaryInEndpoint, UsbDeviceConnection secondaryConn,UsbEndpoint secondaryInEndpoint,UsbEndpoint primaryOutEndpoint,int productId);
        public void onError(String err);
        public void onDeviceDetached(UsbDevice device);
    }
}
