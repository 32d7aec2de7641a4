/*
 * A VideoView whose measured size comes from a configurable default, 1080 by 1920 until changed,
 * rather than from the loaded video.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    // 设置Video宽高
    private int mVideoWidth = 1080;
    private int mVideoHeight = 1920;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 以设定的Video宽高作为默认尺寸进行测量
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the default only for an UNSPECIFIED spec; AT_MOST and EXACTLY
        // both yield the spec's size.
        setMeasuredDimension(getDefaultSize(mVideoWidth, widthMeasureSpec), getDefaultSize(mVideoHeight, heightMeasureSpec));
    }

    /**
     * New values apply at the next measure pass; no relayout is requested here.
     */
    public void setmVideoHeight(int mVideoHeight) {
        this.mVideoHeight = mVideoHeight;
    }

    public void setmVideoWidth(int mVideoWidth) {
        this.mVideoWidth = mVideoWidth;
    }
}
