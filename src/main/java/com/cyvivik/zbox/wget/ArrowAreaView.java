/*
 * Plays a one-shot sweep of an arrow strip across this frame. slide passes a direction string to
 * slideView, which adds a DirectHideView just outside the edge the sweep starts from. A
 * FloatAnimator then drives one of its margins until the strip has passed the far edge, and the
 * strip is removed. Every margin change and the removal go through one Handler, and the context
 * field supplies the display size that bounds the travel. Each call adds its own child and
 * animator, so several sweeps can overlap.
 */
package com.cyvivik.zbox.wget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ArrowAreaView extends FrameLayout {
    Context context;
    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the view; all animator callbacks post to it.
     */
    Handler handler = new Handler();
    /**
     * Thickness in pixels of the moving strip, and also how far it starts outside the edge: a
     * margin of -arrowSize hides it completely.
     */
    int arrowSize = 200;

    public ArrowAreaView(Context context) {
        super(context);
        this.context = context;
    }

    public ArrowAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ArrowAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Adds a DirectHideView at the edge opposite to the direction and moves it across the screen
     * by animating its margin; the view is removed once the animation ends.
     */
    private void slideView(String direstion) {
        // Stays null when the direction matches none of the four names, so an unknown string adds
        // no child and starts nothing.
        FloatAnimator floatAnimator = null;
        if (direstion.equalsIgnoreCase("toLeft")) {
            final DirectHideView childView = new DirectHideView(getContext());
            childView.setType(direstion);
            final LayoutParams childLayoutParams = new LayoutParams(arrowSize, ViewGroup.LayoutParams.MATCH_PARENT);
            // Anchored to the right edge and pushed out by its own width, so it begins just off
            // screen on the right.
            childLayoutParams.rightMargin = -arrowSize;
            childLayoutParams.gravity = Gravity.RIGHT;
            addView(childView, childLayoutParams);

            // The right margin grows from -arrowSize to screen width plus 100. With arrowSize 200
            // on a 1080-pixel-wide screen it ends at 1180, putting the strip's left edge at -300,
            // wholly past the left edge before removal.
            floatAnimator = new FloatAnimator(-arrowSize, context.getResources().getDisplayMetrics().widthPixels + 100, 300);
            floatAnimator.setListener(new FloatAnimator.FloatListener() {
                @Override
                public void onUpdate(final float value) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rewriting the shared LayoutParams and requesting layout is what
                            // moves the strip; the float is truncated to whole pixels.
                            childLayoutParams.rightMargin = (int) value;
                            childView.requestLayout();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Removal is posted as well, so it is queued after the margin updates
                            // already posted.
                            removeView(childView);
                        }
                    });
                }
            });
        } else if (direstion.equalsIgnoreCase("toRight")) {
            final DirectHideView childView = new DirectHideView(getContext());
            childView.setType(direstion);
            final LayoutParams childLayoutParams = new LayoutParams(arrowSize, ViewGroup.LayoutParams.MATCH_PARENT);
            // No gravity is set, so the strip starts left-aligned one width past the left edge and
            // moves right as leftMargin grows.
            childLayoutParams.leftMargin = -arrowSize;
            addView(childView, childLayoutParams);

            floatAnimator = new FloatAnimator(-arrowSize, context.getResources().getDisplayMetrics().widthPixels + 100, 300);
            floatAnimator.setListener(new FloatAnimator.FloatListener() {
                @Override
                public void onUpdate(final float value) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            childLayoutParams.leftMargin = (int) value;
                            childView.requestLayout();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeView(childView);
                        }
                    });
                }
            });
        } else if (direstion.equalsIgnoreCase("toUp")) {
            final DirectHideView childView = new DirectHideView(getContext());
            childView.setType(direstion);
            final LayoutParams childLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowSize);
            childLayoutParams.gravity = Gravity.BOTTOM;
            childLayoutParams.bottomMargin = -arrowSize;
            addView(childView, childLayoutParams);

            floatAnimator = new FloatAnimator(-arrowSize, context.getResources().getDisplayMetrics().heightPixels + 100, 300);
            floatAnimator.setListener(new FloatAnimator.FloatListener() {
                @Override
                public void onUpdate(final float value) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            childLayoutParams.bottomMargin = (int) value;
                            childView.requestLayout();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeView(childView);
                        }
                    });
                }
            });
        } else if (direstion.equalsIgnoreCase("toDown")) {
            final DirectHideView childView = new DirectHideView(getContext());
            childView.setType(direstion);
            final LayoutParams childLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowSize);
            // Mirrors toUp from the top edge, with topMargin growing so the strip moves down.
            childLayoutParams.gravity = Gravity.TOP;
            childLayoutParams.topMargin = -arrowSize;
            addView(childView, childLayoutParams);

            floatAnimator = new FloatAnimator(-arrowSize, context.getResources().getDisplayMetrics().heightPixels + 100, 300);
            floatAnimator.setListener(new FloatAnimator.FloatListener() {
                @Override
                public void onUpdate(final float value) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            childLayoutParams.topMargin = (int) value;
                            childView.requestLayout();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeView(childView);
                        }
                    });

                }
            });
        }
        if (floatAnimator != null)
            floatAnimator.start();
    }

    public void slide(String direstion) {
        slideView(direstion);
    }

    /**
     * Replaces only the context used for display metrics; children are still built from
     * getContext().
     */
    public void setAct(Activity act) {
        context = act;
    }
}
