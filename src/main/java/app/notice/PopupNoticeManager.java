/*
 * Shows small text bubbles beside UI views, with one shared instance keeping at most one
 * PopupWindow per string tag. showPopupAt either puts new text into a tag's bubble that is still
 * showing, or inflates a new bubble, measures it, places it left of or below the anchor and
 * records it under the tag. dismissPopup closes a tag's bubble and leaves the tag mapped to null,
 * and setEnabled(false) does that for every tag. showPopupAt does not read the enabled flag.
 */
package app.notice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox2.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 气泡消息管理
 */
public class PopupNoticeManager {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static PopupNoticeManager instance = new PopupNoticeManager();
    /**
     * After dismissPopup a tag stays as a key with a null value, which showPopupAt treats like a
     * missing entry.
     */
    private HashMap<String, PopupWindow> popups = new HashMap<>();
    // application control
    private boolean enabled = false;

    private PopupNoticeManager() {
    }

    /**
     * dismissPopup only replaces values of existing keys, which is not a structural change to a
     * HashMap, so iterating the key set here stays valid.
     */
    private void dismissAll() {
        Iterator<String> iterator = popups.keySet().iterator();
        while (iterator.hasNext()) {
            String tag = iterator.next();
            dismissPopup(tag);
        }
    }

    public static PopupNoticeManager getInstance() {
        return instance;
    }

    /**
     * 关闭指定tag对应的气泡
     *
     * @param tag The tag
     */
    public void dismissPopup(String tag) {
        Logger.log("PopupNoticeManager", " disMissPop, tag:" + tag);
        //移除已有的气泡
        PopupWindow popup = popups.get(tag);
        if (popup != null) {
            //取消
            if (popup.isShowing()) {
                popup.dismiss();
            }
            //移除
            this.popups.put(tag, null);
        }
    }

    public void showPopup(String tag, View anchorView, String msg) {
        showPopupAt(tag, anchorView, msg, false);
    }

    /**
     * 气泡显示提示消息
     * 可在界面上某个具体UI元素旁， 显示一个提示性消息
     *
     * @param tag        标记作为参数
     * @param anchorView 锚点View
     * @param msg        消息
     * @param disRight   是否显示在锚点左侧
     */
    public void showPopupAt(String tag, View anchorView, String msg, boolean disRight) {
        Logger.log("PopupNoticeManager", " popUpNoticeViewAtSpec, msg:" + msg);
        // locate pop up
        PopupWindow showing = popups.get(tag);
        // A bubble still showing for this tag only gets the new text. Its position is not
        // recomputed, even for another anchor or side.
        if (showing != null && showing.isShowing()) {
            View contentView = showing.getContentView();
            TextView noticeTv = contentView.findViewById(R.id.tv_notice);
            noticeTv.setText(msg);
        } else {
            Context context = anchorView.getContext();
            View viewPopUp = LayoutInflater.from(context).inflate(R.layout.view_pop_notice, null);
            TextView noticeTv = viewPopUp.findViewById(R.id.tv_notice);
            noticeTv.setText(msg);
            PopupWindow popUpWindow = new PopupWindow(viewPopUp, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Measuring with UNSPECIFIED specs gives the text's natural size before the popup is
            // shown, and the offsets below depend on that size.
            int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            noticeTv.measure(makeMeasureSpec, makeMeasureSpec);
            if (disRight) {
                Drawable ic_info_right = context.getResources().getDrawable(R.drawable.ic_introduce_right);
                noticeTv.setBackground(ic_info_right);
                // showAsDropDown offsets from the anchor's bottom-left corner, and X puts the
                // bubble's right edge 12 px left of the anchor. For Y, a 100 px anchor and a 60 px
                // bubble give -100 + 40 = -60, so the bubble's bottom lines up with the anchor's
                // bottom.
                int offsetX = -noticeTv.getMeasuredWidth() - 12;
                int offsetY = -anchorView.getHeight()
                        + Math.abs(noticeTv.getMeasuredHeight() - anchorView.getHeight());
                popUpWindow.showAsDropDown(anchorView, offsetX, offsetY);
            } else {
                Drawable ic_info_top = context.getResources().getDrawable(R.drawable.ic_introduce_top);
                noticeTv.setBackground(ic_info_top);
                // Centers the bubble horizontally below the anchor: a 200 px anchor and a 120 px
                // bubble give 100 - 60 = 40 px.
                popUpWindow.showAsDropDown(anchorView, anchorView.getWidth() / 2 - noticeTv.getMeasuredWidth() / 2,
                        0);
            }

            popups.put(tag, popUpWindow);
        }
    }


    /**
     * 气泡消息提示的全局开关, 关闭时移除所有已显示的气泡
     */
    public void setEnabled(boolean enabled) {
        // Only turning it off has an effect here, closing every bubble. Turning it on shows
        // nothing by itself.
        this.enabled = enabled;
        if (!this.enabled) {
            dismissAll();
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

}
