/*
 * Draws a round call knob with a pulsing green circle on the right behind the called icon and a
 * red circle with the break icon on the left. The pulse is driven by a FloatAnimator, with this
 * view as its listener. setVisibility(VISIBLE) builds and starts a new animator; each update
 * stores the value in radiusFactor and redraws. Each finish resets the factor to 1 and restarts
 * the same animator 500 ms later through the handler. Hiding or detaching the view cancels a
 * running animator and removes any pending restart.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** 
* @Description  电话旋钮控制区域
 */  
public class KnobPhoneCallView extends View implements FloatAnimator.FloatListener {

    private Paint arcPaint, greenPaint;
    private Bitmap breakBitmap, calledBitmap;
    //整个View的范围，外圈描边的范围，接听图标的范围，挂断图标的范围
    private RectF
    		outerRect,
    		ringRect,
    		calledRect,
    		breakRect;
    /** 描边宽度，绿色圆的半径因子 */
    private float strokeWidth = 2, radiusFactor = 50;
    private int viewWidth, viewHeight, animDuration = 2000;

    private FloatAnimator animator;
    private Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            animator.start();
        }
    };
    private Handler handler = new Handler();

    public KnobPhoneCallView(Context context) {
        super(context);
        initPaints();
    }

    public KnobPhoneCallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attributes are read by index for stroke width, radius factor and animation length,
     * keeping the field defaults when absent; the one-argument constructor skips them.
     */
    public KnobPhoneCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KnobPhoneCallView);
        strokeWidth = typedArray.getDimension(0, strokeWidth);
        radiusFactor = typedArray.getFloat(1, radiusFactor);
        animDuration = typedArray.getInteger(2, animDuration);
        typedArray.recycle();

        initPaints();
    }

    /**
     * 保留4位小数点
     *
     * @param arg1 分子
     * @param arg2 除数
     */
    public float safeDivide(float arg1, float arg2) {
        // BigDecimal division rounded HALF_UP to 4 places, for example 10/3 gives 3.3333; a zero
        // divisor throws ArithmeticException instead of giving infinity.
        BigDecimal bl1 = new BigDecimal(arg1);
        BigDecimal bl2 = new BigDecimal(arg2);
        return bl1.divide(bl2, 4, RoundingMode.HALF_UP).floatValue();
    }

    @Override
    public void onFinish() {
        // Restarts only when the animator has stopped: the circle snaps back to factor 1 and
        // animRunnable calls start again after 500 ms, looping the pulse.
        if (!animator.isRunning()) {
            radiusFactor = 1;
            postInvalidate();
            handler.postDelayed(animRunnable, 500);
        }
    }

    @Override
    public void onUpdate(float value) {
        radiusFactor = value;
        postInvalidate();
    }

    public void drawKnob(Canvas canvas) {
        // In this layer, the filled half-wedges and inner circle, XORed with the full disc, leave
        // only the right quarter-wedge outside the inner circle, which then clips the green
        // circle.
        canvas.saveLayer(0, 0, viewWidth, viewHeight, arcPaint, Canvas.ALL_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

        arcPaint.setAntiAlias(false);
        setFillPaint();
        //画填充的两个半圆
        canvas.drawArc(outerRect, 45, 180, true, arcPaint);
        canvas.drawArc(outerRect, 135, 180, true, arcPaint);
        //中间的圆
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 4, arcPaint);

        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));//与整圆异或
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, arcPaint);
        arcPaint.setXfermode(null);

        arcPaint.setAntiAlias(true);

        // A new full-size bitmap is allocated on each draw to hold the green circle before it is
        // composited.
        Bitmap srcBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas srcCanvas = new Canvas(srcBitmap);
        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));//只保留与已画区域相交的部分

        // Radius is radiusFactor*w/12. With the animation from 1 to 3√2 and w=240, it grows from 20
        // to about 84.85. SRC_IN keeps only the part inside the wedge.
        srcCanvas.drawCircle(viewWidth * 7 / 8, viewHeight / 2, safeDivide(radiusFactor * viewWidth, 12), greenPaint);

        canvas.drawBitmap(srcBitmap, 0, 0, arcPaint);

        arcPaint.setXfermode(null);

        canvas.drawBitmap(calledBitmap, null, calledRect, arcPaint);

        //画红色的挂断区域
        arcPaint.setColor(getResources().getColor(R.color.red_ff3325));
        // The circle is centered at w/8 with radius w/12 and uses the shared paint, which is
        // switched back to yellow after the icon.
        canvas.drawCircle(viewWidth / 8, viewHeight / 2, viewWidth / 12, arcPaint);
        //画挂断的图标
        canvas.drawBitmap(breakBitmap, null, breakRect, arcPaint);
        arcPaint.setColor(getResources().getColor(R.color.yellow_fe6100));
        // A second layer holds the yellow outline, so the CLEAR below erases the center only in
        // this layer and not the fills drawn before it.
        canvas.saveLayer(0, 0, viewWidth, viewHeight, arcPaint, Canvas.ALL_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

        setStrokePaint();

        //画外圈黄色描边
        canvas.drawArc(ringRect, 0, 360, false, arcPaint);
        //画两个半圆的分隔线
        canvas.drawArc(ringRect, 45, 180, true, arcPaint);
        // Stroked arcs with useCenter also draw their two radii, so these two arcs give the
        // diagonal dividers.
        canvas.drawArc(ringRect, 135, 180, true, arcPaint);

        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        setFillPaint();
        //清除中间的圆
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 4, arcPaint);
        arcPaint.setXfermode(null);

        setStrokePaint();
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 4 - strokeWidth / 2, arcPaint);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 12 - strokeWidth / 2, arcPaint);
    }

    public void stopAnimation() {
        // The listener is released only when the animator was running; the pending restart is
        // removed in every case, since it would otherwise start the animator again.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator.releaseListener();
        }
        if (handler != null && animRunnable != null) {
            handler.removeCallbacks(animRunnable);
        }
    }

    public void initPaints() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(getResources().getColor(R.color.yellow_fe6100));

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(getResources().getColor(R.color.green_48e963));

        calledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_knob_phone_called);
        breakBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_knob_phone_break);
    }

    public void setStrokePaint() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
    }

    public void setFillPaint() {
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setStrokeWidth(0);
    }

    public void startAnimation() {
        // A new animator is built on each call, running the factor from 1 to 3√2 (about 4.243)
        // over animDuration, 2000 ms unless set by attribute.
        animator = new FloatAnimator(1, (float) (Math.sqrt(2) * 3), animDuration);
        animator.setListener(this);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawKnob(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The icon rects use the width for both axes, so the icons sit at the vertical center only
        // when the view is square.
        viewWidth = getWidth();
        viewHeight = getHeight();

        outerRect = new RectF(0, 0, viewWidth, viewHeight);

        ringRect = new RectF(strokeWidth / 2, strokeWidth / 2, viewWidth - strokeWidth / 2, viewHeight - strokeWidth / 2);
        // With w=240 and integer division, calledRect spans 200 to 220 across and 110 to 130 down,
        // a 20 px square around the green circle's center at (210, 120).
        calledRect = new RectF(viewWidth * 5 / 6, viewWidth * 11 / 24, viewWidth * 11 / 12, viewWidth * 13 / 24);
        breakRect = new RectF(viewWidth / 12, viewWidth * 73 / 150, viewWidth / 6, viewWidth * 77 / 150);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    /** 
     * @Description  显示时开始动画，隐藏时停止动画
    */  
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each VISIBLE call starts a new animator; any other value stops it.
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

}
