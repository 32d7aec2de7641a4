/*
 * Shows live route guidance in a floating system window drawn over other apps. Notice messages
 * arrive at onRouteMsg. Maneuver updates are kept by index and turned into map segments. Guidance
 * updates replace the current state, and the state code either adds and redraws the overlay or
 * clears the stored maneuvers and removes it. init must run first, because it stores the context
 * and builds the window view and layout parameters that showView, removeView and the redraw path
 * use. Each redraw formats arrival time, remaining time and distance, and the first current
 * maneuver, into the overlay's text views and map view.
 */
package app.navi.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.protocol.MessageParser;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.wget.SimpleMapView;
import com.cyvivik.zbox2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class RouteOverlayManager {
    /**
     * Created when the class loads; getInstance returns this one object, so every caller shares
     * the state below.
     */
    private static RouteOverlayManager instance = new RouteOverlayManager();
    Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    LinearLayout viewBox;
    View overlayView;
    MessageParser.RouteGuidanceUpdateMsg currGuide;
    /**
     * Tells whether overlayView is currently in the window manager; it is changed only inside
     * synchronized (this), so the view is added or removed once.
     */
    Boolean viewAdded = false;
    /**
     * A TreeMap keeps maneuvers sorted by their short index, so iterating its values builds
     * segments in index order, and a repeated index overwrites the earlier message.
     */
    Map<Short, MessageParser.RouteGuidanceManeuverUpdateMsg> maneuverMap = new TreeMap<>();
    /**
     * Segments for the map view, rebuilt from maneuverMap each time a maneuver message arrives.
     */
    List<RouteItem> routeItems = new ArrayList<>();

    private RouteOverlayManager() {
        // drag handler for the overlay; created but never attached
        new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                Logger.info("rgm", " onTouch, e:" + e.getX());
                // Dragging moves the window by the finger's raw screen movement. On down it
                // records the touch point and seeds the window position from the view. Each move
                // adds the delta and records the point again, so the deltas are incremental.
                // Example: down at raw x 100, then moves to 130 and 150, shifts x by 30 and then
                // by 20.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = e.getRawX();
                        touchStartY = e.getRawY();

                        layoutParams.x = (int) overlayView.getX();
                        layoutParams.y = (int) overlayView.getY();
                        // Returning true on down asks for the rest of the gesture's events.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = e.getRawX() - touchStartX;
                        float deltaY = e.getRawY() - touchStartY;

                        // A float delta is added to an int field, so the compound assignment drops
                        // any fraction on each step.
                        layoutParams.x += deltaX;
                        layoutParams.y += deltaY;
                        windowManager.updateViewLayout(overlayView, layoutParams);

                        touchStartX = e.getRawX();
                        touchStartY = e.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        touchStartX = 0;
                        touchStartY = 0;
                        break;

                }
                return false;
            }
        };
    }


    /**
     * Maps the guidance's distance unit code to a label; any code outside 0 to 4 gives an empty
     * string, so only the number is shown.
     */
    private String distanceUnitName(int uniN) {
        switch (uniN) {
            case 0:
                return "km";
            case 1:
                return "miles";
            case 2:
                return "m";
            case 3:
                return "yards";
            case 4:
                return "ft";
            default:
                return "";
        }
    }

    /**
     * Grows by 20 on each redraw and is passed to the map view as its current value; nothing here
     * resets it, so after three redraws it is 60.
     */
    int refreshCount = 0;

    /**
     * Builds a RouteViewInfo from currGuide and the maneuver map, then draws it; before any
     * guidance arrives it draws nothing. The ETA treats etaTime as seconds (times 1000L) and
     * prints it on a 12-hour hh:mm clock.
     */
    private void updateViewShow(LinearLayout rootView) {
        if (currGuide == null) {
            Log.i("zj", " currGuide is null");
            return;
        }
        RouteViewInfo vi = new RouteViewInfo();
        MessageParser.RouteGuidanceManeuverUpdateMsg maneuverUpdateMsg = null;
        if (currGuide.maneuverCurrentList != null) {
            Logger.info("rgm", " Update maneuver View ");
            if (currGuide.maneuverCurrentList.length > 0) {
                // Only the first id in the current list is looked up; if that maneuver message has
                // not arrived yet, maneuverUpdateMsg stays null and refreshView hides the maneuver
                // box.
                short idfirst = currGuide.maneuverCurrentList[0];
                maneuverUpdateMsg = maneuverMap.get(idfirst);
            }
        }

        for (int i = 0; i < routeItems.size(); i++) {
            Log.e("///", "updateViewShow: "+routeItems.get(i).getLength()+"--"+routeItems.get(i).getAngle());
        }


        /** init vi start */
        vi.eta = new SimpleDateFormat("hh:mm", Locale.CHINA).format(new Date(currGuide.etaTime * 1000L));
        // timeRemaining is divided by 60 with integer division, so 125 becomes 2 followed by the
        // minutes suffix.
        vi.timeRemain = currGuide.timeRemaining / 60L + "分钟";
        vi.distRemain = currGuide.getDistanceRemainingDisplayStr();
        vi.distUnits = distanceUnitName(currGuide.distanceRemainingUnits);
        // The maneuver's distance text comes from the guidance message, while its angles and
        // description come from the stored maneuver message.
        if (maneuverUpdateMsg != null) {
            vi.maneuvers = new ArrayList<>();
            Maneuver m = new Maneuver(currGuide.distanceToNextDisplayStr,
                    maneuverUpdateMsg.getJunctionElementAngle(),
                    maneuverUpdateMsg.getJunctionElementExitAngle(),
                    maneuverUpdateMsg.getManeuverDescription());
            vi.maneuvers.add(m);
        }
        /** init vi end */


        refreshView(rootView, vi);

    }


    /**
     * rootView must hold the destination text, maneuver box, maneuver text and map view ids from
     * the overlay layout; the lookups repeat on every redraw.
     */
    private void refreshView(LinearLayout rootView, RouteViewInfo vi) {
        TextView tvDestInfo = rootView.findViewById(R.id.tv_dest_info);
        View maneuverCell = rootView.findViewById(R.id.ll_maneuver_box);
        TextView tvManeuver = rootView.findViewById(R.id.tv_maneuver_info);

        SimpleMapView smv = rootView.findViewById(R.id.smv);

        // An empty segment list skips setSegments instead of passing an empty list.
        if (routeItems.size() > 0) {
            smv.setSegments(routeItems);
        }

        refreshCount += 20;
        Log.e("*****", "refreshView: " + refreshCount);

        smv.setCurrentValue(refreshCount);


        // The destination text is the arrival label and ETA, a line break, then remaining time, a
        // comma, and distance with its unit, for example "到达:03:15\n 12分钟, 8.5 km".
        StringBuilder destSb = new StringBuilder("到达:");
        destSb.append(vi.eta).append("\n ");
        destSb.append(vi.timeRemain);
        destSb.append(", ");
        destSb.append(vi.distRemain);
        destSb.append(' ').append(vi.distUnits);
        String destStr = destSb.toString();
        tvDestInfo.setText(destStr);
        Log.e("---", "refreshView: " + vi.toString());
        Logger.info("rgm", " refreshView, destStr:" + destStr);


        // Only the first maneuver is shown, with its distance above its description; with none the
        // box is set to GONE so it takes no space.
        if (vi.maneuvers != null && vi.maneuvers.size() > 0) {
            maneuverCell.setVisibility(View.VISIBLE);
            Maneuver m = vi.maneuvers.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append(m.distToManeuver).append('\n');
            sb.append(m.maneuverDesc);
            String manuStr = sb.toString();
            tvManeuver.setText(manuStr);
            Logger.info("rgm", " refreshView, manuStr:" + manuStr);
        } else {
            maneuverCell.setVisibility(View.GONE);
        }


    }

    /**
     * Only API 23 and later check canDrawOverlays. When that permission is missing, this opens the
     * system overlay settings page for this package and returns false, so the caller stops and a
     * later call checks again.
     */
    private boolean checkPermission() {
        boolean rs = true;
        if (Build.VERSION.SDK_INT >= 23) {//6.0才用动态权限
            boolean ifHasPermission = Settings.canDrawOverlays(context);
            Logger.info("rgm", " run, ifHasPermission:" + ifHasPermission);
            if (!ifHasPermission) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // The new-task flag lets startActivity run from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                rs = false;
            }
        }
        Logger.info("rgm", " checkPermission, rs:" + rs);
        return rs;
    }


    public static RouteOverlayManager getInstance() {
        return instance;
    }

    private void initFloatingView() {
        // The window starts at x equal to the screen width in pixels and at y 25.
        int defaultLeft = context.getResources().getDisplayMetrics().widthPixels;

        // viewBox is the inner container that showView passes to updateViewShow on each redraw.
        overlayView = LayoutInflater.from(context).inflate(R.layout.view_pop_route, null, false);
        viewBox = overlayView.findViewById(R.id.ll_route_view_box);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // 设置LayoutParam的各参数值
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so key input keeps going to the app underneath while the overlay is
        // shown.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.x = defaultLeft;
        layoutParams.y = 25;
        Logger.info("rgm", " initFloatingView, end.");
    }

    float touchStartX = 0;
    float touchStartY = 0;


    /**
     * Permission is checked only while the view is not yet added; once it is added, later calls
     * just redraw the content.
     */
    public void showView() {
        Logger.info("rgm", " popView, ");

        if (!viewAdded) {
            boolean ifHasPer = checkPermission();
            if (!ifHasPer) {

                return;
            }
        }

        // Adding and redrawing hold the same lock as removeView, so a remove cannot interleave
        // with adding the view and setting the flag.
        synchronized (this) {
            if (!viewAdded) {
                windowManager.addView(overlayView, layoutParams);
                viewAdded = true;
            }
            updateViewShow(viewBox);
        }

    }

    /**
     * Only the first context is kept; later calls return early and do not rebuild the window view.
     */
    public void init(Context ctx) {
        Logger.info("rgm", " init, ");
        if (context != null) {
            return;
        }
        context = ctx;
        initFloatingView();


    }

    /**
     * A notice carrying a maneuver update is handled as one and returns without touching guidance
     * state. Otherwise a guidance update, if present, replaces currGuide, and the latest guidance
     * state decides whether the overlay is shown or removed.
     */
    public void onRouteMsg(MessageParser.NoticeMsg msg) {
        MessageParser.RouteGuidanceManeuverUpdateMsg mMsg = msg.routeGuidanceManeuverUpdateMsg;


        if (mMsg != null) {
            maneuverMap.put(mMsg.index, msg.routeGuidanceManeuverUpdateMsg);
            Log.e("***", "onGetRouteMsg: "+msg.toString());
            // Rebuilt in index order, so a re-sent maneuver replaces its own segment.
            routeItems.clear();
            for (MessageParser.RouteGuidanceManeuverUpdateMsg m : maneuverMap.values()) {
                // Each segment pairs a maneuver's distance to the next maneuver with its exit
                // angle.
                routeItems.add(new RouteItem(m.getDistanceBetweenManeuver(), m.getJunctionElementExitAngle()));
            }
            return ;
        }
        MessageParser.RouteGuidanceUpdateMsg gMsg = msg.routeGuidanceUpdateMsg;
        if (gMsg != null) {
            currGuide = gMsg;
            Log.e("+++", "onGetRouteMsg: "+currGuide.toString());

        }

        // State 6 adds the overlay if needed and redraws it; states 2 and 0 clear the data and
        // remove it; any other state leaves the overlay as it is. A notice with no guidance part
        // checks the last stored guidance again.
        if (currGuide.routeGuidanceState == 6) {
            Logger.info("rgm", " onGetRouteMsg, to update UI");
            showView();
        } else if (currGuide.routeGuidanceState == 2 || currGuide.routeGuidanceState == 0) {
            // Guidance ended: the next route starts without this one's maneuvers.
            maneuverMap.clear();
            routeItems.clear();
            removeView();
        }

    }



    /**
     * Does nothing when the view is not attached, so repeated calls remove it only once.
     */
    public void removeView() {
        Logger.info("rgm", " rmView, ");
        synchronized (this) {
            if (viewAdded) {
                windowManager.removeView(overlayView);
                viewAdded = false;
            }
        }

    }



    public class RouteItem{
        private int length; // the segment's length: the distance between maneuvers
        private float angle; // the turn before the segment: the exit angle in degrees

        public RouteItem(int length, float angle) {
            this.length = length;
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Display strings for one redraw, built by updateViewShow and read by refreshView; maneuvers
     * stays null when no current maneuver is known.
     */
    class RouteViewInfo {
        public String eta;
        public String timeRemain;
        public String distRemain;
        public String distUnits;
        List<Maneuver> maneuvers;


        @Override
        public String toString() {
            return "RouteViewInfo{" +
                    "ETA='" + eta + '\'' +
                    ", timeRemain='" + timeRemain + '\'' +
                    ", distRemain='" + distRemain + '\'' +
                    ", distRUnits='" + distUnits + '\'' +
                    ", maneuvers=" + maneuvers +
                    '}';
        }
    }


    /**
     * One maneuver as displayed; refreshView reads only distToManeuver and maneuverDesc.
     */
    class Maneuver {
        public String distToManeuver;
        public short[] junctionAngles;
        public short junctionExitAngle;
        public String maneuverDesc;

        Maneuver(String dtm, short[] jct, short ext, String mds) {
            this.distToManeuver = dtm;
            this.junctionAngles = jct;
            this.junctionExitAngle = ext;
            this.maneuverDesc = mds;
        }

        @Override
        public String toString() {
            return "RouteManeuver{" +
                    "distToManeuver='" + distToManeuver + '\'' +
                    ", junctionAngles=" + Arrays.toString(junctionAngles) +
                    ", junctionExitAngle=" + junctionExitAngle +
                    ", maneuverDesc='" + maneuverDesc + '\'' +
                    '}';
        }

    }


}
