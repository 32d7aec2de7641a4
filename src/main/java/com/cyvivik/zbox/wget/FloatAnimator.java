/*
 * Moves a float from startValue toward endValue over durationMs on a java.util.Timer that ticks
 * every 15 ms. Each tick passes the new value to a FloatListener, and onFinish is sent when the
 * time has run out or on cancel. Callbacks run on the timer's background thread, not on the UI
 * thread. setListener should be called before start, since ticks that find no listener are
 * dropped.
 */
package com.cyvivik.zbox.wget;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 浮点型值动画类
 */
class FloatAnimator {
    private Timer timer;
    private FloatListener listener;
    private TimerTask timerTask;
    private long durationMs;
    private float startValue, endValue, currentValue;
    private int stepCount;
    private boolean running;

    /**
     * Only stores the range and duration; nothing runs until start.
     */
    FloatAnimator(float startVal, float endVal, long timeDuration) {
        startValue = startVal;
        endValue = endVal;
        durationMs = timeDuration;
    }

    /**
     * Does nothing unless start has created the timer and task. Otherwise it stops both, resets
     * the progress, sends onFinish once and then drops the listener.
     */
    void cancel() {
        if(timer != null && timerTask != null){
            timer.cancel();
            timerTask.cancel();
            timerTask = null;
            timer = null;
            currentValue = 0;
            stepCount = 0;

            running = false;

            if(listener != null){
                listener.onFinish();
            }
            listener = null;
        }
    }

    void setListener(FloatListener listener) {
        this.listener = listener;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * 释放监听器
     */
    void releaseListener() {
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Each call creates a new Timer and TimerTask; the first tick runs at once and later ticks
     * follow at a fixed 15 ms rate.
     */
    void start() {
        final long nowTime = System.currentTimeMillis();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                long passedTime = System.currentTimeMillis() - nowTime;

                // Once the time is up, the value resets to 0 rather than to endValue, and the
                // listener gets onFinish with no final onUpdate.
                if (passedTime >= durationMs) {
                    currentValue = 0;
                    stepCount = 0;
                    running = false;

                    timer.cancel();
                    // The listener is read into a local so that a releaseListener call from
                    // another thread cannot null it between the check and the call.
                    FloatListener l = listener;
                    if (l != null) {
                        l.onFinish();
                    }
                } else {
                    running = true;
                    stepCount++;
                    // stepCount times 15 approximates the elapsed milliseconds. For example, start
                    // 0, end 1 and duration 300 add 0.05 per tick, so step 10 gives 0.5.
                    currentValue = startValue + (endValue - startValue) * 15.0f / durationMs * stepCount;

                    FloatListener l = listener;
                    if (l != null) {
                        l.onUpdate(currentValue);
                    }
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0L, 15L);
    }

    public interface FloatListener {
        void onUpdate(float value);
        void onFinish();
    }
}
