/*
 * Animates a Bluetooth name badge. showAnimation makes layoutContainer square, and updateName
 * either widens it to fit a name or shrinks it back, while also showing or dismissing a notice
 * popup. Each width change comes from a FloatAnimator whose callbacks are posted to this view's
 * handler, so the cached containerParams are changed and reapplied on that handler's thread. The
 * name text and the progress border change only in each animator's onFinish, so they appear after
 * widening and disappear after shrinking. setVisibility(GONE) also hides borderView, while other
 * values leave it as it was.
 */
package com.cyvivik.zbox.wget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notice.PopupNoticeManager;
import app.util.SystemUtils;
import com.cyvivik.zbox2.R;

public class BtCarPlayAnimationView extends RelativeLayout{

    private LinearLayout layoutContainer;
    private TextView nameView;
    private BtProgressBorderAnimationView borderView;
    /**
     * Created with the view, so posted runnables run on the looper of the thread that constructed
     * it.
     */
    private Handler handler = new Handler();
    /**
     * Fetched once in init and then changed in place; each change takes effect only through
     * setLayoutParams.
     */
    private RelativeLayout.LayoutParams containerParams;
    private RelativeLayout.LayoutParams borderParams;
    private RelativeLayout animationContainer;
    /**
     * Used only to measure text; expandToText copies nameView's text size into it before each
     * measurement, and nothing else is copied.
     */
    private Paint paint;

    public BtCarPlayAnimationView(Context context) {
        this(context, null);
    }

    public BtCarPlayAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BtCarPlayAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * The target width is the measured text plus the left and right padding of nameView and
     * layoutContainer, plus animationContainer's width. Example: a 100 px text, paddings of 8, 8,
     * 4 and 4, and a 60 px animationContainer give 184, reached from the current width over 300
     * ms. The height is re-read on every frame, so only the width moves.
     */
    private void expandToText(final String text){
        paint.setTextSize(nameView.getTextSize());
        float textWidth = paint.measureText(text);
        int toValue = (int) (nameView.getPaddingLeft() + nameView.getPaddingRight() +
                layoutContainer.getPaddingLeft() + layoutContainer.getPaddingRight() +
                textWidth) + animationContainer.getWidth();
        FloatAnimator animator = new FloatAnimator(layoutContainer.getWidth(), toValue, 300);
        animator.setListener(new FloatAnimator.FloatListener(){

            @Override
            public void onUpdate(float value) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        containerParams.width = (int) value;
                        containerParams.height = layoutContainer.getHeight();
                        layoutContainer.setLayoutParams(containerParams);
                    }
                });
            }
            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Text and visibility are set only once the width animation has ended, so
                        // the name is never shown in a half-widened container; showBorder then
                        // sizes the border to animationContainer.
                        BtCarPlayAnimationView.this.nameView.setText(text);
                        BtCarPlayAnimationView.this.nameView.setVisibility(VISIBLE);
                        BtCarPlayAnimationView.this.showBorder();
                    }
                });
            }
        });
        animator.start();
    }
    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_bt_animation, this);
        this.layoutContainer = (LinearLayout) rootView.findViewById(R.id.ll_bt_animation);
        this.nameView = (TextView) rootView.findViewById(R.id.tv_bt_name);
        this.borderView = (BtProgressBorderAnimationView)rootView.findViewById(R.id.bt_Border_View);
        this.animationContainer = (RelativeLayout)rootView.findViewById(R.id.rl_bt_animation);
        this.borderParams = (RelativeLayout.LayoutParams) borderView.getLayoutParams();
        this.containerParams = (RelativeLayout.LayoutParams) layoutContainer.getLayoutParams();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(0);
    }

    /**
     * Shrinks the width down to the current height over 300 ms, the same square size showAnimation
     * sets. The name is cleared and hidden only at the end.
     */
    private void collapseText(){
        FloatAnimator animator = new FloatAnimator(layoutContainer.getWidth(), layoutContainer.getHeight(), 300);
        animator.setListener(new FloatAnimator.FloatListener(){

            @Override
            public void onUpdate(float value) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        containerParams.width = (int) value;
                        containerParams.height = layoutContainer.getHeight();
                        layoutContainer.setLayoutParams(containerParams);
                    }
                });
            }
            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BtCarPlayAnimationView.this.nameView.setText("");
                        BtCarPlayAnimationView.this.nameView.setVisibility(GONE);
                        BtCarPlayAnimationView.this.hideBorder();
                    }
                });
            }
        });
        animator.start();
    }

    /**
     * Sets layoutContainer's width to its current height, making it square; this is the same
     * collapsed size that collapseText shrinks to.
     */
    public void showAnimation(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                containerParams.width = layoutContainer.getHeight();
                containerParams.height = layoutContainer.getHeight();
                layoutContainer.setLayoutParams(containerParams);
            }
        });
    }
    /**
     * A null or empty name shrinks the badge, and any other name widens it to fit. Separately,
     * showNotice true shows a popup anchored on layoutContainer under the key btCpNotice, and
     * false dismisses the popup with that key.
     */
    public void updateName(final String name, boolean showNotice){
        if(TextUtils.isEmpty(name)){
            collapseText();
        }else{
            expandToText(name);
        }
        if(showNotice) {
            // The message is chosen from the language code: zh keeps the initial text, zh-tra uses
            // the traditional-script text, and every other value gets English.
            String lang = SystemUtils.getLanguage2();
            String notice = "请用iPhone连接此蓝牙";
            if ("zh".equals(lang)) {

            } else if ("zh-tra".equals(lang)) {
                notice = "請用iPhone連接此藍牙";
            } else {
                notice = "Please connect this Bluetooth with iPhone";
            }
            PopupNoticeManager.getInstance().showPopupAt("btCpNotice", layoutContainer, notice,true);
        }else{
            PopupNoticeManager.getInstance().dismissPopup("btCpNotice");
        }
    }

    @SuppressLint("WrongConstant")
    public void hideBorder(){
        if(borderView.getVisibility() != View.GONE){
            borderView.setVisibility(View.GONE);
        }
    }
    /**
     * Acts only when the border is not already visible, so repeated calls do not resize it. The
     * size comes from animationContainer and is also passed to setSize, which the border view
     * needs for its drawing rect and rotation centre.
     */
    @SuppressLint("WrongConstant")
    public void showBorder(){
        if(borderView.getVisibility() != View.VISIBLE) {
            borderParams.width = animationContainer.getWidth();
            borderParams.height = animationContainer.getHeight();
            borderView.setLayoutParams(borderParams);
            borderView.setSize(borderParams.width, borderParams.height);
            borderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void setVisibility(int visibility){
        super.setVisibility(visibility);
        if(visibility == GONE) {
            borderView.setVisibility(GONE);
        }
    }


}
