/*
 * Shows a static help screen. It loads the help layout, makes the back row close the screen, and
 * fills text views and image views from string and drawable resources. All content is set once in
 * onCreate and is not refreshed afterwards.
 */
package com.cyvivik.zbox.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox2.R;

public class HelpActivity extends BaseActivity {
    /**
     * Starts the help screen from the given activity with an explicit intent and no extras.
     */
    public static void start(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back row goes through onBackPressed, which here just finishes the activity.
                onBackPressed();
            }
        });

        // initHelpContent fills in the help texts and images. It runs once, here.
        initHelpContent();
    }

    @Override
    public void onBackPressed() {
        // Skips the superclass's onBackPressed and only finishes this activity.
        finish();
    }

    /**
     * Each view is looked up by id before its content is set, so every id must exist in
     * activity_help; if one is missing, findViewById returns null and the later set call throws.
     */
    private void initHelpContent() {
        // 选择示例
        TextView tvGestureSuggest = findViewById(R.id.tv_gesture_suggest);
        TextView tv01 = findViewById(R.id.tv_gesture_01);
        TextView tv02 = findViewById(R.id.tv_gesture_02);
        TextView tv03 = findViewById(R.id.tv_gesture_03);
        TextView tv04 = findViewById(R.id.tv_gesture_04);
        TextView tvContent1 = findViewById(R.id.tv_content_1);
        TextView tvContent2 = findViewById(R.id.tv_content_2);
        TextView tvContent3 = findViewById(R.id.tv_content_3);
        TextView tvContent4 = findViewById(R.id.tv_content_4);
        TextView tvHelp1 = findViewById(R.id.tv_auto_help_1);
        TextView tvHelp2 = findViewById(R.id.tv_carlife_help_1);

        ImageView ivHelp1 = findViewById(R.id.iv_help_1);
        ImageView ivHelp2 = findViewById(R.id.iv_help_2);
        ImageView ivHelp3 = findViewById(R.id.iv_help_3);
        ImageView ivHelp4 = findViewById(R.id.iv_help_4);

        // 安卓手机未安装投屏
        ImageView androidNotInstall = findViewById(R.id.iv_auto_not_install);
        ImageView carlifeNotInsatll = findViewById(R.id.iv_carlife_not_install);

        // 选择示例
        tvGestureSuggest.setText(getResources().getString(R.string.gestureSuggest));
        // The four gesture labels get one correct-example string, then three numbered
        // incorrect-example strings, in the order of the view ids.
        tv01.setText(getResources().getString(R.string.correctExample));
        tv02.setText(getResources().getString(R.string.incorrect_example_1));
        tv03.setText(getResources().getString(R.string.incorrect_example_2));
        tv04.setText(getResources().getString(R.string.incorrect_example_3));
        // The four content texts take helpStr1 through helpStr4 one to one, in order.
        tvContent1.setText(getResources().getString(R.string.helpStr1));
        tvContent2.setText(getResources().getString(R.string.helpStr2));
        tvContent3.setText(getResources().getString(R.string.helpStr3));
        tvContent4.setText(getResources().getString(R.string.helpStr4));
        tvHelp1.setText(getResources().getString(R.string.autoHelpStr1));
        tvHelp2.setText(getResources().getString(R.string.carLifeHelpStr1));

        // Each help image gets a fixed drawable; the two not-installed images below get their own
        // drawables the same way.
        ivHelp1.setImageResource(R.drawable.ic_help_wireless_1);
        ivHelp2.setImageResource(R.drawable.ic_help_wireless_2);
        ivHelp3.setImageResource(R.drawable.ic_help_3_in_carplay);
        ivHelp4.setImageResource(R.drawable.ic_help_4);
        // 安卓手机未安装投屏
        androidNotInstall.setImageResource(R.drawable.ic_android_auto_not_install);
        carlifeNotInsatll.setImageResource(R.drawable.ic_android_carlife_not_install);
    }
}
