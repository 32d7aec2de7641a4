/*
 * Shows connection progress on the screen built from view_main_airplay by updating a rounded
 * progress bar, an icon and a label that the fragment keeps in fields. Outside code pushes status
 * in through two setters. setDeviceState maps a state from 0 to 4 to a label, an icon and
 * progress-bar settings. setStateText shows or dismisses a popup on the label through
 * PopupNoticeManager. Both setters rely on onCreateView having filled the fields first.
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
import app.navi.ui.ConfigManager;
import app.notice.PopupNoticeManager;

import com.cyvivik.zbox.wget.ProgressBarRoundRectL2R;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;

public class AirPlayFragment extends Fragment {

    private ProgressBarRoundRectL2R stateProgressBar;
    private ImageView stateIcon;
    private TextView stateText;

    /**
     * Parses the airplay_conn_wifi string as HTML, so any markup in it becomes spans when state 2
     * puts it on the label.
     */
    private Spanned getWifiHint() {
        String str = getResources().getString(R.string.airplay_conn_wifi);
        return Html.fromHtml(str);
    }

    public static AirPlayFragment newInstance() {
        AirPlayFragment fragment = new AirPlayFragment();
        return fragment;
    }

    /**
     * Fills the three view fields from the inflated layout; until this runs they are null, which
     * is what setDeviceState checks before touching them.
     */
    private void initViews(View contentView) {
        stateProgressBar = contentView.findViewById(R.id.iv_connect_state_bg_ap);
        stateIcon = contentView.findViewById(R.id.iv_connect_state_ap);
        stateText = contentView.findViewById(R.id.tv_connect_state_ap);

        ViewUtil.collectViewIds(contentView, new ArrayList<Integer>());
        ViewUtil.scaleViews(ConfigManager.getScale(), contentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_main_airplay, container, false);

        initViews(view);

        return view;
    }

    public void setStateText(String text) {
        // TextUtils.isEmpty is true for null as well as "", so either one dismisses the "state"
        // popup instead of showing an empty one.
        if (!TextUtils.isEmpty(text)) {
            PopupNoticeManager.getInstance().showPopup("state", stateText, text);
        } else {
            PopupNoticeManager.getInstance().dismissPopup("state");
        }
    }

    public void setDeviceState(int state) {
        Logger.log("AutoFragment", "setDeviceState..." + state);
        // Calls made before onCreateView, while the fields are still null, are logged and dropped,
        // not deferred.
        if (stateProgressBar == null || stateIcon == null) {
            Logger.log("AutoFragment", " setDeviceState, view null, return! ");
            return;
        }

        // Only state 0 clears the reversed flag and only state 4 sets it, so states 1 to 3 keep
        // the last direction; state 4 also leaves progress untouched, and a value outside 0 to 4
        // changes nothing.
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
            stateText.setText(getWifiHint());
            stateIcon.setImageResource(R.drawable.phone_airplay);
        } else if (state == 3) {
            stateProgressBar.setProgress(0);
            stateText.setText(getResources().getText(R.string.phone_linking));
            stateIcon.setImageResource(R.drawable.phone_airplay);
        } else if (state == 4) {
            stateProgressBar.setReversed(true);
            stateText.setText(getResources().getText(R.string.iphone_linked));
            stateIcon.setImageResource(R.drawable.phone_airplay);
        }
    }
}
