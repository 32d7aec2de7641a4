/*
 * View helpers: reading resources, collecting descendant view ids, scaling a view tree by a
 * factor, and reading the system status bar height. scaleViews first asks collectViewIds for the
 * ids of every descendant, depth-first. It then finds each view again by id and multiplies its
 * text size, its positive width, height and margins, and its padding.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 视图相关帮助类
 */

public class ViewUtil {

    public static Resources getResources(Context context) {
        return context.getResources();
    }
    /* 通过缩放比例 [scale] 调整控件. */
    public static void scaleViews(float scale, View rootView) {
        List<Integer> viewIds = new ArrayList<>();
        collectViewIds(rootView, viewIds);
        if (!CollectionUtils.isNullOrEmpty(viewIds)) {
            for (Integer viewId : viewIds) {
                View view = rootView.findViewById(viewId);
                if (view == null) continue;
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // getTextSize is in pixels, so the new size is also set in pixels. Example:
                    // 20px at scale 1.5 becomes 30px.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
                }
                // Only positive sizes are scaled, which leaves MATCH_PARENT (-1) and WRAP_CONTENT
                // (-2) alone. The int field is multiplied and truncated, so 101 at scale 1.5
                // becomes 151.
                if (view.getLayoutParams().height > 0)
                    view.getLayoutParams().height *= scale;
                if (view.getLayoutParams().width > 0)
                    view.getLayoutParams().width *= scale;
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    if (((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin > 0)
                        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin *= scale;
                    if (((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin > 0) {
                        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin *= scale;
                    }
                    if (((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin > 0) {
                        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin *= scale;
                    }
                    if (((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin > 0) {
                        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin *= scale;
                    }
                }
                // Each padding value is truncated toward zero, so 5 at scale 1.5 becomes 7.
                view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
                        (int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));
                view.invalidate();
                // requestLayout is needed for the changed layout params to take effect.
                view.requestLayout();
            }
        }
    }

    /* 收集父控件 [rootView] 下所有子控件 id 存输出列表 [viewIds]. */
    public static void collectViewIds(View rootView, List<Integer> viewIds){
        if (rootView instanceof ViewGroup){
            ViewGroup parent=(ViewGroup) rootView;
            int count = parent.getChildCount();
            if (count > 0){
                for (int i = 0; i <count; i++) {
                    View child=parent.getChildAt(i);
                    if (child.getId()!= View.NO_ID) viewIds.add(child.getId());
                    if (child instanceof ViewGroup) collectViewIds(child,viewIds);
                }
            }
        }
    }

    public static int getStatusBarHeight(Context context){
        int result = 0;
        // Looks up the framework dimension by name. A result of 0 means it was not found, and the
        // height then stays 0.
        int resourceId = getResources(context).getIdentifier("status_bar_height","dimen","android");
        if (resourceId > 0) {
            result = getResources(context).getDimensionPixelSize(resourceId);
        }
        return result;
    }


}
