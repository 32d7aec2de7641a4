/*
 * Shows connection progress on the screen built from view_main_carlife and adds a connection
 * dialog driven by AudioSink callbacks. While the fragment is resumed, carLifeListener receives
 * state callbacks; it opens a CarLifeConnectDialog on state 4 and passes each state to the dialog
 * while it is visible. setDeviceState is called from outside to update the progress bar, the icon
 * and the label. In states 0 and 1 it also hides the wifi list, and in state 0 it closes the
 * dialog. The dialog and canShowDialog are shared between the listener path and setDeviceState.
 */
package com.cyvivik.zbox.main.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.box.core.audio.AudioSink;
import app.util.ViewUtil;
import app.navi.ui.ConfigManager;
import app.elnetra.PromptWindow;
import app.notice.PopupNoticeManager;

import com.cyvivik.zbox.wget.CarLifeConnectDialog;
import com.cyvivik.zbox.wget.ProgressBarRoundRectL2R;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CarLifeFragment extends Fragment {

    private ProgressBarRoundRectL2R stateProgressBar;
    private ImageView stateIcon;
    private TextView stateText;
    private CarLifeConnectDialog dialog;
    private RecyclerView wifiList;
    /**
     * Gates the dialog in onStateChanged: it is cleared when the dialog is shown and set back by a
     * timer 10 seconds later.
     */
    private boolean canShowDialog = true;

    public static CarLifeFragment newInstance() {
        CarLifeFragment fragment = new CarLifeFragment();
        return fragment;
    }

    private void initViews(View contentView) {
        stateProgressBar = contentView.findViewById(R.id.iv_connect_state_bg_cl);
        stateIcon = contentView.findViewById(R.id.iv_connect_state_cl);
        stateText = contentView.findViewById(R.id.tv_connect_state_cl);
        wifiList = contentView.findViewById(R.id.rv_wifi);

        ViewUtil.collectViewIds(contentView, new ArrayList<Integer>());
        ViewUtil.scaleViews(ConfigManager.getScale(), contentView);
    }

    /**
     * Callbacks arrive only while registered, between onResume and onPause below.
     */
    AudioSink.ConnectListener carLifeListener = new AudioSink.ConnectListener() {

        @Override
        public void onDismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        public void onStateChanged(int state) {
            // The dialog is built on the first callback and then reused, so later callbacks only
            // show, update or dismiss that one instance.
            if (dialog == null) {
                dialog = new CarLifeConnectDialog(getActivity(),
                        R.style.transparentDialog, "", "", (byte) 0);
            }
            // A show needs the dialog hidden, the gate open and state 4. For example, state 4 at 0
            // s shows the dialog; if it is closed and state 4 comes again at 5 s, nothing opens,
            // while state 4 at 11 s opens it again.
            if (!dialog.isShowing() && canShowDialog) {
                if (state == 4 && !dialog.isShowing()) {
                    canShowDialog = false;
                    dialog.setCanceledOnTouchOutside(false);
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                    // Allow the dialog to be shown again after 10 seconds
                    Timer timer = new Timer();
                    // java.util.Timer runs this task on its own background thread, and each show
                    // creates a new Timer.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            canShowDialog = true;
                        }
                    }, 10000);
                }
            }
            // Runs after the show block, so the state that opened the dialog is passed to it too;
            // states that arrive while the dialog is hidden are not forwarded.
            if (dialog != null && dialog.isShowing()) {
                dialog.setState(state);
            }
        }

        @Override
        public void onComplete() {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so no callbacks reach this fragment outside that span.
        AudioSink.getInstance(getActivity()).setListener(carLifeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioSink.getInstance(getActivity()).removeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_main_carlife, container, false);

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
        Logger.log("CarLifeFragment", "setDeviceState..." + state);
        if (stateProgressBar == null) {
            Logger.log("CarLifeFragment", " setDeviceState, view null, return! ");
            return;
        }
        if (state == 0) {
            stateProgressBar.setProgress(0);
            stateProgressBar.setReversed(false);
            stateText.setText(getResources().getText(R.string.device_not_link));
            stateIcon.setImageResource(R.drawable.device);
            // INVISIBLE keeps the list's space in the layout; only states 0 and 1 hide it, and
            // states 2 to 4 leave its visibility as it was.
            wifiList.setVisibility(View.INVISIBLE);
            // Also closes a dialog opened by the listener, so a drop back to state 0 does not
            // leave it on screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (state == 1) {
            wifiList.setVisibility(View.INVISIBLE);
            stateText.setText(getResources().getText(R.string.device_linking));
            stateProgressBar.setProgress(0);
            stateIcon.setImageResource(R.drawable.device);
        } else if (state == 2) {
            stateProgressBar.setProgress(0);
            stateText.setText(getResources().getText(R.string.phone_not_link));
            stateIcon.setImageResource(R.drawable.phone);
            // State 2 also hides the PromptWindow prompt, in addition to the label and icon
            // updates.
            PromptWindow.getInstance().setPromptVisible(false);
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
