/*
 * Draws a filled arrowhead pointing left, up, right or down, defined on a 10 by 10 grid and
 * stretched over the whole view. onMeasure records the size and invalidates, onDraw builds the
 * Path from that size, and setType picks the direction from a string. Nothing is drawn until a
 * positive size has been measured.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class DirectHideView extends View {
    int viewWidth, viewHeight;
    Paint paint;

    /**
     * Starts as Direction.RIGHT, which is 2.
     */
    int direction = 2;

    public DirectHideView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Maps grid units 0 to 10 onto the width; 5 on a 200 px wide view gives 100.
     */
    private float scaleX(float val) {
        return val / 10.00f * viewWidth;
    }

    private float scaleY(float val) {
        return val / 10.00f * viewHeight;
    }

    private void initPaint() {
        this.paint = new Paint();
        // Only a colour is set, so the default FILL style paints the path's interior.
        this.paint.setColor(0x88FF6E00);
    }


    /**
     * midOffset is how far the back notch reaches toward the tip, in grid units, and edgeOffset
     * moves the back corners. At 0, every path repeats one corner and forms a single notched dart.
     */
    int midOffset = 5;
    int edgeOffset = 0;

    /**
     * For RIGHT on a 100 by 100 view the points are (0,0), (50,50), (0,100), (0,100), (100,50),
     * (0,0): two back corners, a notch at the centre, and the tip at the middle of the right edge.
     * The other directions mirror this. Returns null while either size is 0.
     */
    private Path getPath() {
        if (viewWidth > 0 && viewHeight > 0) {
            Path path = new Path();
            if (direction == Direction.RIGHT) {
                path.moveTo(scaleX(0), scaleY(0));
                path.lineTo(scaleX(midOffset), scaleY(5));
                path.lineTo(scaleX(0), scaleY(10));
                path.lineTo(scaleX(edgeOffset), scaleY(10));
                path.lineTo(scaleX(10), scaleY(5));
                path.lineTo(scaleX(edgeOffset), scaleY(0));
            } else if (direction == Direction.LEFT) {
                path.moveTo(scaleX(10 - edgeOffset), scaleY(0));
                path.lineTo(scaleX(0), scaleY(5));
                path.lineTo(scaleX(10 - edgeOffset), scaleY(10));
                path.lineTo(scaleX(10), scaleY(10));
                path.lineTo(scaleX(10 - midOffset), scaleY(5));
                path.lineTo(scaleX(10), scaleY(0));
            } else if (direction == Direction.UP) {
                path.moveTo(scaleX(0), scaleY(10));
                path.lineTo(scaleX(5), scaleY(10 - midOffset));
                path.lineTo(scaleX(10), scaleY(10));
                path.lineTo(scaleX(10), scaleY(10 - edgeOffset));
                path.lineTo(scaleX(5), scaleY(0));
                path.lineTo(scaleX(0), scaleY(10 - edgeOffset));
            } else if (direction == Direction.DOWN) {
                path.moveTo(scaleX(10), scaleY(0));
                path.lineTo(scaleX(5), scaleY(midOffset));
                path.lineTo(scaleX(0), scaleY(0));
                path.lineTo(scaleX(0), scaleY(edgeOffset));
                path.lineTo(scaleX(5), scaleY(10));
                path.lineTo(scaleX(10), scaleY(edgeOffset));
            }
            return path;
        } else {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getPath builds a fresh Path on each call, so the check and the draw use two separate but
        // equal paths.
        if (getPath() != null) {
            canvas.drawPath(getPath(), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever their mode, so wrap_content under an AT_MOST spec fills
        // all the offered space.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        viewWidth = width;
        viewHeight = height;
        invalidate();
    }

    /**
     * Unknown strings map to -1, which matches no case below, so direction stays unchanged; a null
     * string throws NullPointerException in the switch. No redraw is requested, so a new direction
     * shows only at the next draw.
     */
    public void setType(String typeStr) {
        int type = -1;
        switch(typeStr){
            case "toLeft":
                type = Direction.LEFT;
                break;
            case "toUp":
                type = Direction.UP;
                break;
            case "toDown":
                type = Direction.DOWN;
                break;
            case "toRight":
                type = Direction.RIGHT;
                break;
            default:
                type = -1;
                break;

        }
        switch (type) {
            case Direction.LEFT:
                this.direction = Direction.LEFT;
                break;
            case Direction.RIGHT:
                this.direction = Direction.RIGHT;
                break;
            case Direction.UP:
                this.direction = Direction.UP;
                break;
            case Direction.DOWN:
                this.direction = Direction.DOWN;
                break;
        }
    }

    static class Direction {
        public static final int LEFT = 0;
        public static final int UP = 1;
        public static final int RIGHT = 2;
        public static final int DOWN = 3;
    }
}
