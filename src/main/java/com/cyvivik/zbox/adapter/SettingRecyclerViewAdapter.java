/*
 * RecyclerView adapter for a settings list that runs in one of two modes, fixed by the settingType
 * given to the constructor. "GESTURE_SETTING" lists gesture items. The other known type lists icon
 * items whose images are loaded from app assets. The mode decides the item count, row layout,
 * holder class and binding, and an unknown type falls back to the gesture count and layout and
 * binds nothing. Tapping a gesture row passes its item to the listener. Tapping an icon row stores
 * that icon's path and title in ConfigManager and moves the single selected mark to that row.
 */
package com.cyvivik.zbox.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.gesture.GestureManager;
import app.navi.ui.ConfigManager;
import app.util.ViewUtil;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 设置列表数据适配器
 */

public class SettingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = SettingRecyclerViewAdapter.class.getSimpleName();
    private List<GestureManager.GestureItem> gestureItems = new ArrayList<>();
    private List<SettingItem> carPlayItems = new ArrayList<>();
    private Context context;
    /**
     * currentView holds only the most recently created row.
     */
    private View currentView;
    /**
     * Collects the ids of every row created so far and is never cleared.
     */
    private List<Integer> viewIds = new ArrayList<>();
    private OnSettingClickListener listener;

    private String settingType;

    public SettingRecyclerViewAdapter(Context context, String settingType) {
        this.context = context;
        this.settingType = settingType;
    }

    /**
     * Opens item.pathName as an asset path and decodes it. On IOException the ImageView keeps
     * whatever it showed before, which on a recycled row is an earlier item's icon.
     */
    private void loadIcon(ImageView imageView, SettingItem item) {
        Bitmap bitmap = null;
        try {
            AssetManager asset = context.getAssets();
            InputStream input = asset.open(item.pathName);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            imageView.setImageBitmap(bitmap);
        }catch (IOException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Clears every item's flag before marking one, so at most one item is selected. It does not
     * refresh the list itself.
     */
    private void selectItem(int position) {
        for(SettingItem item : carPlayItems){
            item.setSelected(false);
        }
        SettingItem selectedItem = carPlayItems.get(position);
        if(selectedItem!=null){
            selectedItem.setSelected(true);
        }
    }

    /**
     * 数据适配器只需关注在摆放指定序号项目 position 上需要显示的数据就行了.
     * 每个序号项目 position 上都有一个 item 对应到数据列表 gestureItems 或 carPlayItems 上.
     * 对应是通过 recyclerView.(setLayoutManager和setAdapter)设置加持的.
     */
    @Override
    public int getItemCount() {
        // The count follows the mode, so only the list that matches settingType matters.
        switch (settingType) {
            case "GESTURE_SETTING": {
                return gestureItems.size();
            }
            case "CARPLAY_SETTING": {
                return carPlayItems.size();
            }
        }
        return gestureItems.size();

    }

    public void setListener(OnSettingClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given list but does not notify, so it should be called before the adapter is
     * attached, or be followed by a notify call.
     */
    public void setCarPlayItems(List<SettingItem> carPlayItems) {
        this.carPlayItems.clear();
        this.carPlayItems.addAll(carPlayItems);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type argument is ignored, and the layout is chosen by settingType. Scaling
        // happens once per created row rather than on each bind, so a recycled row is not scaled
        // again.
        switch (settingType) {
            case "GESTURE_SETTING":{
                currentView = LayoutInflater.from(context).inflate(R.layout.item_gesture_setting, viewGroup, false);
                // These ids go into the adapter-wide list, while scaleViews collects its own ids
                // separately.
                ViewUtil.collectViewIds(currentView, viewIds);
                ViewUtil.scaleViews(ConfigManager.getScale(), currentView);
                return new GestureViewHolder(currentView);
            }
            case "CARPLAY_SETTING":{
                currentView = LayoutInflater.from(context).inflate(R.layout.item_carplay_setting, viewGroup, false);
                ViewUtil.collectViewIds(currentView, viewIds);
                ViewUtil.scaleViews(ConfigManager.getScale(), currentView);
                return new CarPlayViewHolder(currentView);
            }
        }
        currentView = LayoutInflater.from(context).inflate(R.layout.item_gesture_setting, viewGroup, false);
        ViewUtil.collectViewIds(currentView, viewIds);
        ViewUtil.scaleViews(ConfigManager.getScale(), currentView);
        return new GestureViewHolder(currentView);
    }

    /**
     * 一般而言, 告诉 ViewHolder 在摆放指定序号项目 position 上该显示什么样的数据就 OK 了.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (settingType) {
            case "GESTURE_SETTING": {
                final GestureViewHolder gestureViewHolder = (GestureViewHolder) holder;
                // When getResId() is not positive, the ImageView is cleared so a recycled row shows
                // no earlier item's icon.
                if(gestureItems.get(position).getResId() > 0) {
                    gestureViewHolder.leftIcon.setImageResource(gestureItems.get(position).gestureResId);
                } else {
                    gestureViewHolder.leftIcon.setImageDrawable(null);
                }
                gestureViewHolder.descView.setText(gestureItems.get(position).getFuncDesc());
                holder.itemView.setBackgroundResource(R.drawable.shape_r_10_gray_4d);
                // The listener must be set before a gesture row is tapped, because the click calls
                // it directly.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onSettingClick(gestureItems.get(position));
                    }
                });
                break;
            }
            case "CARPLAY_SETTING": {
                final CarPlayViewHolder carPlayViewHolder = (CarPlayViewHolder) holder;
                loadIcon(carPlayViewHolder.icon, carPlayItems.get(position));
                carPlayViewHolder.nameView.setText(carPlayItems.get(position).getTitle());
                // Both branches set a background, which resets recycled rows: the selected item
                // gets the yellow shape and every other item gets the gray one.
                if(carPlayItems.get(position).selected) {
                    carPlayViewHolder.itemView.setBackgroundResource(R.drawable.shape_r_10_yellow_fe6100);
                }else {
                    carPlayViewHolder.itemView.setBackgroundResource(R.drawable.shape_r_10_gray_4d);
                }
                carPlayViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The chosen icon is saved before the selection moves.
                        // notifyDataSetChanged then rebinds every row, so the previously selected
                        // row turns gray again.
                        ConfigManager.setOemIcomPath(carPlayItems.get(position).getPathName());
                        ConfigManager.setOemIcomName(carPlayItems.get(position).getTitle());
                        selectItem(position);
                        notifyDataSetChanged();
                    }
                });

                break;
            }
            default: break;
        }
    }

    class GestureViewHolder extends RecyclerView.ViewHolder {
        ImageView leftIcon;
        TextView descView;
        GestureViewHolder(View itemView) {
            super(itemView);
            leftIcon = itemView.findViewById(R.id.iv_left);
            descView = itemView.findViewById(R.id.tv_desc);
        }
    }

    class CarPlayViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;
        CarPlayViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            nameView = itemView.findViewById(R.id.tv_icon_name);
        }
    }

    /**
     * Unlike setCarPlayItems, this refreshes the list straight away.
     */
    public void setGestureItems(List<GestureManager.GestureItem> items) {
        gestureItems.clear();
        gestureItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * One icon entry: its asset path and whether it is the selected one.
     */
    public static class SettingItem {
        String pathName;
        boolean selected = false;
        String getTitle() {
            // file name without the "cpicon/" folder and the extension
            String name = pathName.substring(pathName.lastIndexOf('/') + 1);
            // Example: "a/b.c.png" gives "b.c". A name that starts with its only dot, such as
            // ".png", is returned whole because an index of 0 is not greater than 0.
            return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        public void setPathName(String pathName) {
            this.pathName = pathName;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getPathName() {
            return pathName;
        }
        @Override
        public String toString() {
            // The title follows the quoted path with no separator between them.
            return "IconData{" +
                    "pathName='" + pathName + '\'' +
                    getTitle() +
                    '}';
        }
    }

    public interface OnSettingClickListener {
        void onSettingClick(GestureManager.GestureItem gestureItem);
    }

}
