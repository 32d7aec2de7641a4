/*
 * Opens as a 1x1 window in the corner and finishes itself at the end of onCreate. It does nothing
 * when an app activity is already in front. Otherwise, if the open-app setting allows, it opens
 * the main screen right away or once boot recognition completes.
 */
package com.cyvivik.zbox.main.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox.uptservice.UPTDataService;
import com.zjintelligent.commonlib.utils.log.Logger;

public class UsbAtachActivity extends BaseActivity {

    Handler handler = new Handler();
    private void dealAttach() {
        Logger.log("zj", " dealAttach, ");
        if (ConfigManager.isOpenApp()) MainActivity.openMain(this);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("zj", " usbAct ");

        Window window = this.getWindow();
        window.setGravity(51);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = 0;
        wlp.y = 0;
        wlp.height = 1;
        wlp.width = 1;
        window.setAttributes(wlp);
        // Only another activity can be set here, since this one registers itself later, in
        // onStart.
        if (AppApplication.getTopActivity() != null) {
            Logger.log("zj", " UsbAtachActivity-onCreate, act vis, return! ");
            finish();
            return;
        }
        if(!AppState.getInstance().isBootRecCompleted()) {
            // poll every 2 seconds until boot recognition has completed
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Polling stops for good once an app activity is in front or the data service
                    // is running. It continues on the main-thread handler even after this activity
                    // has finished.
                    if(AppApplication.getTopActivity() == null && !UPTDataService.running) {
                        if(!AppState.getInstance().isBootRecCompleted()) {
                            handler.postDelayed(this, 2000);
                        } else {
                            dealAttach();
                        }
                    }
                }
            }, 2000);
        } else {
            this.dealAttach();
        }

        finish();
    }
}
