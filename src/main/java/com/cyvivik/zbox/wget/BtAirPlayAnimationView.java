/*
 * Shows a name and password in a block that animates its width. updateInfo widens it to fit both
 * texts when both are non-empty and shrinks it otherwise, and shows or dismisses a popup keyed
 * "btApNotice". FloatAnimator values are posted through a Handler to resize the block. The texts
 * and the border appear only after widening finishes, and are cleared only after shrinking.
 */
package com.cyvivik.zbox.wget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notice.PopupNoticeManager;
import app.util.SystemUtils;
import com.cyvivik.zbox2.R;

public class BtAirPlayAnimationView extends RelativeLayout {
    /**
     * Bound to the constructing thread's looper; all layout updates from the animators run through
     * it.
     */
    private Handler handler = new Handler();
    private LinearLayout animationLayout, nameLayout;
    private RelativeLayout animRoot;
    private TextView nameText, pwdText;
    private BtProgressBorderAnimationView borderView;
    /**
     * Taken from the inflated children and mutated in place, so every width change edits the same
     * LayoutParams objects.
     */
    private RelativeLayout.LayoutParams animLayoutParams, borderLayoutParams;

    /**
     * Used only to measure text width; its text size is copied from nameText first, so the
     * measured widths match the shown text.
     */
    private Paint strokePaint;

    public BtAirPlayAnimationView(Context context) {
        this(context, null);
    }

    public BtAirPlayAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BtAirPlayAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_bt_airplay_animation, this);
        animationLayout = (LinearLayout) root.findViewById(R.id.ll_bt_ap_animation);
        nameText = (TextView) root.findViewById(R.id.tv_bt_ap_name_name);
        pwdText = (TextView) root.findViewById(R.id.tv_bt_ap_pwd_name);
        animRoot = (RelativeLayout) root.findViewById(R.id.rl_bt_ap_animation);
        borderView = (BtProgressBorderAnimationView) root.findViewById(R.id.bt_ap_Border_View);
        nameLayout = (LinearLayout) root.findViewById(R.id.ll_ap_name);

        animLayoutParams = (RelativeLayout.LayoutParams) animationLayout.getLayoutParams();
        borderLayoutParams = (RelativeLayout.LayoutParams) borderView.getLayoutParams();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(0);
    }


    public void showAnimation() {
        // Heights are read when the posted task runs; before the first layout they are 0. The
        // block's width is set to nameLayout's height, making it as wide as that row is tall.
        handler.post(new Runnable() {
            @Override
            public void run() {
                animationLayout.setBackground(getContext().getResources().getDrawable(R.drawable.shape_r_100_yellow_fe6100));
                animLayoutParams.width = nameLayout.getHeight();
                animLayoutParams.height = animationLayout.getHeight();
                animationLayout.setLayoutParams(animLayoutParams);
            }
        });
    }

    private void showNames(final String name, final String pwd) {
        strokePaint.setTextSize(nameText.getTextSize());
        final float longer;
        float nameLength = strokePaint.measureText(name);
        float pwdLength = strokePaint.measureText(pwd);
        // The wider of the two strings sets the target width, so neither text is cut short.
        if (nameLength < pwdLength) {
            longer = pwdLength;
        } else {
            longer = nameLength;
        }

        int paddingWidth = nameLayout.getPaddingLeft() + nameLayout.getPaddingRight()
                + nameText.getPaddingLeft() + nameText.getPaddingRight();

        animationLayout.setBackground(getContext().getResources().getDrawable(R.drawable.shape_r_10_yellow_fe6100));
        // Animates from the current width to text width plus animRoot width plus paddings. With a
        // 150-pixel password, 120-pixel name, animRoot 80 wide and padding 40, the target is 270.
        FloatAnimator animator = new FloatAnimator(animationLayout.getWidth(), longer + animRoot.getWidth() + paddingWidth, 300);
        animator.setListener(new FloatAnimator.FloatListener() {
            @Override
            public void onUpdate(final float v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        animLayoutParams.width = (int) v;
                        animLayoutParams.height = animationLayout.getHeight();
                        animationLayout.setLayoutParams(animLayoutParams);
                    }
                });
            }

            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Texts are filled in only once the width has finished growing, so they
                        // appear at full width.
                        nameText.setText(name);
                        pwdText.setText(pwd);
                        nameText.setVisibility(VISIBLE);
                        pwdText.setVisibility(VISIBLE);
                        showBorder();
                    }
                });
            }
        });
        animator.start();
    }

    private void hideNames() {
        // Collapses back to the row height, the same width showAnimation sets.
        FloatAnimator animator = new FloatAnimator(animationLayout.getWidth(), nameLayout.getHeight(), 300);
        animator.setListener(new FloatAnimator.FloatListener() {
            @Override
            public void onUpdate(final float v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        animLayoutParams.width = (int) v;
                        animLayoutParams.height = animationLayout.getHeight();
                        animationLayout.setLayoutParams(animLayoutParams);
                    }
                });
            }

            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After shrinking, the texts are cleared and hidden, the rounder
                        // background returns and the border is hidden.
                        nameText.setText("");
                        pwdText.setText("");
                        nameText.setVisibility(GONE);
                        pwdText.setVisibility(GONE);
                        animationLayout.setBackground(getContext().getResources().getDrawable(R.drawable.shape_r_100_yellow_fe6100));
                        hideBorder();
                    }
                });
            }
        });
        animator.start();
    }

    public void updateInfo(final String name, final String pwd, boolean showNotice) {
        // Both strings must be non-empty to show; if either is null or empty, the block hides.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
            showNames(name, pwd);
        } else {
            hideNames();
        }
        if (showNotice) {
            // The popup text is picked by language code; any code other than "zh" or "zh-tra" gets
            // English.
            String language = SystemUtils.getLanguage2();
            if ("zh".equals(language)) {
                PopupNoticeManager.getInstance().showPopupAt("btApNotice", animationLayout, "在iPhone连接此Wifi", true);
            } else if ("zh-tra".equals(language)) {
                PopupNoticeManager.getInstance().showPopupAt("btApNotice", animationLayout, "在iPhone連接此Wifi", true);
            } else {
                PopupNoticeManager.getInstance().showPopupAt("btApNotice", animationLayout, "Connect this Wifi on iPhone", true);
            }
        } else {
            // Without showNotice, any popup under this key is dismissed.
            PopupNoticeManager.getInstance().dismissPopup("btApNotice");
        }
    }


    @SuppressLint("WrongConstant")
    public void hideBorder() {
        if (borderView.getVisibility() != GONE) borderView.setVisibility(GONE);
    }

    @SuppressLint("WrongConstant")
    public void showBorder() {
        if (borderView.getVisibility() != VISIBLE) {
            // The border takes animRoot's current size, and setSize gets the same numbers before
            // the border becomes visible.
            borderLayoutParams.width = animRoot.getWidth();
            borderLayoutParams.height = animRoot.getHeight();
            borderView.setLayoutParams(borderLayoutParams);
            borderView.setSize(borderLayoutParams.width, borderLayoutParams.height);
            borderView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Going GONE also hides the border; other visibilities leave it as it was.
        if (visibility == GONE) {
            borderView.setVisibility(GONE);
        }
    }
}
