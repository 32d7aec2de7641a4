/*
 * Keeps one of four modes, 1 to 4, and moves the four button rows by animating their right margins
 * when the mode changes. A click on another button first saves the new mode through
 * ConfigManager.setInitPhoneT, then slides the new and old buttons via animateSwitch, then calls
 * the ModeChangeListener. setType instead sets the mode silently and animates the other three rows
 * through ModeAnimationListener and ModeSwitchRunnable. Those two classes read the package-private
 * rows, handler and setRightMargins. Every margin change is posted to handler.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.navi.ui.ConfigManager;
import com.cyvivik.zbox2.R;

/**
 * Row of four mode buttons. Clicking a different one stores it in ConfigManager, animates the old and
 * new buttons and reports the change.
 */
public class ChangeModeView extends LinearLayout {

    // 模式：1 = cp, 2 = cl, 3 = at, 4 = ap
    private int mode = 1;

    /**
     * Package-private so that ModeSwitchRunnable can change their alpha and margins.
     */
    LinearLayout layoutCp;
    LinearLayout layoutAp;
    LinearLayout layoutCl;
    LinearLayout layoutAt;
    /**
     * Shared with ModeAnimationListener, which posts each setType frame here.
     */
    Handler handler = new Handler();
    /**
     * Called on every real mode change with no null check, so it must be set through
     * setOnClickListener before the first such click.
     */
    private ModeChangeListener modeListener;

    public ChangeModeView(Context context) {
        this(context, null);
    }

    public ChangeModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_change_mode, this);
        this.layoutCp = (LinearLayout) view.findViewById(R.id.ll_change_mode_cp);
        this.layoutAp = (LinearLayout) view.findViewById(R.id.ll_change_mode_ap);
        this.layoutCl = (LinearLayout) view.findViewById(R.id.ll_change_mode_cl);
        this.layoutAt = (LinearLayout) view.findViewById(R.id.ll_change_mode_at);

        // All four rows share one listener, which tells them apart by view id.
        this.layoutCp.setOnClickListener(clickListener);
        this.layoutAp.setOnClickListener(clickListener);
        this.layoutCl.setOnClickListener(clickListener);
        this.layoutAt.setOnClickListener(clickListener);
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clicking the current mode does nothing. Otherwise ConfigManager is set first, then
            // the buttons animate, then the listener gets the old and new mode, and only then is
            // the field updated.
            int id = view.getId();
            switch (id) {
                case R.id.ll_change_mode_cp:
                    if (mode != 1) {
                        ConfigManager.setInitPhoneT(1);
                        // A stored mode outside 1 to 4, possible through setType, matches none of
                        // these branches: nothing animates, but ConfigManager and the listener
                        // still run.
                        if (mode == 3) {
                            animateSwitch(layoutCp, layoutAt);
                        } else if (mode == 2) {
                            animateSwitch(layoutCp, layoutCl);
                        } else if (mode == 4) {
                            animateSwitch(layoutCp, layoutAp);
                        }
                        modeListener.onModeChange(mode, 1);
                        mode = 1;
                    }
                    break;
                case R.id.ll_change_mode_ap:
                    if (mode != 4) {
                        ConfigManager.setInitPhoneT(4);
                        if (mode == 1) {
                            animateSwitch(layoutAp, layoutCp);
                        } else if (mode == 2) {
                            animateSwitch(layoutAp, layoutCl);
                        } else if (mode == 3) {
                            animateSwitch(layoutAp, layoutAt);
                        }
                        modeListener.onModeChange(mode, 4);
                        mode = 4;
                    }
                    break;
                case R.id.ll_change_mode_cl:
                    if (mode != 2) {
                        ConfigManager.setInitPhoneT(2);
                        if (mode == 1) {
                            animateSwitch(layoutCl, layoutCp);
                        } else if (mode == 3) {
                            animateSwitch(layoutCl, layoutAt);
                        } else if (mode == 4) {
                            animateSwitch(layoutCl, layoutAp);
                        }
                        modeListener.onModeChange(mode, 2);
                        mode = 2;
                    }
                    break;
                case R.id.ll_change_mode_at:
                    if (mode != 3) {
                        ConfigManager.setInitPhoneT(3);
                        if (mode == 1) {
                            animateSwitch(layoutAt, layoutCp);
                        } else if (mode == 2) {
                            animateSwitch(layoutAt, layoutCl);
                        } else if (mode == 4) {
                            animateSwitch(layoutAt, layoutAp);
                        }
                        modeListener.onModeChange(mode, 3);
                        mode = 3;
                    }
                    break;
            }
        }
    };

    /**
     * selected is the newly chosen button and previous the one before; both animate their right
     * margin over 300 ms. With a width of 400 and selected.right of 250, selected goes from 150 to 0; a
     * 100 px wide previous ends at -50.
     */
    private void animateSwitch(final View selected, final View previous) {
        // Opacity changes at once; only the margins are animated.
        selected.setAlpha(1.0f);
        previous.setAlpha(0.5f);
        FloatAnimator selectedAnimator = new FloatAnimator(getWidth() - selected.getRight(), 0, 300);
        // -previous.getWidth() / 2 uses integer division, so an odd width of 101 gives -50.
        FloatAnimator previousAnimator = new FloatAnimator(getWidth() - previous.getRight(), -previous.getWidth() / 2, 300);
        selectedAnimator.setListener(new FloatAnimator.FloatListener() {
            @Override
            public void onUpdate(final float value) {
                // Each frame re-reads the params and sets them again so the parent lays out anew;
                // the value is truncated toward zero.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) selected.getLayoutParams();
                        params.rightMargin = (int) value;
                        selected.setLayoutParams(params);
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        });
        selectedAnimator.start();
        previousAnimator.setListener(new FloatAnimator.FloatListener() {
            @Override
            public void onUpdate(final float value) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previous.getLayoutParams();
                        params.rightMargin = (int) value;
                        previous.setLayoutParams(params);
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        });
        previousAnimator.start();
    }

    /**
     * Gives all three views the same right margin, re-setting each one's params so the change is
     * laid out. It is package-private so ModeSwitchRunnable can use it.
     */
    final void setRightMargins(View view1, View view2, View view3, int margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view1.getLayoutParams();
        params.rightMargin = margin;
        view1.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) view2.getLayoutParams();
        params.rightMargin = margin;
        view2.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) view3.getLayoutParams();
        params.rightMargin = margin;
        view3.setLayoutParams(params);
    }

    /**
     * The current mode, 1 to 4 unless setType was given another value.
     */
    public int getType() {
        return mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only defers to LinearLayout; everything visible is drawn by the child rows.
        super.onDraw(canvas);
    }

    /**
     * ori is the mode before the change and now is the mode after it, both in the 1 to 4
     * numbering.
     */
    public static interface ModeChangeListener {
        public void onModeChange(int ori, int now);
    }

    /**
     * Overloads View.setOnClickListener by parameter type: it only stores the mode listener, while
     * button clicks keep going to clickListener.
     */
    public void setOnClickListener(ModeChangeListener listener) {
        this.modeListener = listener;
    }

    /**
     * Sets the mode without calling ConfigManager or the listener. Over 1000 ms the other three
     * buttons' right margins then move from 0 to minus half of layoutCp's width, e.g. -60 for 120
     * px. Before layout that width is 0, so the margins stay 0.
     */
    public void setType(int type) {
        this.mode = type;
        FloatAnimator animator = new FloatAnimator(0, -layoutCp.getWidth() / 2, 1000);
        ModeAnimationListener listener = new ModeAnimationListener(this, type);
        animator.setListener(listener);
        animator.start();
    }


}
