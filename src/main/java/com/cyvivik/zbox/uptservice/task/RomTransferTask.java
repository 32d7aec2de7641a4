/*
 * Streams the bundled ROM image resource to the device in chunks through the command sink, under
 * the path "/dev/rom.img". setCallback must be called before sendRom; without a sink, the resource
 * is opened and closed with nothing sent. A failed-receive notice closes the sink, while a
 * successful one only logs.
 */
package com.cyvivik.zbox.uptservice.task;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox2.R;

import java.io.InputStream;

import app.listener.CommandSink;

public class RomTransferTask implements ZboxConnection.UpdateListener{
    /**
     * Upper bound on each chunk: 256 KiB, which is 262144 bytes.
     */
    private int chunkSize=256*1024;
    private RomTransferTask(){}
    private static RomTransferTask INSTANCE=new RomTransferTask();
    public static RomTransferTask getInstance(){
        return INSTANCE;
    }
    CommandSink callback;
    InputStream romStream;
    @Override
    public void onRomReceiveFailed() {
        Logger.d("RTransfTask", " onTransferFail, " );
        callback.close();
    }

    @Override
    public void setCallback(CommandSink p) {
        callback=p;
    }

    @Override
    public void onRomReceived() {
        Logger.d("RTransfTask", " onTransferDone, " );

    }

    @Override
    public void sendRom() {
        Logger.d("RTransfTask", " beginToTransfer... " );
        try {
            romStream= AppApplication.getInstance().getResources().openRawResource(R.raw.rom_img);
            if(romStream!=null&&callback!=null){
                byte[] romContent;
                do{
                    // Each chunk is the smaller of available() and chunkSize. For example, a 600
                    // KiB resource goes out as 256, 256 and 88 KiB, and then a zero-length array
                    // ends the loop. Data packets carry flag 0, and a final empty packet with flag
                    // 1 marks the end.
                    romContent = new byte[romStream.available() > chunkSize ? chunkSize : romStream.available()];
                    if(romContent.length>0) {
                        romStream.read(romContent);
                        callback.sendPacketAck("/dev/rom.img", romContent,(byte)0);
                    }

                }while ((romContent.length>0));
                callback.sendPacketAck("/dev/rom.img", new byte[0],(byte)1);
            }
            romStream.close();
        }catch (Exception e){
            Logger.e("RTransfTask",e);
        }
    }

}
