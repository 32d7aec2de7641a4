/*
 * List adapter for a popup of FunctionItem rows, each showing a gesture icon and a description.
 * setItems copies the given list into the adapter's own list and refreshes. clearItemByName blanks
 * the gesture data of matching items in place. getView inflates a row only when no recycled view
 * is passed in, keeps its child views in a ViewHolder stored as the view's tag, and rebinds that
 * holder on every call.
 */
package com.cyvivik.zbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.gesture.GestureManager.FunctionItem;

import com.cyvivik.zbox2.R;

import java.util.ArrayList;
import java.util.List;

public class GesturePopAdapter extends BaseAdapter {

    List<FunctionItem> items = new ArrayList<>();
    LayoutInflater inflater;

    public GesturePopAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so descriptions stay aligned whether or
     * not a gesture is set.
     */
    private void bindIcon(ImageView imageView, FunctionItem item) {
        if (item.getGestureResId() > 0) {
            imageView.setImageResource(item.gestureResId);
            imageView.setVisibility(View.VISIBLE);
        }else{
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Matches case-insensitively and clears every matching item. It does not call
     * notifyDataSetChanged, so rows redraw only when the caller refreshes. gestureName must be
     * non-null whenever the list has items.
     */
    public void clearItemByName(String gestureName) {
        if(items.size()==0) return;

        for(int i = 0; i< items.size(); i++) {
            FunctionItem item = items.get(i);
            if(gestureName.equalsIgnoreCase(item.gestureType) ) {
                item.gestureType = "";
                item.gestureResId = 0;
            }
        }
    }


    public void setItems(List<FunctionItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_gesture_pop,null);
            final ViewHolder vh = new ViewHolder();
            vh.root = convertView.findViewById(R.id.v_root);
            vh.icon = convertView.findViewById(R.id.iv_icon);
            vh.closeView = convertView.findViewById(R.id.v_close);
            vh.descView = convertView.findViewById(R.id.tv_desc);
            convertView.setTag(vh);
        }
        ViewHolder vh = (ViewHolder)convertView.getTag();
        FunctionItem item = (FunctionItem)getItem(i);

        bindIcon(vh.icon, item);
        // A row that has a gesture gets a disabled root, and a row without one gets an enabled
        // root. The close view is INVISIBLE in both branches.
        if (item.gestureResId > 0) {
            vh.closeView.setVisibility(View.INVISIBLE);
            vh.root.setEnabled(false);
        }else{
            vh.closeView.setVisibility(View.INVISIBLE);
            vh.root.setEnabled(true);
        }
        vh.descView.setText(item.getDescription());

        convertView.setBackgroundResource(R.drawable.shape_r_10_gray_4d);
        return convertView;
    }

    public class ViewHolder {
        private View root;
        public ImageView icon;
        public View closeView;
        public TextView descView;
    }
}
