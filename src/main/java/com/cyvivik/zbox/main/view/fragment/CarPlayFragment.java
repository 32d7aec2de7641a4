/*
 * Shows connection progress on the screen built from view_main_carplay by updating a rounded
 * progress bar, an icon and a label in response to calls from outside. setDeviceState maps a state
 * from 0 to 4 to these views. In state 2 it shows a Bluetooth hint parsed from HTML, and in states
 * 3 and 4 it picks an iPhone or an Android icon from AppState. setStateText shows or dismisses a
 * popup on the label through PopupNoticeManager. Nothing updates until onCreateView has filled the
 * view fields.
 */
package com.cyvivik.zbox.main.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewUtil;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.notice.PopupNoticeManager;

import com.cyvivik.zbox.wget.ProgressBarRoundRectL2R;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;

public class CarPlayFragment extends Fragment {

    private ProgressBarRoundRectL2R stateProgressBar;
    private ImageView stateIcon;
    private TextView stateText;

    /**
     * Parses the carplay_conn_bt string as HTML, so any markup in it becomes spans when state 2
     * puts it on the label.
     */
    private Spanned getBluetoothHint() {
        String str = getResources().getString(R.string.carplay_conn_bt);
        return Html.fromHtml(str);
    }

    public static CarPlayFragment newInstance() {
        CarPlayFragment fragment = new CarPlayFragment();
        return fragment;
    }

    private void initViews(View contentView) {
        stateProgressBar = contentView.findViewById(R.id.iv_connect_state_bg_cp);
        stateIcon = contentView.findViewById(R.id.iv_connect_state_cp);
        stateText = contentView.findViewById(R.id.tv_connect_state_cp);

        ViewUtil.collectViewIds(contentView, new ArrayList<Integer>());
        ViewUtil.scaleViews(ConfigManager.getScale(), contentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_main_carplay, container, false);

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
        Logger.log("CarPlayFragment", "setDeviceState..." + state);
        // A null progress bar means onCreateView has not run yet, so the update is logged and
        // skipped.
        if (stateProgressBar == null) {
            Logger.log("CarPlayFragment", " setDeviceState, view null, return! ");
            return;
        }
        // Only state 0 clears the reversed flag and only state 4 sets it, without touching
        // progress; a state outside 0 to 4 leaves every view unchanged.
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
            stateText.setText(getBluetoothHint());
            stateIcon.setImageResource(R.drawable.phone_blue4);
        } else if (state == 3) {
            stateProgressBar.setProgress(0);
            stateText.setText(getResources().getText(R.string.phone_linking));
            // The icon follows AppState.isEnabled() at the moment of the call: true gives
            // ic_iphone_icon and false gives ic_android_icon. A later change in AppState shows
            // only after the next state 3 or 4 update.
            stateIcon.setImageResource(AppState.getInstance().isEnabled() ? R.drawable.ic_iphone_icon : R.drawable.ic_android_icon);
        } else if (state == 4) {
            stateProgressBar.setReversed(true);
            stateText.setText(getResources().getText(R.string.iphone_linked));
            stateIcon.setImageResource(AppState.getInstance().isEnabled() ? R.drawable.ic_iphone_icon : R.drawable.ic_android_icon);
        }
    }
}
