package com.cyvivik.zbox.uptservice.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.cyvivik.zbox.uptservice.util.ByteUtil.MessageItem;

import java.util.List;

/**
 * Queues messages to the box and writes them to the bulk OUT endpoint.
 */
public interface MessageSender {

    interface Callback {
        void onClosed();
    }

    void setup(UsbEndpoint endpoint, UsbDeviceConnection connection, Callback callback);

    void startSender();

    void stop();

    void send(int msgId);

    void send(int msgId, boolean droppable);

    void send(int msgId, MessageItem item);

    void send(int msgId, List<MessageItem> items);

    void send(int msgId, List<MessageItem> items, boolean droppable);

    void sendHeartbeat(boolean droppable);

    boolean isQueued(int msgId);

    long getLastActivity();
}
