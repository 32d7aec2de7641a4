package com.cyvivik.zbox.uptservice.task;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.view.ZboxUpdatingActivity;
import com.zjintelligent.commonlib.utils.log.Logger;

import app.listener.CommandSink;
import app.protocol.MessageParser;

/**
 * Loader handler of the NPT stack. No loader images ship for it, so canUpdate is false and the
 * version check opens the loader download screen instead of an update.
 */
public class UpdateLoaderTask implements ZboxConnection.LoaderListener {

    final static String TAG="UpdateLoaderTask";
    CommandSink callback;
    private UpdateProgressListener progressListener;

    private UpdateLoaderTask() {}

    private static UpdateLoaderTask INSTANCE = new UpdateLoaderTask();

    public static UpdateLoaderTask getInstance() {
        return INSTANCE;
    }

    public void setProgressListener(UpdateProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setCallback(CommandSink p) {
        callback=p;
    }

    @Override
    public void onSetup() {
        Logger.d(TAG, " onSetup, ");
    }

    @Override
    public void onUpdateDataRequest(MessageParser.UpdateDataReqMsg req) {
        Logger.d(TAG, " onUpdateDataRequest, msg"+req);
    }

    @Override
    public void onUpdateEnd(boolean needRestart) {
        Logger.d(TAG, " onUpdateEnd, needRestart:" + needRestart);
        if(needRestart){
            callback.close();
        }
    }

    @Override
    public void startUpdate() {
        Logger.d(TAG, " startUpdate, ");
    }

    @Override
    public boolean canUpdate() {
        return false;
    }

    @Override
    public void onReset() {
        ZboxUpdatingActivity.start(AppApplication.getInstance(),"updateZloader",null,null,"end");
    }

    @Override
    public void onUpdating() {
        Logger.d(TAG, " onUpdating, ");
    }
}
