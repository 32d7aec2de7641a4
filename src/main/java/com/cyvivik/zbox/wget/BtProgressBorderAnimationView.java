/*
 * Draws a white stroked ring animation that redraws itself every 80 ms. progress climbs in
 * 30-degree steps from 0 to 360, then from 360 past 720, and then starts over at 0. The drawing
 * rect and the rotation centre both come from the size given to setSize. setSize must therefore be
 * called before the view's size changes, because onSizeChanged builds rect from those fields.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

public class BtProgressBorderAnimationView extends View {
    private RectF rect;
    private Paint paint;
    private float strokeWidth = 3.0f;
    /**
     * Degrees added to progress per frame, and also the angle each small arc is rotated by.
     */
    private float segamentLength = 30;
    /**
     * Largest sweep, in degrees, that any single small arc reaches.
     */
    private float sweepMax = 30.0f;
    private int width, height;
    private int frameDelay = 80;
    private float progress = 0.0f;
    /**
     * Cleared when progress hits exactly 360. That frame then draws with 330, and the next frame
     * resumes at 390 in the second half.
     */
    private boolean phaseFlag = true;

    Handler handler = new Handler();
    public BtProgressBorderAnimationView(Context context) {
        super(context);
        initPaint();
    }

    public BtProgressBorderAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BtProgressBorderAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BtCircleAnimationView);
        // Reads index 0 of the BtCircleAnimationView styleable as a dimension; when it is absent
        // the stroke stays at 3.
        this.strokeWidth = ta.getDimension(0, this.strokeWidth);
        ta.recycle();
        initPaint();
    }

    private void initPaint() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(strokeWidth);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * In the first half (progress up to 360) it draws the ring from progress to 360, plus one
     * small arc every 30 degrees up to progress, with sweeps growing toward 30; at progress 60
     * those sweeps are 10, 20 and 30. In the second half it draws a solid arc of progress - 360,
     * then arcs growing from 0 toward 30 over the remaining 720 - progress degrees.
     */
    public void drawBorder(Canvas canvas) {
        if (progress <= 360) {
            canvas.drawArc(rect, progress, 360 - progress, false, paint);
            if (progress == 360) {
                progress = 360 - segamentLength;
                phaseFlag = false;
            }
            for (float i = 0; i <= progress; i += segamentLength) {
                canvas.drawArc(this.rect, 0, (sweepMax * (i + segamentLength)) / (segamentLength + progress), false, paint);
                canvas.rotate(segamentLength, width / 2, height / 2);
            }
        } else {
            canvas.drawArc(rect, 0, progress - 360, false, paint);
            canvas.rotate(progress - 360, width / 2, height / 2);
            for (float i = 0; i <= 720 - progress; i += segamentLength) {
                canvas.drawArc(this.rect, 0, (sweepMax * i) / (720 - progress), false, paint);
                canvas.rotate(segamentLength, width / 2, height / 2);
            }
        }
        // Up to 720 the next frame is scheduled after frameDelay. Past 720 (at 750) progress
        // resets to 0 and the view redraws without a delay.
        if (progress <= 720) {
            if (!phaseFlag) {
                progress = 360;
                phaseFlag = true;
            }
            progress += segamentLength;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, frameDelay);
        } else {
            progress = 0;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBorder(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect = new RectF(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
    }
}
