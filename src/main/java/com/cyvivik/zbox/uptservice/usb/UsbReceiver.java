/*
 * Reads 512-byte transfers from a USB bulk IN endpoint on a background thread. Each transfer is
 * unpacked as a Packet, messages that span transfers are reassembled, and each completed message
 * goes to the Listener given to open. open stops any running reader, stores the connection and
 * endpoint, and starts a new thread. close asks the thread to stop, after which it calls the
 * listener's onBreak. Each thread has its own ReadFlag, so quitting an old thread does not touch
 * the new one.
 */
package com.cyvivik.zbox.uptservice.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.transfer.UsbTransport;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.Arrays;

/**
 * 接收器
 */
public  class UsbReceiver implements UsbTransport {
    /**
     * Static fields that every reader thread uses through readUsb; open replaces them.
     */
    private static UsbDeviceConnection connection;
    private static  UsbEndpoint inEndpoint;
    Listener listener;
    UsbReadThread readThread=null;
    private static UsbReceiver instance=new UsbReceiver();
    private UsbReceiver(){

    }
    public static UsbReceiver getInstance(){
        return instance;
    }
    private boolean isUptHeader(byte[] body){
        // "UPT"
        return (body[0]==85
                &&body[1]==80
                &&body[2]==84);
    }

    class UsbReadThread extends Thread{
        private ReadFlag stopFlag=new ReadFlag();
        /**
         * Copied when the thread object is built, which is after open has stored the new listener.
         */
        private Listener listener=UsbReceiver.this.listener;
        public void quit(){
            Logger.i("ur1","ReadDataThread...exit!!!");
            stopFlag.stopped =true;
        }
        public boolean isRunning(){
            return !stopFlag.stopped;
        }

        @Override
        public void run() {
            super.run();
            Logger.i("ur1",("ReadDataThread, begin "));
            // Kept across reads, so a message whose blocks continue in the next 512-byte transfer
            // keeps growing.
            Message2 msg=null;
            while (true){
                if (stopFlag.stopped)break;
                try{
                    final byte[] data = new byte[512];
                    readUsb(data, stopFlag);
                    if(stopFlag.stopped)break;
                    String headInfo="";
                    // A transfer that does not start with the three header bytes is skipped, and
                    // its first ten bytes are logged.
                    if(!isUptHeader(data)){
                        headInfo=" NOT UPT HEAD, data:"+ByteUtil.toHex(Arrays.copyOfRange(data,0,10));
                    }else{
                        Packet packet=new Packet(data);
                        // Passes only when the stated body length plus five fits within the 512
                        // bytes read.
                        if(packet.isValid()) {
                            while(true) {
                                if (stopFlag.stopped )break;
                                if( packet.isAtEnd())break;
                                // readMessage returns at a completed message or at the end of the
                                // packet; an incomplete message is carried to the next transfer.
                                msg=packet.readMessage(msg);
                                if(msg!=null&&msg.isComplete()){
                                    // Logging is skipped for the listed values, but every
                                    // completed message is still delivered.
                                    if (msg.readValue(2)!=1537
                                            &&msg.readValue(2)!=1793
                                            &&msg.readValue(2)!=769
                                            &&msg.readValue(2)!=2307
                                            &&msg.readValue(2)!=1282
                                            &&msg.readValue(2)!=514
                                            ){

                                        Logger.i("ur1"," <-- "+msg.describe());
                                    }
                                    listener.onMessage(msg);
                                    msg=null;
                                }
                            }
                        }else{
                            headInfo=" pack data Err! ";
                        }
                    }
                    if(!headInfo.isEmpty()){
                        Logger.i("ur1",headInfo);
                    }
                }
                catch (Exception e){
                    Logger.e("ur1",e);
                }

            }

            // Runs once per thread, after its stop flag is set.
            listener.onBreak();
            Logger.i("ur1",("ReadDataThread, exit"));
        }
    }


    @Override
    public void open(UsbDeviceConnection dataConnection, UsbEndpoint dataInEndpoint, UsbDeviceConnection connection2, UsbEndpoint inEndpoint2, Listener listener) {
        if(readThread!=null &&readThread.isRunning()){
            readThread.quit();
        }
        this.connection=dataConnection;
        this.inEndpoint=dataInEndpoint;
        this. listener=listener;
        readThread=new UsbReadThread();
        readThread.start();
    }
    @Override
    public boolean isRunning(){
        return readThread!=null&& readThread.isRunning();
    }

    @Override
    public void close(){
        if (readThread!=null){
            readThread.quit();
        }
    }
    /**
     * Retries while bulkTransfer returns a negative result (a 300 ms timeout or an error) until
     * data arrives or the thread stops. It returns true in every case; a stop or a missing
     * connection leaves data unfilled.
     */
    private boolean readUsb(byte[] data,ReadFlag flag){
        while (true){
            if (flag.stopped)break;
            if (connection==null)break;
            if (inEndpoint==null)break;
            int res=connection.bulkTransfer(inEndpoint,data,data.length,300);
            if(res>=0){
                break;
            }
        }

        return true;
    }

    class ReadFlag{
        public volatile boolean stopped=false;
    }
}
