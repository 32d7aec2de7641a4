/*
 * Shows connection progress on the screen built from view_main_auto by updating a rounded progress
 * bar, an icon and a label kept in fields. setDeviceState turns a state from 0 to 4 into a label,
 * an icon and progress-bar settings, and in state 4 it shows the android_linked text with the
 * Android icon. setStateText shows or dismisses a popup on the label through PopupNoticeManager.
 * The setters only take effect once onCreateView has filled the fields.
 */
package com.cyvivik.zbox.main.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewUtil;
import app.navi.ui.ConfigManager;
import app.notice.PopupNoticeManager;

import com.cyvivik.zbox.wget.ProgressBarRoundRectL2R;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;

public class AutoFragment extends Fragment {

    private ProgressBarRoundRectL2R stateProgressBar;
    private ImageView stateIcon;
    private TextView stateText;

    public static AutoFragment newInstance() {
        AutoFragment fragment = new AutoFragment();
        return fragment;
    }

    /**
     * Sets the fields that both setters use; before this runs they are null.
     */
    private void initViews(View contentView) {
        stateProgressBar = contentView.findViewById(R.id.iv_connect_state_bg_at);
        stateIcon = contentView.findViewById(R.id.iv_connect_state_at);
        stateText = contentView.findViewById(R.id.tv_connect_state_at);

        ViewUtil.collectViewIds(contentView, new ArrayList<Integer>());
        ViewUtil.scaleViews(ConfigManager.getScale(), contentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_main_auto, container, false);

        initViews(view);

        return view;
    }

    public void setStateText(String text) {
        // A null or "" text dismisses the "state" popup, and any other text shows it anchored on
        // the label.
        if (!TextUtils.isEmpty(text)) {
            PopupNoticeManager.getInstance().showPopup("state", stateText, text);
        } else {
            PopupNoticeManager.getInstance().dismissPopup("state");
        }
    }

    public void setDeviceState(int state) {
        Logger.log("AutoFragment", "setDeviceState..." + state);
        // A null progress bar means onCreateView has not run yet, so the update is logged and
        // skipped.
        if (stateProgressBar == null) {
            Logger.log("AutoFragment", " setDeviceState, view null, return! ");
            return;
        }
        // State 4 reverses the bar without changing its progress, and only state 0 turns reversal
        // off again; a state outside 0 to 4 leaves every view as it was.
        if (state == 0) {
            stateProgressBar.setProgress(0);
            stateProgressBar.setReversed(false);
            stateText.setText(getResources().getText(R.string.device_not_link));
            stateIcon.setImageResource(R.drawable.device);
        } else if (state == 1) {
            stateText.setText(getResources().getText(R.string.device_linking));
            stateProgressBar.setProgress(0);
            stateIcon.setImageResource(R.drawable.device);
        } else if (state == 2) {
            stateProgressBar.setProgress(0);
            stateText.setText(getResources().getText(R.string.phone_not_link));
            stateIcon.setImageResource(R.drawable.phone);
        } else if (state == 3) {
            stateProgressBar.setProgress(0);
            stateText.setText(getResources().getText(R.string.phone_linking));
            stateIcon.setImageResource(R.drawable.ic_android_icon);
        } else if (state == 4) {
            stateProgressBar.setReversed(true);
            stateText.setText(getResources().getText(R.string.android_linked));
            stateIcon.setImageResource(R.drawable.ic_android_icon);
        }
    }
}
