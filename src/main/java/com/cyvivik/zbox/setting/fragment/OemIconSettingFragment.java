/*
 * Shows the icons stored under the "cpicon" assets folder as a five-column grid and marks the one
 * whose path matches the saved OEM icon path. onCreateView inflates the layout and collects its
 * view ids. It then runs initViews, which scales the views, configures the RecyclerView and
 * attaches the close listeners, and only then loadIcons. That order is required because loadIcons
 * sets the adapter on the recyclerView that initViews assigns. Closing goes through the Callback,
 * so setCallback must be called before the user can tap.
 */
package com.cyvivik.zbox.setting.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.navi.ui.ConfigManager;
import app.util.ViewUtil;

import com.cyvivik.zbox.adapter.SettingRecyclerViewAdapter;
import com.cyvivik.zbox.wget.CustomRecyclerView;
import com.cyvivik.zbox2.R;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OemIconSettingFragment extends Fragment {

    private View iconSettingView;

    private CustomRecyclerView recyclerView;
    private List<Integer> viewIds = new ArrayList<>();

    /**
     * Used by both click handlers without a null check, so it has to be set before the view is
     * clickable.
     */
    private Callback callback;

    public interface Callback {
        void onClose();
    }

    // 读取保存在asset的文件夹中，车界面icon
    private void loadIcons() {
        List<SettingRecyclerViewAdapter.SettingItem> dataList = new ArrayList<>();

        try {
            String dir = "cpicon";
            // The asset listing returns names relative to the folder. Prefixing "cpicon/" gives
            // paths such as "cpicon/a.png", the same form the saved icon path is compared against.
            String list[] = getActivity().getAssets().list(dir);
            if (null != list && list.length > 0) {
                String carPlaySelecteIcon = ConfigManager.getOemIcomPath();
                for (String name : list) {
                    SettingRecyclerViewAdapter.SettingItem item = new SettingRecyclerViewAdapter.SettingItem();
                    item.setPathName(dir + "/" + name);
                    // The comparison ignores case, and an empty or null saved path leaves every
                    // item unselected.
                    if (!TextUtils.isEmpty(carPlaySelecteIcon)
                            && carPlaySelecteIcon.equalsIgnoreCase(item.getPathName())) {
                        item.setSelected(true);
                    }
                    dataList.add(item);
                }
            }
        } catch (IOException e) {
            // If listing fails, the adapter below is still set, with an empty list, so the grid
            // shows no icons.
            Logger.error("zj", e);
        }

        SettingRecyclerViewAdapter recyclerViewAdapter = new SettingRecyclerViewAdapter(getActivity(), "CARPLAY_SETTING");
        recyclerViewAdapter.setCarPlayItems(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

    }

    // 初始化View
    private void initViews(View rootView) {

        iconSettingView = rootView.findViewById(R.id.v_icon_setting);

        float scale = ConfigManager.getScale();
        // A scale of -1 means the screen parameters are unavailable. In that case the views are
        // left unscaled and the rest of the view setup still runs.
        if (scale == -1) {
            Log.e("zj", "Get screen parameter Error");
        }

        List<Integer> scaleScope = new ArrayList<>();
        scaleScope.add(R.id.tv_carplay_title);
        scaleScope.add(R.id.crv_carplay_setting);
        // With scale equal to -1, the views keep their inflated sizes.
        if (scale != -1) {
            ViewUtil.scaleViews(scale, rootView);
        }

        // 列设置
        recyclerView = rootView.findViewById(R.id.crv_carplay_setting);
        // In vertical-screen mode the grid is fixed at 300 pixels high and full width.
        // LinearLayout params are used, so the parent is expected to be a LinearLayout.
        if (ConfigManager.isVerticalScreen()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.height = 300;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(params);
        }
        // Five columns per row. Items fill each row left to right before a new row starts.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        // 调整行/列间距
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // 5 pixels on every side of each item gives 10 pixels between neighbours and 5
                // pixels at the outer edges.
                outRect.left = 5;
                outRect.bottom = 5;
                outRect.right = 5;
                outRect.top = 5;

            }
        });

        // Tapping the background area closes the panel, the same as the close button.
        iconSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.onClose();
            }
        });

        // 关闭按钮监听
        rootView.findViewById(R.id.tv_setting_icon_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.onClose();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carplay_setting, container, false);

        ViewUtil.collectViewIds(rootView, viewIds);

        initViews(rootView);

        loadIcons();

        return rootView;
    }

    public void setCallback(Callback backCallback) {
        this.callback = backCallback;
    }

}
