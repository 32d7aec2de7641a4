/*
 * Finds USB devices that can switch into accessory mode, switches them and opens the accessory
 * link, reporting each step to a UsbEventListener. scanDevices and attach broadcasts probe
 * devices; devices without permission are queued in devices and asked for permission one at a
 * time, each permission broadcast returning through onReceive to handlePermissionResult, which
 * asks for the next. connectDevice either reports an already-switched device or sends identity
 * strings and a start request so the device re-enumerates; a later attach or granted permission
 * for the accessory then calls startAoaSession, which claims the bulk interface and hands its
 * endpoints to onOpened. The open connection, device and interface are held until
 * releaseConnection.
 */
package com.cyvivik.zbox.manager.aoa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.notice.ContextUtils;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as a broadcast receiver by its owner; onReceive is the entry point for attach, detach
 * and permission results.
 */
public class UsbHelper extends BroadcastReceiver {
    // Android Open Accessory control requests and string indices
    private static final int USB_TYPE_VENDOR = 0x40;
    private static final int ACCESSORY_GET_PROTOCOL = 51;
    private static final int ACCESSORY_SEND_STRING = 52;
    private static final int ACCESSORY_START = 53;
    private static final int ACCESSORY_STRING_MANUFACTURER = 0;
    private static final int ACCESSORY_STRING_MODEL = 1;
    private static final int ACCESSORY_STRING_DESCRIPTION = 2;
    private static final int ACCESSORY_STRING_VERSION = 3;
    private static final int ACCESSORY_STRING_URI = 4;
    private static final int ACCESSORY_STRING_SERIAL = 5;
    private static final int GOOGLE_VID = 0x18D1;
    private static final int ACCESSORY_PID = 0x2D00;

    private Context context;

    private UsbManager usbManager;

    /**
     * These three fields describe the single open link; startAoaSession sets them together and
     * releaseConnection clears them together.
     */
    private UsbDevice connectedDevice = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface accessoryInterface = null;
    /**
     * Devices still waiting for permission, keyed by deviceKey; scanDevices replaces the contents
     * and handlePermissionResult removes entries as answers arrive. Two devices with the same key
     * collapse into one entry.
     */
    private HashMap<String, UsbDevice> devices = new HashMap<>();
    private UsbEventListener listener;

    public UsbHelper(Context context, UsbEventListener listener) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    /**
     * Searches the current system device list, not the pending map, so it returns null once the
     * device is detached; the first device whose key matches wins.
     */
    private UsbDevice findDevice(String key) {
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
            if (deviceKey(dev).equals(key)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * On API 21 and later the key is manufacturer and product name joined by a space, independent
     * of the bus path; a device reporting no names gets the text null in its key. Older releases
     * use the device path.
     */
    private String deviceKey(UsbDevice dev) {
        if (Build.VERSION.SDK_INT >= 21) {
            return dev.getManufacturerName() + " " + dev.getProductName();
        } else {
            return dev.getDeviceName();
        }
    }

    private void sendAccessoryString(UsbDeviceConnection connection, int which, String s) {
        // Each string is sent null-terminated in the platform default charset, with its string
        // index carried in the request's index field.
        byte[] bytes = (s + "\0").getBytes();
        int ret = connection.controlTransfer(USB_TYPE_VENDOR, ACCESSORY_SEND_STRING, 0, which, bytes, bytes.length, 10000);
        // A short transfer is only logged; switching continues with the remaining strings.
        if (ret != bytes.length) {
            Logger.error("zj", "Err:" + ret + "/" + which + "/" + s + ".");
        }
    }

    private void logDevice(String tag, UsbDevice dev) {
        Logger.info("zj", tag + ", vid:" + Integer.toHexString(dev.getVendorId()) + ", pid:" + Integer.toHexString(dev.getProductId()));
    }

    /**
     * Returns only the current grant; when asked, it also starts a permission request with the
     * app's own action, whose answer arrives later in onReceive, so false does not mean refusal.
     */
    private boolean checkPermission(UsbDevice dev, boolean reqPermission) {
        Logger.info("zj", " checkUsbPermision " + " vid:" + Integer.toHexString(dev.getVendorId()) + ", pid:" + Integer.toHexString(dev.getProductId()) + ", hasP:" + usbManager.hasPermission(dev) + ", toReq:" + reqPermission);
        if (usbManager.hasPermission(dev)) {
            return true;
        } else {
            if (reqPermission) {
                ContextUtils.requestUsbPermissionUntilGranted(context, AppState.getInstance().getHandler(), 0, 6000, dev, "com.zbox2.ACTION_USB_DEVICE_PERMISSION");
            }
        }
        return false;
    }

    private void handlePermissionResult(UsbDevice device, boolean success) {
        // The answered device leaves the pending map whatever the outcome.
        devices.remove(deviceKey(device));
        if (success) {
            UsbDevice dev = findDevice(deviceKey(device));
            // The re-lookup confirms the device is still attached before it is probed.
            if (dev != null && isAoaSupported(dev)) {
                if (listener != null) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(deviceKey(device));
                    Logger.info("zj", " notify, got devs.");
                    listener.onDevicesFound(list);
                }
            } else synchronized (devices) {
                for (UsbDevice dev2 : devices.values()) {
                    checkPermission(dev2, true);
                    break;
                }
            }
        }
    }

    /**
     * Matches the vendor constant with the base accessory product ID or offsets 1, 4 and 5 from
     * it; such devices are already in accessory mode and go straight to startAoaSession.
     */
    private boolean isAccessoryDevice(UsbDevice dev) {
        int vid = dev.getVendorId();
        int pid = dev.getProductId();
        return vid == GOOGLE_VID && (pid == ACCESSORY_PID || pid == ACCESSORY_PID + 1 || pid == ACCESSORY_PID + 4 || pid == ACCESSORY_PID + 5);
    }

    /**
     * Sends six identity strings and then the start request on its own connection; success only
     * means the request was accepted, and the device must drop off the bus and reappear as an
     * accessory device, picked up by onUsbAttached or the permission path.
     */
    private void switchToAoa(UsbDevice dev, boolean auto) {
        UsbDeviceConnection connection = usbManager.openDevice(dev);
        if (connection == null) return;

        String serial = "0720SerialNo.";
        int ret;

        // The auto flag picks one of two fixed identity sets; the serial keeps its initial value
        // unless the auto branch replaces it.
        if (auto) {
            Logger.info("UsbH", " toAoa, auto");
            sendAccessoryString(connection, ACCESSORY_STRING_MANUFACTURER, "Android");
            sendAccessoryString(connection, ACCESSORY_STRING_MODEL, "Android Auto");
            sendAccessoryString(connection, ACCESSORY_STRING_DESCRIPTION, "Android Auto");
            sendAccessoryString(connection, ACCESSORY_STRING_VERSION, "2.0.1");
            sendAccessoryString(connection, ACCESSORY_STRING_URI, "https://play.google.com/store/apps/details?id=com.google.android.projection.gearhead");

            serial = "HU-AAAAAA001";

        } else {//carlife
            Logger.info("UsbH", " toAoa, carlife");
            sendAccessoryString(connection, ACCESSORY_STRING_MANUFACTURER, "Baidu");
            sendAccessoryString(connection, ACCESSORY_STRING_MODEL, "CarLife");
            sendAccessoryString(connection, ACCESSORY_STRING_DESCRIPTION, "Baidu CarLife");
            sendAccessoryString(connection, ACCESSORY_STRING_VERSION, "1.0.0");
            sendAccessoryString(connection, ACCESSORY_STRING_URI, "http://carlife.baidu.com/");
        }

        sendAccessoryString(connection, ACCESSORY_STRING_SERIAL, serial);

        Logger.debug("zj", "Sending aoa start");
        // ret is the data length of a request with no data stage, so 0 means success and a
        // negative value means the transfer failed.
        ret = connection.controlTransfer(USB_TYPE_VENDOR, ACCESSORY_START, 0, 0, null, 0, 10000);
        if (ret != 0) {
            Logger.error("zj", " to aoa Error, rs:" + ret);
        } else {
            Logger.debug("zj", " TO AOA SUC. Wait to re-enumerate...");
        }
    }

    /**
     * Probes by asking the device for its accessory protocol version on interface 0, claimed with
     * force for the call and released before returning. A device answering version 0 is passed to
     * ConfigManager.addNonAoaDevice; a failed transfer returns false without that.
     */
    private boolean isAoaSupported(UsbDevice dev) {
        if (dev == null) {
            Logger.info("UsbH", " isSupportAoa, dev null, return!");
            return false;
        }
        UsbDeviceConnection conn = usbManager.openDevice(dev);
        if (conn == null) {
            Logger.info("UsbH", " isSupportAoa, usb open failed!");
            return false;
        }
        int intfaceCount = dev.getInterfaceCount();
        if (intfaceCount <= 0) {
            Logger.info("UsbH", " isSupportAoa, infaceCnt: " + intfaceCount + " , return!");
            conn.close();
            return false;
        }
        UsbInterface intf = dev.getInterface(0);
        if (!conn.claimInterface(intf, true)) {
            Logger.info("UsbH", " isSupportAoa, claim fail, return!");
            conn.close();
            return false;
        }
        int version;
        byte[] buf2 = new byte[2];
        int read = conn.controlTransfer(UsbConstants.USB_DIR_IN | USB_TYPE_VENDOR, ACCESSORY_GET_PROTOCOL, 0, 0, buf2, buf2.length, 10000);
        conn.releaseInterface(intf);
        conn.close();
        if (read != 2) {
            Logger.error("zj", "Error controlTransfer len: " + read);
            return false;
        }
        // The two reply bytes form a little-endian version: a reply of {2, 0} gives 0 << 8 | 2 =
        // 2, which passes the version >= 1 check.
        version = ((buf2[1] << 8) | buf2[0]);
        Logger.debug("zj", " aoaVer: " + version + ", vid:" + Integer.toHexString(dev.getVendorId()) + ", pid:" + Integer.toHexString(dev.getProductId()));
        if (version >= 1) {
            return true;
        } else {
            Logger.error("zj", "Not support aoa");
            ConfigManager.addNonAoaDevice(dev);
        }
        return false;
    }

    /**
     * Needs permission already granted; a null from openDevice ends it with false.
     */
    private boolean startAoaSession(UsbDevice dev) {
        Logger.info("zj", "onGetAoaReadyDev ");
        UsbEndpoint epReadFromAoa = null;
        UsbEndpoint epWriteToAoa = null;
        UsbInterface intf = null;
        int intfacewCnt = dev.getInterfaceCount();
        if (intfacewCnt <= 0) {
            return false;
        }

        Logger.info("zj", " onGetAoaReadyDev, has Permission: " + usbManager.hasPermission(dev));
        UsbDeviceConnection conn = usbManager.openDevice(dev);
        if (conn == null) {
            return false;
        }
        // Picks the first interface with vendor-specific class, subclass 0xff and protocol 0; intf
        // is reset each pass, so it is null after the loop unless a match broke out.
        for (int i = 0; i < intfacewCnt; i++) {
            intf = dev.getInterface(i);
            if (intf != null
                    && intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && intf.getInterfaceSubclass() == 0xff
                    && intf.getInterfaceProtocol() == 0x00) {
                break;
            }
            intf = null;
        }

        if (intf == null) {
            logDevice(" interface null", dev);
            return false;
        }
        if (!conn.claimInterface(intf, true)) {
            logDevice(" claimInterface Fail ", dev);
            return false;
        }

        UsbEndpoint tmpEpR = null;
        UsbEndpoint tmpEpW = null;
        int epCount = intf.getEndpointCount();
        // If the interface lists several endpoints in one direction, the last one is kept.
        for (int i = 0; i < epCount; i++) {
            UsbEndpoint tmp = intf.getEndpoint(i);
            if (tmp.getDirection() == UsbConstants.USB_DIR_IN) {
                tmpEpR = tmp;
                Logger.info("zj", " EP: in:" + tmpEpR.getAddress());
            } else if (tmp.getDirection() == UsbConstants.USB_DIR_OUT) {
                tmpEpW = tmp;
                Logger.info("zj", " EP: out:" + tmpEpW.getAddress());
            }
        }

        epReadFromAoa = tmpEpR;
        epWriteToAoa = tmpEpW;
        Logger.info("zj", " EP: in:" + epReadFromAoa.getAddress() + ", out:" + epWriteToAoa.getAddress());

        // The link state is stored before the listener is told, so the link can already be
        // released from inside onOpened.
        connectedDevice = dev;
        connection = conn;
        accessoryInterface = intf;
        if (listener != null) {
            listener.onOpened(conn, epReadFromAoa, epWriteToAoa);
        }
        return true;
    }

    private void onUsbAttached(UsbDevice dev) {
        // Without permission this only starts a request; a grant re-enters through onReceive,
        // where accessory devices go to startAoaSession and others to handlePermissionResult.
        if (!checkPermission(dev, true)) {
            Logger.info("zj", "onUsbAttach not permission");
            return;
        }
        if (isAccessoryDevice(dev)) {
            startAoaSession(dev);
        } else if (isAoaSupported(dev)) {
            if (listener != null) {
                ArrayList<String> list = new ArrayList<>();
                list.add(deviceKey(dev));
                Logger.info("zj", " notify, got devs.");
                listener.onDevicesFound(list);
            }
        } else {
            Logger.info("zj", "onUsbAttach not support AOA");
        }
    }

    private void onUsbDetached(UsbDevice dev) {
        Logger.info("zj", " onUsbDetach.");

        // Only the device that holds the open link closes it, matched by device name ignoring
        // case; releaseConnection then calls onClosed again.
        if (connectedDevice != null &&
                connectedDevice.getDeviceName() != null &&
                connectedDevice.getDeviceName().equalsIgnoreCase(dev.getDeviceName())) {
            if (listener != null) {
                listener.onClosed();
            }
            releaseConnection();
        }

        // Detach of an accessory-mode device is reported whether or not it held the link.
        if (isAccessoryDevice(dev)) {
            if (listener != null) {
                listener.onDeviceDetached(deviceKey(dev));
            }
        }
    }

    /**
     * Synchronized, so a release from the write path and one from a detach broadcast run one after
     * the other and the second finds nothing to close; listener.onClosed runs even when no link
     * was open.
     */
    public synchronized void releaseConnection() {
        Logger.info("zj", " releaseCurrConn");
        if (connectedDevice != null && connection != null) {
            connection.releaseInterface(accessoryInterface);
            connection.close();
            connectedDevice = null;
            connection = null;
            accessoryInterface = null;
        }
        listener.onClosed();
    }

    public void connectDevice(String usbKey, boolean doesAuto) {
        // An unknown key is ignored. An accessory-mode device is only reported through
        // onAccessoryDevice; any other device is switched, and its session starts only after it
        // re-enumerates.
        UsbDevice dev = findDevice(usbKey);
        if (dev == null) return;
        if (isAccessoryDevice(dev)) {
            listener.onAccessoryDevice(deviceKey(dev));
        } else {
            switchToAoa(dev, doesAuto);
        }
    }

    /**
     * Skips devices that ContextUtils supports or ConfigManager lists as non-accessory, probes
     * permitted devices now and makes the rest the new pending map. If any probed device
     * qualifies, the listener gets them all and no permission is requested; otherwise permission
     * is asked for one pending device, which starts the chain in handlePermissionResult.
     */
    public void scanDevices(boolean autoMode) {
        HashMap<String, UsbDevice> map = usbManager.getDeviceList();
        Iterator<String> devIterator = map.keySet().iterator();
        List<String> aoaSupportList = new ArrayList<>();
        Map<String, UsbDevice> checkedList = new HashMap<>();
        while (devIterator.hasNext()) {
            String devName = devIterator.next();
            UsbDevice dev = map.get(devName);
            logDevice(" tmp-dev", dev);
            if (ContextUtils.isSupportedUsbDevice(dev) || ConfigManager.isNonAoaDevice(dev)) {
                Logger.info("zj", " checkAoaSupportList, AOA NOT-SUPPORT-DEV, skipped ");
                continue;
            }
            if (checkPermission(dev, false)) {
                if (isAoaSupported(dev)) {
                    aoaSupportList.add(deviceKey(dev));
                }
            } else {
                logDevice("add to map ", dev);
                checkedList.put(deviceKey(dev), dev);
            }
        }
        synchronized (devices) {
            devices.clear();
            if (checkedList.size() > 0) {
                devices.putAll(checkedList);
            }
        }
        if (aoaSupportList.size() > 0) {
            listener.onDevicesFound(aoaSupportList);
        } else if (checkedList.size() > 0) {
            Iterator<UsbDevice> iterator = checkedList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice dev = iterator.next();
                logDevice("check-list ", dev);
                checkPermission(dev, true);
                break;
            }
        }
    }

    public void handleConnectionLost(boolean status) {
        // Reports the device key through onAccessoryDevice, then closes; onClosed is heard here
        // and again inside releaseConnection. Nothing happens when no link is open.
        if (connectedDevice != null) {
            listener.onAccessoryDevice(deviceKey(connectedDevice));
            listener.onClosed();
            releaseConnection();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        String action = intent.getAction();

        // Broadcasts are ignored unless AppState's isPidGroup1 check passes and
        // ConfigManager.getInitPhoneT is neither 1 nor 4; these checks run before the null-device
        // check.
        if (!AppState.getInstance().isPidGroup1()) {
            Log.i("zj", "onReceive usbDev, return. z2-devVer:" + AppState.getInstance().getPidCode());
            return;
        }

        if (ConfigManager.getInitPhoneT() == 1 || ConfigManager.getInitPhoneT() == 4) {
            Log.i("zj", " onReceive usbDev, return, ConfigManager.getInitPhoneT(): " + ConfigManager.getInitPhoneT());
            return;
        }

        if (dev == null) {
            return;
        }
        Logger.info("zj", " USB ACTION: " + action +
                ", vid:" + Integer.toHexString(dev.getVendorId()) +
                ", pid:" + Integer.toHexString(dev.getProductId()));

        // Filtered devices produce no events at all, so detaching one reaches neither
        // onUsbDetached nor the listener.
        if (ContextUtils.isSupportedUsbDevice(dev) || ConfigManager.isNonAoaDevice(dev)) {
            Logger.info("zj", " AOA NOT-SUPPORT-DEV, return. ");
            return;
        }
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            onUsbAttached(dev);
        } else if (action.equals("com.zbox2.ACTION_USB_DEVICE_PERMISSION")) {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // A granted accessory-mode device opens the link directly; a refusal, or a grant for
            // any other device, goes through handlePermissionResult.
            if (granted && isAccessoryDevice(dev)) {
                startAoaSession(dev);
            } else {
                handlePermissionResult(dev, granted);
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            onUsbDetached(dev);
        }
    }

    /**
     * Callbacks run on the thread that delivers the broadcast or on the caller of connectDevice,
     * scanDevices, releaseConnection or handleConnectionLost; UsbHelper does no thread switching
     * of its own.
     */
    interface UsbEventListener {
        void onClosed();

        void onOpened(UsbDeviceConnection connection, UsbEndpoint inEP, UsbEndpoint outEP);

        void onDeviceDetached(String aoaDev);

        void onDevicesFound(List<String> devices);

        void onAccessoryDevice(String devName);
    }
}
