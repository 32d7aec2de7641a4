package com.cyvivik.zbox.uptservice.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.cyvivik.zbox.uptservice.util.ByteUtil;

/**
 * Reads message bodies from the bulk IN endpoint(s) and hands them to the listener.
 */
public interface UsbTransport {

    interface Listener {
        void onMessage(ByteUtil.Message2 msg);

        void onBreak();
    }

    void open(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbDeviceConnection connection2, UsbEndpoint inEndpoint2, Listener listener);

    boolean isRunning();

    void close();
}
