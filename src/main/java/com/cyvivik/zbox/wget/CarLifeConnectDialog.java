/*
 * A password dialog for one hotspot. It shows the SSID, starts a connection through
 * AudioSink.connect with the typed password, and then lets outside code drive what it shows by
 * calling setState with a result code. onCreate must finish before setState or any click, because
 * every view field stays null until bindViews fills it. One shared click listener routes by view
 * id. The cancel view dismisses the dialog, OK connects and switches to state 6, the more icon
 * shows or hides the QR image, and the eye icon shows or masks the password. Each code that
 * setState knows rewrites the visibility, text, colour and clickability of the same views, so the
 * last call alone decides what is on screen.
 */
package com.cyvivik.zbox.wget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.box.core.audio.AudioSink;

import com.cyvivik.zbox2.R;

public class CarLifeConnectDialog extends Dialog {

    /**
     * Kept for AudioSink.getInstance, for the toast and for colour lookups in setState.
     */
    private Context context;
    private TextView tv_positive, tv_negative, tv_status, tv_ssid;

    private EditText et_pwd;
    private ImageView iv_pwd_visible, iv_qr, iv_more;
    private View v_01, v_02;

    /**
     * Starts false, so the first tap on the eye icon reveals the password.
     */
    private boolean isPwdVisible = false;
    private boolean isQrExpanded = false;

    /**
     * ssid and bssid are passed unchanged to AudioSink.connect, and a null ssid makes the OK
     * button show the password toast instead of connecting.
     */
    private String ssid, bssid;
    /**
     * Handed through untouched as the last argument of AudioSink.connect; nothing in this class
     * reads its value.
     */
    private byte encType;

    /**
     * Only stores the arguments, because the views do not exist until onCreate inflates the
     * layout.
     */
    public CarLifeConnectDialog(Context context, int themeResId, String ssid, String bssid, byte encType) {
        super(context, themeResId);
        this.context = context;
        this.ssid = ssid;
        this.bssid = bssid;
        this.encType = encType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_carlife);


        // Must run before the setText and bindListeners calls below, since both use the fields it
        // fills.
        bindViews();

        tv_ssid.setText(ssid);
        bindListeners();

    }

    /**
     * The four clickable views all share clickListener, which tells them apart by id; tv_status,
     * et_pwd, iv_qr, v_01 and v_02 get no listener.
     */
    private void bindListeners() {
        iv_pwd_visible.setOnClickListener(clickListener);
        tv_negative.setOnClickListener(clickListener);
        tv_positive.setOnClickListener(clickListener);
        iv_more.setOnClickListener(clickListener);
    }

    /**
     * The casts rely on dialog_connect_carlife holding these widget types under these ids; v_01
     * and v_02 stay plain Views because only their visibility changes.
     */
    private void bindViews() {
        tv_ssid = (TextView) findViewById(R.id.tv_ssid);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_positive = (TextView) findViewById(R.id.tv_positive);
        tv_negative = (TextView) findViewById(R.id.tv_negative);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        iv_pwd_visible = (ImageView) findViewById(R.id.iv_pwd_visible);
        iv_qr = (ImageView) findViewById(R.id.iv_qr);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        v_01 = findViewById(R.id.v_01);
        v_02 = findViewById(R.id.v_02);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_negative:
                    dismiss();
                    break;

                case R.id.tv_positive:
                    // The length check looks at the untrimmed text, so a password made only of
                    // spaces passes and connect then receives an empty string.
                    if(ssid != null && et_pwd.getText().length() > 0){
                        AudioSink.getInstance(context).connect(ssid, et_pwd.getText().toString().trim(), bssid, encType);
                        // After the connection starts, state 6 hides the input and turns the
                        // cancel view into a grey, non-clickable waiting label, so the user cannot
                        // dismiss the dialog until a later setState call.
                        setState(6);
                    }else{
                        Toast.makeText(context, "Please enter password !", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.iv_more:
                    // isQrExpanded records whether the QR image is expanded; setState(4) reads
                    // it.
                    if(!isQrExpanded){
                        iv_qr.setVisibility(View.VISIBLE);
                        iv_more.setImageResource(R.drawable.icon_sound_less);
                        isQrExpanded = true;
                    }else{
                        iv_qr.setVisibility(View.GONE);
                        iv_more.setImageResource(R.drawable.icon_sound_plus);
                        isQrExpanded = false;
                    }
                    break;

                case R.id.iv_pwd_visible:
                    // The flag and the icon's selected state are flipped together, so the icon
                    // always matches the current masking.
                    if(!isPwdVisible){
                        iv_pwd_visible.setSelected(true);
                        // HideReturnsTransformationMethod shows the characters as typed, while
                        // PasswordTransformationMethod in the else branch masks them again.
                        et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPwdVisible = true;
                    }else{
                        iv_pwd_visible.setSelected(false);
                        et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPwdVisible = false;
                    }
                    // Puts the cursor back at the end of the text after the transformation method
                    // changes.
                    et_pwd.setSelection(et_pwd.getText().length());
                    break;
            }
        }
    };

    /**
     * Expects a code from 1 to 6 and must only be called after onCreate. For example, a caller
     * reporting a wrong password passes 2, which brings the input back with the pwd_err text so
     * the user can retype and press OK.
     */
    public void setState(int state){
        switch(state){
            // Connecting: only tv_negative remains, showing the waiting string, greyed out and
            // made non-clickable.
            case 6:
                tv_positive.setVisibility(View.GONE);
                iv_more.setVisibility(View.GONE);
                iv_qr.setVisibility(View.GONE);
                tv_negative.setVisibility(View.VISIBLE);
                iv_pwd_visible.setVisibility(View.GONE);
                et_pwd.setVisibility(View.GONE);

                v_01.setVisibility(View.VISIBLE);
                v_02.setVisibility(View.GONE);
                tv_status.setText(R.string.connecting);
                tv_negative.setText(R.string.waiting);
                tv_negative.setClickable(false);
                tv_negative.setTextColor(context.getResources().getColor(R.color.gray_82));

                break;

            // Password prompt: the full input row is back, OK is blue and cancel red, and
            // setClickable(true) undoes the lock set by state 6.
            case 5:
                tv_positive.setVisibility(View.VISIBLE);
                tv_negative.setVisibility(View.VISIBLE);
                iv_more.setVisibility(View.GONE);
                iv_qr.setVisibility(View.GONE);
                iv_pwd_visible.setVisibility(View.VISIBLE);

                v_01.setVisibility(View.VISIBLE);
                v_02.setVisibility(View.VISIBLE);
                et_pwd.setVisibility(View.VISIBLE);
                tv_status.setText(R.string.enter_hotspot_pwd);
                tv_positive.setText(R.string.ok);
                tv_negative.setText(R.string.cancel);

                tv_positive.setTextColor(context.getResources().getColor(R.color.blue_1273fb));
                tv_negative.setTextColor(context.getResources().getColor(R.color.red_ff3b30));
                tv_negative.setClickable(true);

                break;

            // Same layout as state 5, but the status line reports a password error.
            case 2:
                tv_positive.setVisibility(View.VISIBLE);
                tv_negative.setVisibility(View.VISIBLE);
                iv_more.setVisibility(View.GONE);
                iv_qr.setVisibility(View.GONE);
                iv_pwd_visible.setVisibility(View.VISIBLE);

                v_01.setVisibility(View.VISIBLE);
                v_02.setVisibility(View.VISIBLE);
                et_pwd.setVisibility(View.VISIBLE);

                tv_status.setText(R.string.pwd_err);
                tv_positive.setText(R.string.ok);
                tv_negative.setText(R.string.cancel);

                tv_positive.setTextColor(context.getResources().getColor(R.color.blue_1273fb));
                tv_negative.setTextColor(context.getResources().getColor(R.color.red_ff3b30));
                tv_negative.setClickable(true);

                break;

            // tv_positive is hidden here, so the success text goes on tv_negative.
            case 1:
                tv_positive.setVisibility(View.GONE);
                iv_more.setVisibility(View.GONE);
                iv_qr.setVisibility(View.GONE);
                tv_negative.setVisibility(View.VISIBLE);
                iv_pwd_visible.setVisibility(View.VISIBLE);

                v_01.setVisibility(View.VISIBLE);
                v_02.setVisibility(View.GONE);
                et_pwd.setVisibility(View.GONE);
                tv_status.setText(R.string.connect_success);
                // tv_negative still runs the dismiss branch of clickListener when tapped, whatever
                // text it shows here.
                tv_negative.setText(R.string.success);

                tv_negative.setClickable(true);
                tv_negative.setTextColor(context.getResources().getColor(R.color.blue_1273fb));
                break;

            // Same layout as states 2 and 5, with the timeout text, so OK can retry the connection
            // with the same SSID.
            case 3:
                tv_positive.setVisibility(View.VISIBLE);
                tv_negative.setVisibility(View.VISIBLE);
                iv_more.setVisibility(View.GONE);
                iv_qr.setVisibility(View.GONE);
                iv_pwd_visible.setVisibility(View.VISIBLE);

                v_01.setVisibility(View.VISIBLE);
                v_02.setVisibility(View.VISIBLE);
                et_pwd.setVisibility(View.VISIBLE);

                tv_status.setText(R.string.connect_timeout);
                tv_positive.setText(R.string.ok);
                tv_negative.setText(R.string.cancel);

                tv_positive.setTextColor(context.getResources().getColor(R.color.blue_1273fb));
                tv_negative.setTextColor(context.getResources().getColor(R.color.red_ff3b30));
                tv_negative.setClickable(true);
                break;

            // Not-found state: tv_negative is relabelled with the ok string and still dismisses
            // the dialog.
            case 4:
                tv_positive.setVisibility(View.GONE);
                // If the user has already expanded the QR image, iv_qr and iv_more keep their
                // current visibility; otherwise the image is hidden and iv_more is shown so it can
                // be expanded.
                if(!isQrExpanded){
                    iv_qr.setVisibility(View.GONE);
                    iv_more.setVisibility(View.VISIBLE);
                }
                tv_negative.setVisibility(View.VISIBLE);
                iv_pwd_visible.setVisibility(View.GONE);
                et_pwd.setVisibility(View.GONE);

                v_01.setVisibility(View.VISIBLE);
                v_02.setVisibility(View.GONE);
                tv_status.setText(R.string.not_found_carLife);
                tv_negative.setText(R.string.ok);

                tv_negative.setTextColor(context.getResources().getColor(R.color.blue_1273fb));
                tv_negative.setClickable(true);
                break;

            // Any other code leaves every view as it was.
            default:
                break;

        }
    }
}
