/*
 * Paints solid dark corners around a transparent rounded rectangle that fills the view. Each
 * onDraw builds a full-size bitmap filled with the dark colour and draws it into an offscreen
 * layer. It then draws a second bitmap holding a rounded rectangle with 20px corners in DST_OUT
 * mode, which removes the background wherever the mask is opaque. Restoring the layer composites
 * what remains, the four corner pieces, onto the canvas.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

public class RoundView extends View {
    private Paint paint;
    private PorterDuffXfermode clearMode;

    public RoundView(Context context) {
        this(context, null);
    }

    public RoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // DST_OUT keeps the destination only where the source is transparent, so only the mask's
        // alpha matters, not its colour.
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    public Bitmap createBackgroundBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.black_191c1e));
        // A corner radius of 0 makes this a plain filled rectangle.
        canvas.drawRoundRect(new RectF(0, 0, width, height), 0, 0, paint);
        return bitmap;
    }

    public Bitmap createMaskBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff66aaff);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 20, 20, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // The layer confines the DST_OUT step to the background drawn here, so it does not erase
        // what lies under the view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), paint,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);


        int width = getWidth();
        int height = getHeight();
        // Bitmap.createBitmap rejects a zero width or height, so drawing requires the view to have
        // a non-zero size.
        Bitmap bitmap = createBackgroundBitmap(width, height);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Cut the rounded mask out of the background, leaving only the corners.
        paint.setXfermode(clearMode);


        bitmap = createMaskBitmap(width, height);
        canvas.drawBitmap(bitmap, 0, 0, paint);


        paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever the mode, so wrap_content takes all the space offered.
        int width = (MeasureSpec.getSize(widthMeasureSpec));
        int height = (MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);

    }
}
