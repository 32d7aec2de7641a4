/*
 * Base class for the app's activities that sets the window mode and records the usable screen size
 * in AppState. It scales every layout inflated through setContentView(int) from a reference size
 * of 800 by 480. The window is fullscreen and immersive in landscape, and plain in portrait or
 * multi-window. onCreate must run before setContentView(int), since the scale comes from the size
 * stored during onCreate. onStart and onStop keep AppApplication's top activity current and
 * broadcast a foreground or background mode change when the first activity appears or the last one
 * leaves.
 */
package com.cyvivik.zbox.base;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.notice.ContextUtils;
import app.util.ViewUtil;

import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.main.view.MainActivity;
import com.cyvivik.zbox.main.view.UsbAtachActivity;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
    protected String className = getClass().getSimpleName();
    private List<Integer> viewIds = new ArrayList();
    protected float scale = 1.0F;

    /**
     * Defaults to landscape. detectOrientation flips both flags when the real display is taller
     * than it is wide.
     */
    boolean landscape = true;
    boolean portrait = false;

    private void clearSystemUiFlags() {
        this.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    private void applyScale(int sWidth, int sHeight, View vRoot) {
        float ratio = sWidth * 1.0F / sHeight;
        // 1.6666666 is 800/480, so wider screens scale by height and others by width, keeping the
        // 800x480 layout inside the screen. For example, 1280x720 gives a ratio of 1.78, so scale
        // = 720/480 = 1.5. 1024x768 gives 1.33, so scale = 1024/800 = 1.28.
        if (ratio > 1.6666666F) {
            this.scale = 1.0F * sHeight / 480.0F;
        } else {
            this.scale = 1.0F * sWidth / 800.0F;
        }

        ViewUtil.scaleViews(this.scale, vRoot);
        ConfigManager.setScale(this.scale);
    }

    private void updateDisplaySize(boolean forceRealSize) {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int statusBarHeight = this.getStatusBarHeight();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // In multi-window the real display size is compared with the window metrics. The same
        // height with a different width means the window splits the screen side by side and still
        // includes the status bar, so the status bar height is subtracted.
        if (forceRealSize && Build.VERSION.SDK_INT >= 17) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            screenWidth = displayMetrics.widthPixels;
            if (realSize.y == displayMetrics.heightPixels && realSize.x != screenWidth) {
                screenHeight = displayMetrics.heightPixels - statusBarHeight;
            } else {
                screenHeight = displayMetrics.heightPixels;
            }
        } else if (this.portrait) {
            screenHeight = displayMetrics.heightPixels - statusBarHeight;
        }

        AppState.getInstance().setScreenW(screenWidth);
        AppState.getInstance().setScreenH(screenHeight);
    }

    private void setImmersiveFlags() {
        short flags = 5894;
        // API 18 and below get a different flag set, and the chosen value is applied as-is to the
        // decor view.
        if (Build.VERSION.SDK_INT <= 18) {
            flags = 5892;
        }

        this.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is skipped for UsbAtachActivity and MainActivity; every other
        // activity plays it after finishing.
        if (!(this instanceof UsbAtachActivity) && !(this instanceof MainActivity)) {
            this.overridePendingTransition(R.anim.anim_base_activity_exit, R.anim.anim_base_activity_close);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.detectOrientation();
        // Multi-window drops the fullscreen and immersive flags and measures with the real display
        // size. Otherwise the window mode follows the orientation found above.
        if (this.isInMultiWindow()) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            this.clearSystemUiFlags();
            this.updateDisplaySize(true);
        } else {
            if (!this.landscape) {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                this.clearSystemUiFlags();
            } else {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.setImmersiveFlags();
            }

            this.updateDisplaySize(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("zj", "onResume: " + this.className);
        AppApplication.addTopActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("zj", " onStart, "+ this.className);
        // This check runs before the activity adds itself. A null top activity means no app
        // activity was in front, so this start brings the app to the foreground.
        if(AppApplication.getTopActivity() == null) {
            ContextUtils.sendModeBroadcast(AppApplication.getInstance().getApplicationContext(), "com.cyvivik.zbox.MODE_CHANGE", "MODE_APP_FOREGROUND");
        }
        AppApplication.addTopActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("zj", " onStop, "+ this.className);
        // Removal comes first so the check below sees whether another activity took over. If a
        // newer activity has already started, the slot holds it and no background broadcast is
        // sent.
        AppApplication.rmTopActivity(this);
        if(AppApplication.getTopActivity() == null) {
            ContextUtils.sendModeBroadcast(AppApplication.getInstance().getApplicationContext(), "com.cyvivik.zbox.MODE_CHANGE", "MODE_APP_BACKGROUND");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied each time the window regains focus, in landscape only.
        if (hasFocus) {
            this.checkFullScreen();
        }

    }

    @Override
    public void setContentView(int layoutResId) {
        View vRoot = LayoutInflater.from(this).inflate(layoutResId, null);
        this.setContentView(vRoot);
        // The id list is rebuilt for each layout, so calling this twice keeps only the ids of the
        // latest layout.
        this.viewIds.clear();

        ViewUtil.collectViewIds(vRoot, this.viewIds);

        this.applyScale(AppState.getInstance().getScreenW(), AppState.getInstance().getScreenH(), vRoot);

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        this.overridePendingTransition(R.anim.anim_base_activity_enter, R.anim.anim_base_activity_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.anim_base_activity_enter, R.anim.anim_base_activity_exit);
    }

    protected void checkFullScreen() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInMultiWindowMode()) {
            Logger.log("zj", "checkToFullScreen, in MultiWinMode return!");
        } else if(this.landscape) {
            this.setImmersiveFlags();
        }
    }

    public int getStatusBarHeight() {
        int status_bar_height = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, which leaves the height at 0.
        if(resourceId > 0) {
            status_bar_height = this.getResources().getDimensionPixelSize(resourceId);
        }

        return status_bar_height;
    }

    public boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInMultiWindowMode();
    }

    public void detectOrientation() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        // Below API 17 the point stays at 0,0, so the check below is false and the activity is
        // treated as landscape.
        if(Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(displaySize);
        }

        if(displaySize.y > displaySize.x) {
            this.landscape = false;
            this.portrait = true;
            ConfigManager.setVerticalScreen(true);
        } else {
            ConfigManager.setVerticalScreen(false);
        }

    }
}
