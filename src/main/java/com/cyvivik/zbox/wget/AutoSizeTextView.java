/*
 * Shrinks the font one pixel at a time until the wrapped text fits the padded box, then turns on
 * end ellipsis with as many lines as the fitted layout used. The fit reruns on every text change
 * and size change.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AutoSizeTextView extends AppCompatTextView {
    /** Paint that's used for measuring text */
    private TextPaint textPaint;

    /** Minimum text size for this text view */
    private float minTextSize;
    /**
     * Captured once in the constructor, so every fit restarts from the original size and text can
     * grow back when it gets shorter or the view larger.
     */
    private float currentTextSize;

    /**
     * Shrinks the text size until the text fits into the given view size
     */
    private void fitText(final String text, int textViewWidth, int textViewHeight) {
        // Width and height are 0 before the first layout, so an early text change is skipped and
        // onSizeChanged does the fit.
        if (textViewWidth <= 0 || textViewHeight <= 0) {
            return;
        }
        int targetWidth = textViewWidth - this.getPaddingLeft() - this.getPaddingRight();
        int targetHeight = textViewHeight - this.getPaddingBottom() - this.getPaddingTop();
        float lineSpacingMultiplier = getLineSpacingMultiplier();
        float lineSpacingExtra = getLineSpacingExtra();

        float currentFontSize = currentTextSize;
        textPaint.setTextSize(currentFontSize);

        int lineCount = 1;
        // Starting at 40 px, if the layout height is not strictly below the target, it tries 39,
        // 38 and so on. The first size that fits records its line count; hitting the minimum stops
        // there with lineCount still 1.
        while (currentFontSize > minTextSize) {
            // 根据文字宽度切分为多行
            StaticLayout layout = new StaticLayout(text, textPaint, targetWidth, Layout.Alignment
                    .ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
            if (layout.getHeight() < targetHeight) {
                lineCount = layout.getLineCount();
                break;
            }
            currentFontSize = currentFontSize - 1;
            if (currentFontSize <= minTextSize) {
                currentFontSize = minTextSize;
                break;
            }
            textPaint.setTextSize(currentFontSize);
        }
        // 多于一行时最后一行末尾以「…」结尾
        if (lineCount > 1) {
            setSingleLine(false);
            setMaxLines(lineCount);
            setEllipsize(TextUtils.TruncateAt.END);
        }
        // Applied in pixels, matching the paint sizes used above.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentFontSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            fitText(getText().toString(), w, h);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitText(text.toString(), this.getWidth(), this.getHeight());
    }

    public AutoSizeTextView(Context context) {
        this(context, null);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new TextPaint(getPaint());
        currentTextSize = getTextSize();
    }
}
