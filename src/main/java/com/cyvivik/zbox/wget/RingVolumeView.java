/*
 * Shows a volume level from 0 to maxProgress as a number inside a circular dial with a yellow arc,
 * and animates the level when updateValue is called repeatedly. Each call records its direction
 * and time. If no animation is running, the call starts a FloatAnimator from the clamped value
 * toward maxProgress or toward 0; while one is running, further calls only refresh the time and
 * may flag a change of direction. Each update clamps the value, stops the animator once calls have
 * paused longer than holdDuration or the direction has changed, reports the value to the
 * ValueChangeListener and redraws.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

public class RingVolumeView extends View {
    private Paint ringPaint;
    private Paint shadowPaint;
    /**
     * These radii are overwritten by every onDraw; with customSize on, outerRadius carries over
     * from frame to frame and fixes the centre.
     */
    private float outerRadius = 60;
    private float middleRadius = 55;
    private float innerRadius = 50;
    private float outerStroke = 5;
    private float ringWidth = 20;
    private int ringColorRes = R.color.gray_bb26;
    private float maxProgress=15;
    /**
     * Milliseconds per unit of value; updateValue multiplies it by the distance to travel.
     */
    private long animDuration=250;
    /**
     * A running animation stops once more than this many ms pass without an updateValue call.
     */
    private long holdDuration=400;
    private FloatAnimator animator;
    private boolean customSize=false;
    ValueChangeListener valueListener;
    private float currentValue=0;
    /**
     * The time of the latest updateValue call, including calls ignored because an animation was
     * running.
     */
    private long lastUpdateTime=0;
    int lastDirection=0;

    /**
     * Set by a change of direction and cleared once it has stopped the animation.
     */
    boolean forceStop=false;

    public RingVolumeView(Context context) {
        super(context);
        initPaints();
    }

    public RingVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RingVolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public RingVolumeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {

        Bitmap mute =BitmapFactory.decodeResource(getResources(),R.drawable.icon_sound_0);
        Bitmap sound1 =  BitmapFactory.decodeResource(getResources(),R.drawable.icon_sound_1);
        Bitmap sound2 =  BitmapFactory.decodeResource(getResources(),R.drawable.icon_sound_2);
        Bitmap sound3 =  BitmapFactory.decodeResource(getResources(),R.drawable.icon_sound_3);

        ringPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);

        shadowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(getResources().getColor(ringColorRes));


    }

    /**
     * direction: 0 or more animates toward maxProgress, negative toward 0.
     * A speedLevel other than 0 or 1 keeps the previous durations.
     */
    public void updateValue(float newValueF,
                            float direction ,int speedLevel){

        if(speedLevel==0) {
            animDuration = 250;
            holdDuration = 400;
        }else if(speedLevel==1){
            animDuration = 300;
            holdDuration = 200;
        }

        // A change in (int)direction since the last call sets forceStop, so the running
        // animation ends on its next update. A previous value of 0 is treated as no history.
        if(lastDirection!=0) {
            if(lastDirection != (int)direction) {
                forceStop = true;
            }
        }
        lastDirection= (int)direction;

        // Clamped to [0, maxProgress]: with maxProgress 15, a value of 20 becomes 15 and -3
        // becomes 0.
        float newValue=newValueF;
        if(newValue>maxProgress)newValue=maxProgress;
        if(newValue<=0)newValue=0;
        // This is set before the running check, so a steady stream of calls keeps an active
        // animation going beyond holdDuration.
        lastUpdateTime=System.currentTimeMillis();

        // While an animation runs, the new value is dropped and the animation keeps its own
        // target.
        if(animator!=null&&animator.isRunning())return;
        currentValue=newValue;

        //消除静音状态时音量调节通知
        if((newValue==0&&direction<0)
                ||(newValue==maxProgress&&direction>0) )return;


        // maxProgress/(maxProgress*animDuration) reduces to 1/animDuration, so the duration is the
        // distance times animDuration. With maxProgress 15, value 5 and speedLevel 0, rising takes
        // (15-5)*250 = 2500 ms and falling takes 5*250 = 1250 ms. A direction of 0 counts as
        // rising.
        if(direction>=0)
            animator=new FloatAnimator(newValue,maxProgress,(long)((maxProgress-newValue)/
                (maxProgress/(maxProgress*animDuration))));
        else
            animator=new FloatAnimator(newValue,0,(long)(newValue/
                (maxProgress/(maxProgress*animDuration))));

        animator.setListener(new FloatAnimator.FloatListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onUpdate(float value) {
                currentValue=value<=0?0:value>=maxProgress?maxProgress:value;
                // The animator is cancelled on a change of direction or once holdDuration has
                // passed since the last updateValue; this update still reports its value and
                // redraws.
                if(animator!=null&&(forceStop||System.
                        currentTimeMillis()-lastUpdateTime>holdDuration)){
                    forceStop=false;
                    animator.cancel();
                    animator=null;
                }
                // Called without a null check, so setOnValueChange must come before any animation
                // starts.
                valueListener.onValueChanged(currentValue);
                postInvalidate();
            }
        });
        animator.start();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Puts the view on a software layer, on which the outer circle's shadow layer is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, ringPaint);
        float centerX,centerY;
        // Without customSize the centre is the middle of the measured area; with it, the centre
        // sits 20px plus half the stroke beyond outerRadius, so the ring's edge lies 20px from the
        // top and left.
        if(customSize==false) {
             centerX = getMeasuredWidth()/2;
             centerY=getMeasuredHeight()/2;
        }else{
             centerX=outerRadius+outerStroke/2+20;
             centerY=outerRadius+outerStroke/2+20;

        }

        // All the radii depend only on centerX. A 200px-wide view gives a centre of 100 and radii
        // of 77.5, 67.5 and 57.5, so the 20px white ring drawn at 67.5 spans 57.5 to 77.5 and
        // meets the filled inner disc.
        outerRadius=centerX-outerStroke/2-20;
        middleRadius=centerX-outerStroke/2-ringWidth/2-20;
        innerRadius=centerX-outerStroke/2-ringWidth-20;


        shadowPaint.setStrokeWidth(3);
        shadowPaint.setShadowLayer(10.f, 0.f, 0.f, getResources().getColor(ringColorRes));
        canvas.drawCircle(centerX,centerY,outerRadius,shadowPaint);

        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(ringWidth);
        canvas.drawCircle(centerX,centerY,middleRadius,ringPaint);

        ringPaint.setColor(getResources().getColor(ringColorRes));
        ringPaint.setStyle(Paint.Style.FILL);


        canvas.drawCircle(centerX,centerY,innerRadius,ringPaint);

        ringPaint.setColor(Color.WHITE);

        ringPaint.setStrokeWidth(0);
        ringPaint.setTextSize(30);
        float textWidth=ringPaint.measureText(String.valueOf((int) currentValue));
        int valueTxt=0;
        // Values strictly between 0 and 1 show as 1, so a non-zero level never reads 0; other
        // values are truncated, so 14.7 shows as 14.
        if(currentValue<1&&currentValue>0){
            valueTxt=(int)Math.ceil(currentValue);
        }else if (currentValue<maxProgress&&currentValue>maxProgress-1){
            valueTxt=(int)Math.floor(currentValue);
        }
        else{
            valueTxt=(int) currentValue;
        }
        canvas.drawText(String.valueOf(valueTxt),centerX-textWidth/2,centerY+7,ringPaint);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(getResources().getColor(R.color.yellow_fe6100));

        RectF rectF=new RectF(centerX-middleRadius,centerY-middleRadius,centerX+middleRadius,centerY+middleRadius);
        // The arc starts at 12 o'clock and sweeps clockwise in proportion to the value; 7.5 of 15
        // gives 180 degrees.
        canvas.drawArc(rectF,-90,360*currentValue/maxProgress,false,ringPaint);
        super.onDraw(canvas);

    }

    public void setCustomSize(boolean custom) {
        customSize=custom;
    }

    /**
     * Used as both the clamp and the rising target in updateValue, and as the full-circle value in
     * onDraw.
     */
    public void setMaxProgress(float maxProgress) {
        this.maxProgress=maxProgress;
    }

    public void setOnValueChange(ValueChangeListener l) {
        valueListener=l;
    }

    public interface ValueChangeListener{
        public void onValueChanged(float newValue);

    }
}
