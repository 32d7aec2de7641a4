/*
 * A ViewPager whose swiping hangs on one flag: both touch hooks return false without reaching the
 * pager's own handling unless scrollEnabled is true, and the flag starts false.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    // Swiping between pages only works while this is true.
    private boolean scrollEnabled;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while the flag is false the pager never receives the event at
        // all.
        return   scrollEnabled&&super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return scrollEnabled&&super.onTouchEvent(ev);
    }
}
