/*
 * Draws a row of evenly spaced dots centred across the view, with opacity fading along the row.
 * Colour, spacing, radius and direction come from XML attributes read once at construction; onDraw
 * fits as many dots as the width allows and splits the leftover space evenly on both sides.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

public class RowPointView extends View {
    private Paint dotPaint;
    private int dotColor;
    private int dotSpacing;
    private int dotRadius;
    private int direction;
    /**
     * 调用一个主题并且应用在这个View上则调用此构造函数
     * @param context
     *            Context对象
     * @param attrs
     *            属性集合
     * @param defStyleAttr
     *            含有样式风格的资源ID
     */
    public RowPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * 构造函数使用类定义的样式定义
     * @param context
     *            Context对象
     * @param attrs
     *            AttributeSet类型
     */
    public RowPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 不能使用自定义属性（attrs.xml中定义的declare-styleable）
     * @param context Context对象
     */
    public RowPointView(Context context) {
        this(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RowPointView);
        // A colour reference or value, red when the attribute is absent.
        dotColor = typedArray.getColor(0, Color.RED);
        // Spacing and radius are read as integers and used directly as pixels, 10 and 20 when
        // unset; direction 0 fades out along the row, any other value fades in.
        dotSpacing = typedArray.getInt(3, 10);
        dotRadius = typedArray.getInt(2, 20);
        direction = typedArray.getInt(1, 0);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fits n dots and n - 1 gaps: width 300, radius 20 and spacing 10 give 310 / 50 = 6.
        int repeatCount = (int) Math.floor((getWidth() + dotSpacing) / (dotRadius * 2 + dotSpacing));
        // Direction 0 starts at 255 and fades; any other direction starts at 77 and brightens.
        int alpha = direction == 0 ? 255 : 77;
        int left = 0;
        for (int i = 0; i < repeatCount; i++) {
            dotPaint.setColor(dotColor);
            dotPaint.setAlpha(alpha);
            // The first centre sits at half the leftover plus one radius, (310 - 300) / 2 + 20 =
            // 25, and each later dot moves 50 px right.
            canvas.drawCircle((getWidth() + dotSpacing - (dotRadius * 2 + dotSpacing) * repeatCount) / 2 + dotRadius + left, getHeight() / 2, dotRadius, dotPaint);
            left += dotRadius * 2 + dotSpacing;
            if (direction == 0) {
                // 178 / n runs only inside the loop, so zero dots never divide by zero; with 6
                // dots alpha falls by 29 per dot, ending at 110.
                alpha -= 178 / repeatCount;
            } else {
                alpha += 178 / repeatCount;
            }
        }
    }
}
