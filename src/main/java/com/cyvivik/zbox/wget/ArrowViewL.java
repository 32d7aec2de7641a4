/*
 * Draws a filled orange arrow scaled to the view's measured size. onMeasure stores the size,
 * getPath builds the outline on a 10 by 10 grid mapped onto it, and onDraw fills it. arrowType
 * starts at 0 here, so the arrow points left.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowViewL extends View {
    /** 0 draws a left arrow, 2 a right arrow */
    int arrowType = 0;
    Paint paint;
    int viewWidth, viewHeight;

    public ArrowViewL(Context context) {
        super(context);
        initPaint();
    }

    public ArrowViewL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ArrowViewL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(0xFFFF6E00);
    }

    /**
     * Returns null until a positive width and height are measured, so nothing is drawn before the
     * first measure; an arrowType other than 0 or 2 gives an empty path.
     */
    private Path getPath() {
        if (viewWidth > 0 && viewHeight > 0) {

            Path path = new Path();
            if (arrowType == 0) {
                // The shaft spans grid x 3 to 9 between y 3 and 7, and the tip sits at (1, 5); in
                // a 200 by 100 view, (9, 3) maps to (180, 30).
                path.moveTo(scaleX(9), scaleY(3));
                path.lineTo(scaleX(3), scaleY(4));
                path.lineTo(scaleX(5), scaleY(1));
                path.lineTo(scaleX(1), scaleY(5));
                path.lineTo(scaleX(5), scaleY(9));
                path.lineTo(scaleX(3), scaleY(6));
                path.lineTo(scaleX(9), scaleY(7));
            } else if (arrowType == 2) {
                path.moveTo(scaleX(1), scaleY(3));
                path.lineTo(scaleX(7), scaleY(4));
                path.lineTo(scaleX(5), scaleY(1));
                path.lineTo(scaleX(9), scaleY(5));
                path.lineTo(scaleX(5), scaleY(9));
                path.lineTo(scaleX(7), scaleY(6));
                path.lineTo(scaleX(1), scaleY(7));
            }

            return path;
        }
        return null;
    }

    private float scaleX(float x) {
        // Maps a grid coordinate 0..10 to pixels: x 5 in a 200-pixel-wide view gives 100.
        return x / 10.0F * viewWidth;
    }

    private float scaleY(float y) {
        return y / 10.0F * viewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getPath() != null)
            canvas.drawPath(getPath(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes are taken from the specs whatever their mode, so the arrow fills whatever space
        // the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        viewWidth = width;
        viewHeight = height;
        invalidate();
    }
}
