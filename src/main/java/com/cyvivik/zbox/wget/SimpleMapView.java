/*
 * Draws a route as a red polyline that scrolls and turns as travel progress advances. setSegments
 * turns each item's turn angle and length into cumulative end points, scaling them down when the
 * route is large. onDraw draws the path from an origin near the bottom centre, then uses
 * currentValue to scroll it and to rotate the canvas at each turn already passed. setCurrentValue
 * animates currentValue toward a new value with a redraw on each frame; until setSegments is
 * called, only the grey background is drawn.
 */
package com.cyvivik.zbox.wget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.navi.ui.RouteOverlayManager.RouteItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleMapView extends View {

    //画线的画笔
    private Paint paint;
    //画线的轨迹
    private Path path;
    private ValueAnimator animator;
    /**
     * Distance travelled along the scaled route; it drives the scrolling and rotation in onDraw.
     */
    private float currentValue = 0;

    //代表每次拐点的方位角和长度
    private List<RouteItem> segments = new ArrayList<>();

    //将segments根据自增计算出对应的坐标点；暂不考虑弯曲线段
    List<Float> xs = new ArrayList<>();
    List<Float> ys = new ArrayList<>();
    List<Integer> lengths = new ArrayList<>();
    //距离中心点的长度
    List<Float> distances = new ArrayList<>();
    //列表中距离最大的长度
    float maxDistance = 0;

    //最大的长度对应2000，计算绘制的长度每段信息
    List<Float> scaledXs = new ArrayList<>();
    List<Float> scaledYs = new ArrayList<>();
    List<Integer> scaledLengths = new ArrayList<>();

    public SimpleMapView(Context context) {
        super(context);
        initPaint();
    }

    public SimpleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SimpleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public SimpleMapView(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    public void initPaint() {
        path = new Path();
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
    }

    //根据segments计算出对应的坐标信息
    public void setSegments(List<RouteItem> segments) {
        // Copies the list so later changes to the caller's list do not alter the route.
        this.segments = new ArrayList<>(segments);
        xs.clear();
        ys.clear();
        lengths.clear();
        distances.clear();
        // New lists rather than clear(), because the else branch below can make these the same
        // objects as xs, ys and lengths.
        scaledXs = new ArrayList<>();
        scaledYs = new ArrayList<>();
        scaledLengths = new ArrayList<>();
        double degree = 0;
        float endX = 0, endY = 0;
        for (int i = 0; i < segments.size(); i++) {
            // getAngle is the turn in degrees relative to the previous heading. Items (angle 0,
            // length 100) then (90, 50) end at (0, 100) and (50, 100).
            degree += segments.get(i).getAngle();
            // x uses sin and y uses cos, so a heading of 0 points along +y.
            endX += (Math.sin(Math.toRadians(degree)) * segments.get(i).getLength());
            xs.add(endX);
            endY += (Math.cos(Math.toRadians(degree)) * segments.get(i).getLength());
            ys.add(endY);
            lengths.add(segments.get(i).getLength());
            distances.add((float) Math.sqrt(Math.pow(endX, 2) + Math.pow(endY, 2)));
        }
        // Throws NoSuchElementException for an empty list, so the route needs at least one item.
        maxDistance = Collections.max(distances);
        if (maxDistance * 2 > 2000) {//最大距离乘以2才是直径，所以和2000比较
            for (int i = 0; i < this.segments.size(); i++) {
                // Scales so the farthest end point lies 2000 from the start: a maximum of 1500
                // gives a factor of 4/3.
                scaledXs.add(xs.get(i) * 2000 / maxDistance);
                scaledYs.add(ys.get(i) * 2000 / maxDistance);
                scaledLengths.add((int) (segments.get(i).getLength() * 2000F / maxDistance));
                Log.e("---", "dealData: " + scaledXs.get(i) + "--" + scaledYs.get(i) + "--" + scaledLengths.get(i));
            }
        } else {
            // Below the limit the scaled lists are the unscaled lists themselves, not copies.
            scaledXs = xs;
            scaledYs = ys;
            scaledLengths = lengths;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        //清空上次绘制的path
        path.reset();
        canvas.drawColor(Color.GRAY);
        // Origin at the horizontal centre, three quarters down; y is negated below so the route
        // grows upward on screen.
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 4 * 3);

        for (int i = 0; i < segments.size(); i++) {
            path.lineTo(scaledXs.get(i), -scaledYs.get(i));
        }
        // A scroll of -currentValue moves the drawn content down as progress grows.
        setScrollY(-(int) currentValue);
        int scrolled = 0;
        // Each turn already passed rotates the canvas by minus the next item's angle about that
        // turn's point, and the rotations add up so the current segment stands upright again. With
        // lengths 100 and 50, angles 0 and 90 and currentValue 120, only the turn at the end of
        // the first segment is rotated.
        for (int i = 0; i < segments.size(); i++) {
            scrolled += scaledLengths.get(i);
            if (!(currentValue >= scrolled)) {
                break;
            }
            if (i + 1 >= segments.size()) {
                break;
            }
            canvas.rotate(-segments.get(i + 1).getAngle(), scaledXs.get(i), -scaledYs.get(i));
        }

        canvas.drawPath(path, paint);

    }

    public void setCurrentValue(float currentValue) {
        // Animates from the current value to the target over 500 ms; each frame stores the value
        // and calls postInvalidate, which may be called from any thread.
        animator = ValueAnimator.ofFloat(this.currentValue, currentValue);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SimpleMapView.this.currentValue = (Float) animation.getAnimatedValue();
                SimpleMapView.this.postInvalidate();
            }
        });
        animator.start();
        // The field is set to the target at once, and animation frames then overwrite it with
        // intermediate values.
        this.currentValue = currentValue;
        invalidate();
    }
}
