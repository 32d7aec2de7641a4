/*
 * Sends up to four bundled boot images to the device one after another, driven by messages from
 * the connection. onUpdating queues the non-empty images, opens the first and announces its name,
 * size and MD5. Each data request then returns the next chunk. onSetup closes the finished stream
 * and announces the next image, or flushes the sink when none remain. setCallback must run before
 * onUpdating, startUpdate or onSetup, since they use the sink without a null check.
 */
package com.cyvivik.zbox.uptservice.task;

import android.app.Activity;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.view.ZboxUpdatingActivity;
import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.listener.CommandSink;
import app.protocol.MessageParser;
import app.util.SystemUtils;

public class UpdateZloaderTask implements ZboxConnection.LoaderListener {

    CommandSink callback;
    private UpdateProgressListener progressListener;
    /**
     * Pairs a raw resource id with the file name announced to the device.
     */
    class ZloaderImage{
        int resId;
        String fileName;
        ZloaderImage(int res,String fn){
            resId=res;
            fileName=fn;
        }
        /**
         * Opens the resource only to read available(), and closes it. Returns 0 on error, which
         * drops the image from the list.
         */
        public int size(){
            try (InputStream imgStream=AppApplication.getInstance().getResources().openRawResource(resId)) {
                return imgStream.available();
            } catch (IOException e) {
                Logger.e(TAG, e);
                return 0;
            }

        }

        /**
         * Opens its own stream, so the digest does not consume imageStream, which openNextFile has
         * already positioned for reading.
         */
        public String md5(){
            InputStream imgStream=AppApplication.getInstance().getResources().openRawResource(resId);
            String md5 = SystemUtils.md5OfStream(imgStream);
            try {
                imgStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e);
            }
            Logger.d(TAG, " beginToTransfer, md5:" + md5);
            return md5;
        }
    }

    final static String TAG="UpdateZloaderTask";
    //待更新列表
    private List<ZloaderImage> allFiles;
    /**
     * Images not yet opened; rebuilt from allFiles on each onUpdating and cleared by onUpdateEnd
     * and onReset.
     */
    private List<ZloaderImage> pendingFiles;
    private ZloaderImage currentFile;
    private InputStream imageStream;

    //当前读取状态
    private int totalBytes=0;
    /**
     * readBytes counts the bytes handed out for the current image, against totalBytes, the
     * available() value taken when it was opened.
     */
    private int readBytes=0;
    private int fileIndex=0;


    /**
     * Returns up to len bytes. onFileRead fires while nothing has been read yet, because available
     * still equals the total. onFileEnd fires when nothing remains, and an empty array is returned
     * in that case. After an IOException the result may be null.
     */
    private byte[] readChunk(int len) {
        byte[] romContent=null;
        try {
                int readable = imageStream.available();
                if (readable == totalBytes) {
                    if (progressListener != null)
                        progressListener.onFileRead(fileIndex);
                }
                if(readable == 0){
                    romContent=new byte[0];
                    if (progressListener != null)
                        progressListener.onFileEnd(fileIndex);
                }else {
                    romContent = new byte[readable > len ? len : readable];
                    imageStream.read(romContent);
                    readBytes += romContent.length;
                    Logger.d("UpdateZloaderTask", " readData, process: " + readBytes + "/" + totalBytes);
                    if (progressListener != null)
                        progressListener.onProgress(fileIndex, totalBytes, readBytes);
                }

        } catch (IOException e) {
            Logger.e(TAG, e);
        }

        return romContent;

    }

    //开始下一个文件，读取文件状态
    private boolean openNextFile() {
        Logger.d("UpdateZloaderTask", " checkIfHasNextFile, ");
        boolean hasNextFile = false;
        if (pendingFiles != null && pendingFiles.size() > 0) {
            currentFile = pendingFiles.remove(0);
            if (currentFile != null) {
                try {
                    imageStream = AppApplication.getInstance().getResources().openRawResource(currentFile.resId);
                    readBytes = 0;
                    totalBytes = imageStream.available();
                    fileIndex=allFiles.size()-pendingFiles.size();
                    hasNextFile = true;
                    Logger.d("UpdateZloaderTask", " checkIfHasNextFile, fileName:" + currentFile.fileName + ",size:" + totalBytes);
                } catch (Exception e) {
                    Logger.e("UpdateZloaderTask", e);
                }
            }

        }
        return hasNextFile;
    }

    /**
     * Images whose size reads 0, whether empty or unreadable, are left out, so canUpdate may be
     * false and indices count only the included images.
     */
    private UpdateZloaderTask() {
        allFiles = new ArrayList<>();
        ZloaderImage uboot = new ZloaderImage(R.raw.uboot_img, "uboot.img");
        ZloaderImage trust = new ZloaderImage(R.raw.trust_img, "trust.img");
        ZloaderImage boot = new ZloaderImage(R.raw.boot_img, "boot.img");
        ZloaderImage rootfs = new ZloaderImage(R.raw.rootfs_img, "rootfs.img");
        if (uboot.size() > 0)
            allFiles.add(uboot);
        if (trust.size() > 0)
            allFiles.add(trust);
        if (boot.size() > 0)
            allFiles.add(boot);
        if (rootfs.size() > 0)
            allFiles.add(rootfs);

    }

    private static UpdateZloaderTask INSTANCE = new UpdateZloaderTask();

    public static UpdateZloaderTask getInstance() {
        return INSTANCE;
    }

    /**
     * Runs after the device has set up one image: the current stream is closed, then the next
     * image is announced or, with none left, the sink is flushed.
     */
    @Override
    public void onSetup() {
        Logger.d(TAG, " onUpdateDone, ");
        try {
            if (imageStream != null)
                imageStream.close();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        if(this.openNextFile()){
            String md5=currentFile.md5();
            callback.sendFileInfo(currentFile.fileName, totalBytes, md5);
        }else {
            callback.flush();
        }
    }

    @Override
    public void onUpdateDataRequest(MessageParser.UpdateDataReqMsg req) {
        Logger.d("UpdateZloaderTask", " onGetZloaderImgReq, msg"+req);
        // At the end of an image, buf is empty, and it is still sent as the reply.
        byte[] buf=this.readChunk(req.length);
            callback.sendRaw(buf);
    }

    @Override
    public void setCallback(CommandSink p) {
        callback=p;
    }

    public void setProgressListener(UpdateProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Clears progress and the queue so that a later onSetup finds no next image and flushes;
     * needRestart also closes the sink.
     */
    @Override
    public void onUpdateEnd(boolean needRestart) {
        Logger.d(TAG, " onUpdateFail, needRestart:" + needRestart);
        currentFile=null;
        totalBytes=0;
        readBytes=0;
        if(pendingFiles!=null)
            pendingFiles.clear();
        if(needRestart){
            callback.close();
        }

    }

    @Override
    public void startUpdate() {
        Logger.d(TAG, " beginToUpdate, ");
        callback.startSession();
    }

    @Override
    public boolean canUpdate() {
        return allFiles.size()>0;
    }

    /**
     * Shows the updating screen in its "end" state and drops any images still pending.
     */
    @Override
    public void onReset() {
        ZboxUpdatingActivity.start(AppApplication.getInstance(),"updateZloader",null,null,"end");
        if(this.pendingFiles!=null) {
            this.pendingFiles.clear();
        }
    }

    /**
     * Finishes the top activity unless it is the main or updating screen, shows the updating
     * screen in its "begin" state, then announces the first image if there is one.
     */
    @Override
    public void onUpdating() {
        Logger.d(TAG, " onUpdating, ");
        Activity topAct=AppApplication.getTopActivity();
        if (topAct != null && !(topAct instanceof MainActivity)&&!(topAct instanceof ZboxUpdatingActivity)) {
            Logger.d(TAG, "updating page show, close:" + topAct);
            topAct.finish();
        }
        ZboxUpdatingActivity.start(AppApplication.getInstance(),"updateZloader",null,null,"begin");
        //开始
        if(allFiles!=null&&allFiles.size()>0){
            pendingFiles=new ArrayList<>();
            pendingFiles.addAll(allFiles);
            if(this.openNextFile()){
                String md5=currentFile.md5();
                callback.sendFileInfo(currentFile.fileName, totalBytes, md5);
            }
        }
    }
}
