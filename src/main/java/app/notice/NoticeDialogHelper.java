/*
 * Builds the app's dialogs: loading, confirm, click, list, countdown and plain notices, plus an
 * AirPlay warning, an AirPlay video guide and a zGesture prompt. Each method inflates a layout
 * into a Dialog and wires its buttons. In most of them the window style depends on whether the
 * screen is vertical. Some methods return the dialog for the caller to show, and the others show
 * it themselves. Dialogs that must be closed from elsewhere are held in static fields. Their show
 * methods do nothing while the held dialog is still showing. The matching dismiss methods stop any
 * timer or video, close the dialog and clear the field, so the next call builds a new one.
 */
package app.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.util.StringUtil;
import app.util.SystemUtils;

import com.cyvivik.zbox.adapter.RadioListDialogAdapter;
import com.cyvivik.zbox.view.HelpActivity;
import com.cyvivik.zbox.wget.CustomVideoView;
import com.cyvivik.zbox2.R;

import java.util.List;

public class NoticeDialogHelper {

    /**
     * 加载弹窗
     */
    public static Dialog createLoadingDialog(Activity activity, String content) {
        // Returned unshown, and with back and outside touches disabled below, the caller must
        // dismiss it once its work ends.
        Dialog loadingDialog = new Dialog(activity, R.style.my_dialog_no_boarder);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        tv_msg.setText(content);
        loadingDialog.setContentView(view);
        loadingDialog.setCancelable(false);// 不可以用"返回键"取消
        loadingDialog.setCanceledOnTouchOutside(false);// 点击外部不能取消
        return loadingDialog;
    }


    /**
     * 点击确认后消失的弹窗
     */
    private static Dialog confirmDialog;
    /**
     * Holds the latest list dialog, and its close button dismisses whatever this field holds at
     * the moment of the click.
     */
    private static Dialog listDialog;

    /**
     * The dialog goes into a static field, and the button's listener reads that field when
     * clicked. If a second confirm dialog is built before the first closes, either button
     * dismisses only the newer one.
     */
    public static Dialog createConfirmDialog(Activity activity, String title, String content) {
        confirmDialog = ConfigManager.isVerticalScreen() ?
                new Dialog(activity, R.style.transparentDialog) :
                new Dialog(activity, R.style.transparentFullDialog);

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_btn_click, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_title.setText(title);
        tv_msg.setText(content);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setContentView(view);
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(true);
        return confirmDialog;
    }

    /**
     * 带倒计时的确认弹窗，倒计时结束后自动关闭
     */
    public static Dialog showCountdownNotice(Activity context, String msg, String confirm, int countDown,
                                             Handler handler, CountdownListener listener) {
        // Shown here and also returned. countDown is in seconds: with countDown 5 and confirm
        // "OK", the button starts as "OK (5)".
        Dialog dialog = new Dialog(context, R.style.TransparentBgDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_notice_confirm_write, null);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        TextView tvConfirm = view.findViewById(R.id.tv_ok);
        tvMsg.setText(msg);
        // A null or empty confirm becomes an empty label, so a 5-second countdown reads just "
        // (5)".
        String btnStr = StringUtil.isEmpty(confirm) ? "" : confirm;
        if (countDown > 0) {
            tvConfirm.setText(btnStr + " (" + countDown + ")");
        } else {
            tvConfirm.setText(btnStr);
        }
        // Dialog.dismiss() does not fire the cancel listener, so a confirm reports only onConfirm
        // and never onCancel.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Only the back key or an outside touch cancels the dialog and reaches onCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener!= null) {
                    listener.onCancel();
                }
            }
        });
        // The countdown runs only when countDown is positive and a handler is given. Otherwise the
        // label stays fixed and the dialog waits for the user. The first tick comes one second
        // after showing.
        if (countDown > 0 && handler != null) {
            // endTime is an absolute wall-clock deadline, so each tick recomputes the label from
            // it instead of decrementing, and a late tick does not stretch the total time.
            long endTime = System.currentTimeMillis() + countDown * 1000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A confirm or cancel has closed the dialog already: the countdown ends there.
                    if (!dialog.isShowing()) {
                        return;
                    }
                    // Deadline reached: dismiss fires no cancel listener, so only onTimeout is
                    // reported.
                    if (endTime <= System.currentTimeMillis()) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onTimeout();
                        }
                        return;
                    }
                    // Integer division truncates, so 1,999 ms left shows 1. After the first tick,
                    // the label can read one below countDown minus one.
                    long sec = (endTime - System.currentTimeMillis()) / 1000;
                    tvConfirm.setText(btnStr + " (" + sec + ")");
                    // Re-posts this same Runnable, so a single chain of ticks runs until the
                    // dialog closes or the deadline passes.
                    handler.postDelayed(this, 1000);
                }
            }, 1000);
        }
        return dialog;
    }

    /**
     * Reports how a countdown notice closed: onConfirm from the button, onCancel from back or an
     * outside touch, onTimeout from the deadline.
     */
    public interface CountdownListener {
        void onConfirm();
        void onCancel();
        void onTimeout();
    }


    /**
     * 点击确认后执行相关操作的弹窗
     */
    public static Dialog createClickDialog(Activity activity, String content, String btnStr, ClickListener listener) {
        Dialog clickDialog = new Dialog(activity, R.style.my_dialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_btn_click, null);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_msg.setText(content);
        tv_confirm.setText(btnStr);
        // The button only forwards to the listener and never dismisses. Since back and outside
        // touches are disabled, the caller must dismiss the dialog from onClick. With a null
        // listener the user cannot close it.
        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        clickDialog.setContentView(view);
        clickDialog.setCancelable(false);
        clickDialog.setCanceledOnTouchOutside(false);
        return clickDialog;
    }

    public static Dialog createListDialog(Activity activity,String title, List<String> items,ItemSelectListener listener) {
        listDialog = ConfigManager.isVerticalScreen() ?
             new Dialog(activity, R.style.transparentDialog) :
             new Dialog(activity, R.style.transparentFullDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_aoa_list, null);
        TextView tvTitleList = view.findViewById(R.id.tv_title);
        TextView tvList= view.findViewById(R.id.tv_confirm);
        tvList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listDialog.dismiss();
            }
        });

        RecyclerView recyclerView= view.findViewById(R.id.rv_aoa_list);
        RadioListDialogAdapter listDialogAdapter = new RadioListDialogAdapter(activity, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(listDialogAdapter);
        // A tap on a row passes the string at that position in items to the listener. It does not
        // close the dialog; only the close button, back or an outside touch does.
        listDialogAdapter.setOnItemClickListener(new RadioListDialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                listener.onItemSelected(items.get(position));
            }
        });
        tvTitleList.setText(title);
        listDialog.setContentView(view);
        listDialog.setCancelable(true);
        listDialog.setCanceledOnTouchOutside(true);
        return listDialog;
    }

    public interface ClickListener {
        void onClick();
    }

    public interface ItemSelectListener {
        void onItemSelected(String string);
    }

    /********************************** AirPlay 提示信息 ****************************/

    private static Dialog airplayNoticeDialog;
    /**
     * Static, so the checkbox state lasts for the life of the process and each new notice starts
     * with the last toggled value. It reaches ConfigManager only through the confirm button.
     */
    private static boolean noticeChecked = false;

    /**
     * 显示airplay提示弹框
     */
    public static void showAirplayNotice(Activity activity) {
        // While a notice is showing, further calls return at once, so no second dialog or timer
        // starts.
        if (airplayNoticeDialog != null && airplayNoticeDialog.isShowing()) {
            return;
        }

        airplayNoticeDialog = ConfigManager.isVerticalScreen() ?
                new Dialog(activity, R.style.transparentDialog) :
                new Dialog(activity, R.style.transparentFullDialog);

        airplayNoticeDialog = new Dialog(activity, R.style.transparentDialog);
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_airplay_notice, null);
        TextView tv_msg = inflate.findViewById(R.id.tv_msg);
        LinearLayout ll_check_notice = inflate.findViewById(R.id.ll_check_notice);
        ImageView iv_check_notice = inflate.findViewById(R.id.iv_check_notice);
        TextView tv_confirm = inflate.findViewById(R.id.tv_confirm);

        String language2 = SystemUtils.getLanguage2();
        String message;
        // Any language code other than "zh" or "zh-tra" falls back to the English message.
        if ("zh".equals(language2)) {
            message = "AirPlay不支持屏幕触控,zKnob和zGesture控制";
        } else if ("zh-tra".equals(language2)) {
            message = "AirPlay不支持荧幕觸控,zKnob和zGesture控制";
        } else {
            message = "AirPlay does not support screen touch,zKnob and zGesture controls";
        }
        iv_check_notice.setSelected(noticeChecked);
        tv_msg.setText(message);
        // Tapping the whole row flips the flag and mirrors it in the image's selected state.
        ll_check_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeChecked = !noticeChecked;
                iv_check_notice.setSelected(noticeChecked);
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button saves the flag. Closing by the timer or by dismissAirplayNotice
                // leaves the saved setting unchanged.
                ConfigManager.setNotice(noticeChecked);
                airplayNoticeDialog.dismiss();
            }
        });
        airplayNoticeDialog.setContentView(inflate);
        airplayNoticeDialog.show();


        // Auto-closes after 7 seconds. The label adds one to the whole seconds left, so 6,990 ms
        // reads 6 + 1 = 7.
        new CountDownTimer(7000, 1000) {

            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                tv_confirm.setText(activity.getResources().getString(R.string.ok_got_it) + "  (" + (millisUntilFinished / 1000 + 1) + ")");
            }

            @Override
            public void onFinish() {
                // The timer is kept nowhere, so onFinish checks the field instead. If the dialog
                // already closed or the field was cleared, it does nothing.
                if (airplayNoticeDialog != null && airplayNoticeDialog.isShowing()) {
                    airplayNoticeDialog.dismiss();
                }
            }
        }.start();
    }

    /********************************** 倒计时短信息弹框 ****************************/
    private static CountDownTimer countdownTimer;
    /**
     * Static, together with countdownTimer, so dismissCountdownDialog can stop both from anywhere.
     */
    private static Dialog countdownDialog;

    /**
     * 显示倒计时弹框，倒计时结束后自动消失，也可以点击消失
     */
    public static void showCountdownDialog(Activity activity, String str, int cd) {
        // While one is showing, a new call is ignored, text and duration included.
        if (countdownDialog != null && countdownDialog.isShowing()) {
            return;
        }

        countdownDialog = ConfigManager.isVerticalScreen() ?
                new Dialog(activity, R.style.transparentDialog) :
                new Dialog(activity, R.style.transparentFullDialog);


        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common_countdown_confirm, null);
        FrameLayout flConfirm = view.findViewById(R.id.fl_confirm);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvMsg.setText(str);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the frame around it both close through dismissCountdownDialog,
                // the path that also cancels the timer.
                dismissCountdownDialog();
            }
        });
        flConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCountdownDialog();
            }
        });
        countdownDialog.setContentView(view);
        // Outside touches are off, but the back key still cancels. That path leaves countdownTimer
        // running, and its onFinish then finds the dialog not showing and does nothing.
        countdownDialog.setCanceledOnTouchOutside(false);
        countdownDialog.show();
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        countdownDialog.getWindow().setLayout(-1, -1);

        // cd is in milliseconds here, unlike the seconds that showCountdownNotice takes. For
        // example, 4,990 ms left reads 4 + 1 = 5.
        countdownTimer = new CountDownTimer(cd, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                tvConfirm.setText(activity.getResources().getString(R.string.ok_got_it) + "  (" + (millisUntilFinished / 1000 + 1) + ")");
            }

            @Override
            public void onFinish() {
                if (countdownDialog != null && countdownDialog.isShowing()) {
                    dismissCountdownDialog();
                }

            }
        }.start();
    }

    /**
     * 显示提示弹出框
     */
    public static Dialog createNoticeDialog(Activity context, String msg) {
        // Returned unshown. Outside touches are off, but the back key still cancels, since
        // cancelable keeps its default.
        Dialog dialog = new Dialog(context, R.style.TransparentBgDialog);
        dialog.setContentView(R.layout.dialog_notice);
        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView)dialog.findViewById(R.id.tv_content)).setText(msg);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /********************************** AirPlay 使用指南 ****************************/

    private static Dialog introductionDialog;
    private static CustomVideoView introVideo;

    /**
     * 显示airplay介绍信息
     */
    public static void showAirplayIntroduction(Activity activity) {
        if (introductionDialog != null && introductionDialog.isShowing()) {
            return;
        }

        // Builds an android.resource URI that points at the bundled raw video by its resource id.
        String uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.airplay_introduction).toString();
        introductionDialog = ConfigManager.isVerticalScreen() ?
                new Dialog(activity, R.style.transparentDialog) :
                new Dialog(activity, R.style.transparentFullDialog);

        String language2 = SystemUtils.getLanguage2();
        String message;
        if ("zh".equals(language2)) {
            message = "请打开iPhone屏幕镜像";
        } else if ("zh-tra".equals(language2)) {
            message = "请打開iPhone荧幕鏡像";
        } else {
            message = "Open the AirPlay on iPhone";
        }

        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_airplay_introduction, null);
        LinearLayout ll_airplay_introduction = inflate.findViewById(R.id.ll_airplay_introduction);
        RelativeLayout relativeLayout = inflate.findViewById(R.id.rl);
        introVideo = inflate.findViewById(R.id.vv_airplay_introduction);
        TextView tv_msg = inflate.findViewById(R.id.tv_msg);
        tv_msg.setText(message);

        //视频高度占屏幕高度的0.6
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.height = (int) (AppState.getInstance().getScreenH() * 0.60f);
        // Width keeps a 1080:1920 ratio to the height. A 1920 px screen gives a height of 1152 and
        // a width of 1152 * 1080 / 1920 = 648, with the multiplication done before the integer
        // division.
        params.width = ((int) (AppState.getInstance().getScreenH() * 0.60f)) * 1080 / 1920;
        relativeLayout.setLayoutParams(params);

        // Tapping anywhere on the root layout closes the guide and stops the video.
        ll_airplay_introduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAirplayIntroduction();
            }
        });
        introductionDialog.setContentView(inflate);

        introductionDialog.setCanceledOnTouchOutside(false);
        introductionDialog.show();
        introductionDialog.getWindow().setLayout(-1, -1);


        // Playback starts here and again in onPrepared, which also turns on looping. The
        // completion listener reloads the same path and restarts it.
        introVideo.setVideoPath(uri);
        introVideo.start();
        introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        });
        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                introVideo.setVideoPath(uri);
                introVideo.start();
            }
        });
    }

    /********************************** zGesture 心跳提示 ****************************/
    private static Dialog gestureDialog;

    /**
     * 检测到zGesture心跳提示dialog
     */
    public static void showGestureHeartbeat(Activity activity) {
        // There is no showing-check, so each call builds a new dialog and replaces the field. Both
        // buttons dismiss whatever the field holds when tapped, which is the newest dialog.
        gestureDialog = ConfigManager.isVerticalScreen() ?
                new Dialog(activity, R.style.transparentDialog) :
                new Dialog(activity, R.style.transparentFullDialog);

        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_gesture_heartbeat, null);
        TextView tvMsg = inflate.findViewById(R.id.tv_msg);
        TextView tvToHelp = inflate.findViewById(R.id.tv_to_help);
        TextView tvConfirm = inflate.findViewById(R.id.tv_confirm);
        String message;
        String language = SystemUtils.getLanguage2();
        if ("zh".equals(language)) {
            message = "检测到zGesture,详细的安装位置建议，\n请查看帮助页面";
        } else if ("zh-tra".equals(language)) {
            message = "檢測到zGesture,詳細的安裝位置建議，\n請查看幫助頁面";
        } else {
            message = "zGesture detected, detailed installation location suggestions, \n please check the help page";
        }

        tvMsg.setText(message);

        //点击进入帮助页面
        tvToHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help screen first, then closes the prompt.
                HelpActivity.start(activity);
                gestureDialog.dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gestureDialog.dismiss();
            }
        });
        gestureDialog.setContentView(inflate);
        gestureDialog.show();
    }

    /**
     * 取消AirPlay 操作指南弹框
     */
    public static void dismissAirplayIntroduction() {
        // Video playback stops before the dialog closes. Clearing the field lets the next
        // showAirplayIntroduction build a new dialog and video.
        if (introductionDialog != null && introductionDialog.isShowing()) {
            if (introVideo != null && introVideo.isPlaying()) {
                introVideo.stopPlayback();
            }

            introductionDialog.dismiss();
            introductionDialog = null;
        }
    }

    /**
     * 取消 AirPlay 提示弹框
     */
    public static void dismissAirplayNotice() {
        // Clearing the field lets the next showAirplayNotice pass its guard. The old timer's
        // onFinish then sees null and does nothing.
        if (airplayNoticeDialog != null && airplayNoticeDialog.isShowing()) {
            airplayNoticeDialog.dismiss();
            airplayNoticeDialog = null;
        }
    }

    /**
     * 取消倒计时短信息弹框
     */
    public static void dismissCountdownDialog() {
        if (countdownDialog != null && countdownDialog.isShowing()) {
            // The timer is cancelled first so that its onFinish cannot fire later.
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            // cancel() closes the dialog, and since no cancel listener is set on it, it acts like
            // dismiss().
            countdownDialog.cancel();
            countdownDialog = null;
        }
    }
}
