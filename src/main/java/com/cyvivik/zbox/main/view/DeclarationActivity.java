/*
 * Shows the declaration text with a checkbox that starts checked and toggles on each tap. Agree
 * stores the checkbox state as the declaration consent, sets a flag in AppState and opens the main
 * screen. Exit only closes the activity.
 */
package com.cyvivik.zbox.main.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;

import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox2.R;

public class DeclarationActivity extends BaseActivity {

    private TextView titleText;
    private TextView detailText;
    private TextView contactText;
    private ImageView checkIcon;

    /**
     * Agree saves this value, so agreeing with the box unchecked records consent as false.
     * AppApplication starts audio output only when consent is true.
     */
    private boolean checked = true;

    private String contactEmail = " product@vendor.example";
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ll_check) {
                if (!checked) {
                    checked = true;
                } else {
                    checked = false;
                }
                // The icon's selected state mirrors the flag after each toggle.
                checkIcon.setSelected(checked);
            } else if (id == R.id.tv_agree) {
                ConfigManager.setAgreeDeclaration(checked);
                AppState.getInstance().setUnusedFlag(true);
                MainActivity.openMain(DeclarationActivity.this);
                finish();
            } else if (id == R.id.tv_exit) {
                finish();
            }
        }
    };

    private void initViews() {
        titleText = findViewById(R.id.tv_title);
        detailText = findViewById(R.id.tv_detail);
        contactText = findViewById(R.id.tv_contact_info);
        checkIcon = findViewById(R.id.iv_check);

        findViewById(R.id.ll_check).setOnClickListener(clickListener);
        findViewById(R.id.tv_agree).setOnClickListener(clickListener);
        findViewById(R.id.tv_exit).setOnClickListener(clickListener);

        checkIcon.setSelected(checked);

        contactText.setText(contactEmail);

        titleText.setText(getResources().getString(R.string.declaration_title));
        detailText.setText(getResources().getString(R.string.declaration_detail));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited setContentView(int) inflates and scales the layout, so views are looked up
        // only after it returns.
        setContentView(R.layout.activity_declaration);
        this.initViews();
    }
}
