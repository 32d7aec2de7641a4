/*
 * Draws a rounded-rectangle outline that is gray at rest and fully yellow when reversed. While
 * animating, the outline fills with yellow from the left side toward the right in a repeating
 * loop. setProgress starts the loop and sets where each cycle begins, and setReversed ends it.
 * Each animated onDraw paints the gray outline, then paints the yellow outline in an offscreen
 * layer and clears a pie wedge of it, and then posts a step that advances arcOffset and
 * invalidates, so drawing and the timer drive each other. onMeasure supplies the size and corner
 * radius that onDraw uses.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

public class ProgressBarRoundRectL2R extends View {
    /**
     * Used as the inset of the outline rectangle; the paint strokes at twice this value, so the
     * outer edge of the stroke reaches the bounds.
     */
    int strokeWidth=2;
    int boundsWidth;
    int boundsHeight;
    int cornerRadius;
    int progress = 0;
    /**
     * An angle in degrees that grows by animStep every animDelay ms; at 0 the whole yellow outline
     * is cleared, and at 180 none of it is.
     */
    int arcOffset=progress;
    int yellowColor;
    int grayColor;
    int animDelay=40;
    int animStep=3;
    private boolean animating=false;
    private boolean reversed = false;
    Handler handler=new Handler();
    Paint paint;


    public ProgressBarRoundRectL2R(Context context) {
        super(context);
        initPaint();
    }

    public ProgressBarRoundRectL2R(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ProgressBarRoundRectL2R(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint=new Paint();
        paint.setAntiAlias(true);
        grayColor = getResources().getColor(R.color.gray_b5);
        yellowColor = getResources().getColor(R.color.yellow_fe6100);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth*2);
    }

    /**
     * If a loop is already running, only the new start angle is stored, and it takes effect the
     * next time arcOffset wraps.
     */
    public void setProgress(int progress) {
        reversed = false;
        this.progress = progress;
        if (animating)
            return;
        animating=true;
        invalidate();
    }
    /**
     * Clearing animating makes the next onDraw take the static branch, which posts no further
     * step; a step already queued still runs once and invalidates.
     */
    public void setReversed(boolean reversed) {
        animating=false;
        this.reversed = reversed;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saveCount;
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        RectF innerRect=new RectF(strokeWidth, strokeWidth, boundsWidth-strokeWidth,boundsHeight-strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth*2);

        if(!animating){
            paint.setColor(reversed?yellowColor:grayColor);
            canvas.drawRoundRect(innerRect,cornerRadius,cornerRadius,paint);
            return;
        }

            paint.setColor(grayColor);
            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);

            // The yellow outline goes into its own layer so that the CLEAR below erases only
            // yellow pixels and leaves the gray outline already on the canvas.
            saveCount = canvas.saveLayer(0, 0, canvasWidth, canvasHeight, null,
                    Canvas.MATRIX_SAVE_FLAG |
                            Canvas.CLIP_SAVE_FLAG |
                            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                            Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth*2);
            paint.setColor(yellowColor );
            canvas.drawRoundRect(innerRect,cornerRadius,cornerRadius,paint);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            // Clear a growing wedge of the yellow border so the gray one shows through.
            RectF arcF = new RectF(-boundsWidth/2, boundsHeight/2-boundsWidth, boundsWidth*3/2, boundsWidth+boundsHeight/2);
            // arcF is a square of side 2*boundsWidth centred on the view, so the wedge is cut from
            // a circle of radius boundsWidth around the centre.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Angles start at 3 o'clock and run clockwise. At arcOffset 0 the wedge starts at 180
            // (left) and sweeps 360, clearing everything. At 90 it runs from 270 through 0 to 90,
            // clearing the right half so the left half stays yellow. At 180 the sweep is 0 and the
            // outline is fully yellow.
            canvas.drawArc(arcF, 180 + arcOffset, 360 - arcOffset*2, true, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(saveCount);
            if(animating)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arcOffset+=animStep;
                        // Past 180 the offset wraps to progress, not to 0. Starting from progress
                        // 0 with step 3, a cycle is 61 frames, about 2.4 s at 40 ms each plus
                        // drawing time.
                        if(arcOffset>180)arcOffset=progress;
                        invalidate();

                    }
                }, animDelay);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Two pixels come off each measured size; for example, a 302px width gives boundsWidth 300
        // and cornerRadius 20.
        boundsWidth=getMeasuredWidth()-2;
        boundsHeight=getMeasuredHeight()-2;
        cornerRadius=boundsWidth/15;
        initPaint();


    }
}
