/*
 * Animates a hand image that slides back and forth across a background strip inside an inflated
 * call layout. When setVisibility makes the view VISIBLE, it builds two one-second FloatAnimators
 * that start at the same point just right of the strip's centre, one heading to the strip's width
 * and one to its left edge, and starts only the rightward one. Each update is posted to a Handler
 * and moves the hand by re-laying it out horizontally. Any other visibility, or detaching from the
 * window, cancels whichever animators are running.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvivik.zbox2.R;

public class PhoneCallView extends RelativeLayout {

    private LinearLayout bgLayout;
    private ImageView handView;
    /**
     * Created with the view, so it runs on the looper of the constructing thread; the update
     * callbacks post through it instead of touching the view directly.
     */
    private Handler uiHandler=new Handler();
    private FloatAnimator rightAnimator;
    private FloatAnimator leftAnimator;



    public PhoneCallView(Context context) {
        super(context);
        initViews();
    }

    public PhoneCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public PhoneCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    // Each animator's listener restarts the other animator when it finishes,
    // so the hand keeps swinging back and forth.
    private FloatAnimator.FloatListener rightListener = new FloatAnimator.FloatListener() {
        @Override
        public void onFinish() {
            // rightListener is attached to leftAnimator, so this runs when the leftward sweep ends
            // and restarts the rightward one, but only if that animator is not already running.
            if(rightAnimator.isRunning()==false){
                rightAnimator.start();
            }
        }

        @Override
        public void onUpdate(final float px) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // px becomes the new left edge while top, bottom and width are kept, so only
                    // the horizontal position changes; a later layout pass of the parent can put
                    // the hand back.
                    handView.layout((int)px,handView.getTop(),(int)px+handView.getWidth(),handView.getBottom());
                }
            });

        }
    };
    private FloatAnimator.FloatListener leftListener=new FloatAnimator.FloatListener() {
        @Override
        public void onFinish() {
            // Attached to rightAnimator, so this runs when the rightward sweep ends and starts the
            // leftward one.
            if(leftAnimator.isRunning()==false){
                leftAnimator.start();

            }

        }

        @Override
        public void onUpdate(final float px) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handView.layout((int)px,handView.getTop(),(int)px+handView.getWidth(),handView.getBottom());
                }
            });
        }
    };

    private void stopAnimations() {
        // The null checks let this run before startAnimations ever has, such as on a first
        // setVisibility call that is not VISIBLE; an animator that is not running is left
        // untouched.
        if(leftAnimator!=null&&leftAnimator.isRunning()){
            leftAnimator.releaseListener();
            leftAnimator.cancel();

        }
        if(rightAnimator!=null&&rightAnimator.isRunning()){
            rightAnimator.releaseListener();
            rightAnimator.cancel();

        }

    }

    private void initViews() {
        // Inflating with this view as the root adds the layout's views as children of this
        // RelativeLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_phone_call,this);

        bgLayout = (LinearLayout) view.findViewById(R.id.ll_phone_call_bg);
        ImageView noView= (ImageView) view.findViewById(R.id.iv_phone_call_no);
        ImageView yesView= (ImageView) view.findViewById(R.id.iv_phone_call_yes);
        handView= (ImageView) view.findViewById(R.id.iv_phone_call_hand);

    }

    private void startAnimations() {
         // Positions come from the current widths, so they only mean something once the views have
         // been laid out. With a 600px strip at left 0 and a 100px hand, both sweeps start at 350,
         // and the right one ends at 600 while the left one ends at 0.
         rightAnimator=new
                FloatAnimator(bgLayout.getWidth()/2 +handView.getWidth()/2,bgLayout.getWidth(),1000L);
         leftAnimator=new
                FloatAnimator(bgLayout.getWidth()/2 +handView.getWidth()/2,bgLayout.getLeft(),1000L);
        rightAnimator.setListener(leftListener);
        leftAnimator.setListener(rightListener);
        rightAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, each animator's finish would keep restarting the other after the view has
        // left the window.
        stopAnimations();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // VISIBLE creates new animators and starts them, while INVISIBLE and GONE both stop them.
        switch (visibility){
            case VISIBLE:
                startAnimations();
                break;
            default:
                stopAnimations();
                break;
        }
    }
}
