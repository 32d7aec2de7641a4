/*
 * Reports the size in each measure spec as its measured size, whatever the spec mode.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScreenMeasureView extends View {
    public ScreenMeasureView(Context context) {
        super(context);
    }

    public ScreenMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenMeasureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Overrides the size super chose, so an AT_MOST or UNSPECIFIED spec still yields the full
        // spec size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
