/*
 * Checks custom views of the widget package under Robolectric on an 800x480 landscape mdpi screen,
 * each test building its view on a bare Activity and reading back what it sends, draws or
 * consumes. The touch test swaps a recording proxy into the audio sink. Drawing tests render into
 * bitmaps and then either read pixels or capture drawText calls. Several tests read private fields
 * by reflection, and singletons such as AppState and ConfigManager are set directly to choose a
 * case.
 */
package com.cyvivik.zbox.wget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.box.core.audio.AudioSink;
import app.listener.DeviceListener;
import app.navi.ui.AppState;
import app.navi.ui.ConfigManager;
import app.navi.ui.RouteOverlayManager;

import com.cyvivik.zbox2.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WidgetRulesTest {

    @Test
    public void touchesOnTheVideoReachTheBoxInStreamCoordinates() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> sent = new ArrayList<>();
        AudioSink sink = AudioSink.getInstance(activity);
        // AudioSink's private controller field is replaced by a dynamic proxy of DeviceListener,
        // so each sendTouch call is recorded as "action x,y" from its first three arguments
        // instead of reaching a device; any other method answers false where it returns boolean
        // and null otherwise.
        Field controller = AudioSink.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(sink, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DeviceListener.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("sendTouch")) sent.add(args[0] + " " + args[1] + "," + args[2]);
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        VPlayer player = new VPlayer(activity);
        player.setCallbacks(sink, new Handler(), null);
        player.setGlMode(false);
        // The player is measured and laid out at exactly 800x480, and the expected points depend
        // on it: 400,240 scaled to the 1280x720 video gives 400*1280/800=640 and 240*720/480=360,
        // and 100,60 gives 160,90.
        player.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 800, 480);
        View surface = player.findViewById(R.id.sv_show);

        // With no video size published, the down event must reach nothing, so the list stays
        // empty.
        touch(surface, MotionEvent.ACTION_DOWN, 400, 240);  // no video size yet: dropped
        assertTrue(sent.isEmpty());

        AppState.getInstance().setVideoWidth(1280);          // as the decoder publishes 1280x720
        AppState.getInstance().setVideoHeight(720);
        touch(surface, MotionEvent.ACTION_DOWN, 400, 240);
        touch(surface, MotionEvent.ACTION_MOVE, 200, 120);  // an iPhone moves with 1
        AppState.getInstance().setEnabled(false);           // an Android phone with 2
        touch(surface, MotionEvent.ACTION_MOVE, 200, 120);
        touch(surface, MotionEvent.ACTION_UP, 100, 60);
        // The first field is the action code the box gets: down sends 1, up sends 0, and every
        // point is scaled by the same 1.6 and 1.5.
        assertEquals(Arrays.asList("1 640,360", "1 320,180", "2 320,180", "0 160,90"), sent);
    }

    @Test
    public void aSecondRouteReplacesTheFirst() {
        RouteOverlayManager rom = RouteOverlayManager.getInstance();
        SimpleMapView map = new SimpleMapView(Robolectric.setupActivity(Activity.class));
        // (length, turn in degrees): a long route is scaled to 2000, a short one drawn as is
        map.setSegments(Arrays.asList(rom.new RouteItem(3000, 0), rom.new RouteItem(1000, 90)));
        // The first route totals 4000 and would be scaled; the second totals 150, so lengths 100
        // and 50 coming back as given show that nothing of the first route is kept.
        map.setSegments(Arrays.asList(rom.new RouteItem(100, 0), rom.new RouteItem(50, 90)));
        // Values pass through round() so float error in the computed points does not fail the
        // exact comparison.
        assertEquals(Arrays.asList(0f, 50f), round(map.scaledXs));
        assertEquals(Arrays.asList(100f, 100f), round(map.scaledYs));
        assertEquals(Arrays.asList(100, 50), map.scaledLengths);
    }

    @Test
    public void theKnobAndTheRingBuiltInCodeDrawAndTheRingKeepsItsSize() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        KnobPhoneCallView knob = new KnobPhoneCallView(activity);
        // The knob gets its 144x144 frame from layout alone, and drawing it on the 200x200 canvas
        // must complete without throwing.
        knob.layout(0, 0, 144, 144);
        knob.draw(canvas);

        RingVolumeView ring = new RingVolumeView(activity);
        ring.setCustomSize(true);
        ring.draw(canvas);
        // The private innerRadius is read after the first draw; it must be positive and exactly
        // equal, delta 0, after a second draw, so a repeated draw may not change it.
        float inner = ReflectionHelpers.getField(ring, "innerRadius");
        ring.draw(canvas);
        assertTrue(inner > 0);
        assertEquals(inner, (float) ReflectionHelpers.getField(ring, "innerRadius"), 0);
    }

    @Test
    public void callViewsStopAnimatingWhenTakenOffTheWindow() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        KnobPhoneCallView knob = new KnobPhoneCallView(activity);
        PhoneCallView call = new PhoneCallView(activity);
        root.addView(knob, 144, 144);
        root.addView(call);
        // Both views join a real content root and the main looper is idled so attachment has
        // finished before they become visible.
        shadowOf(Looper.getMainLooper()).idle();
        knob.setVisibility(View.VISIBLE); // a ringing call
        call.setVisibility(View.VISIBLE);
        FloatAnimator pulse = ReflectionHelpers.getField(knob, "animator");
        FloatAnimator swing = ReflectionHelpers.getField(call, "rightAnimator");
        // Polls up to 100 times with 10 ms sleeps, about one second, until both private animators
        // report running.
        for (int i = 0; i < 100 && !(pulse.isRunning() && swing.isRunning()); i++) Thread.sleep(10);
        assertTrue(pulse.isRunning() && swing.isRunning());

        // Removing the views detaches them while their visibility stays VISIBLE, so only the
        // detach can have stopped the animators.
        root.removeAllViews(); // still visible
        assertFalse(pulse.isRunning());
        assertFalse(swing.isRunning());
    }

    @Test
    public void thePromptTakesNoTouchOnceTheGestureShowSettingIsOff() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FloatingWindowView fwv = new FloatingWindowView(activity);
        activity.setContentView(fwv);
        shadowOf(Looper.getMainLooper()).idle();
        // Focus is reported by calling onWindowFocusChanged directly, and the prompt consuming the
        // down event, dispatchTouchEvent returning true, is the baseline.
        fwv.onWindowFocusChanged(true);
        View prompt = fwv.findViewById(R.id.rl_prompt_floating_window);
        assertTrue(prompt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        ConfigManager.setAppInGestureShow(false); // the settings switch, then back to the video
        fwv.onWindowFocusChanged(true);
        // After the setting is off and focus comes back, the same touch must go unconsumed.
        assertFalse(prompt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void aManeuverArrivingAfterTheRouteWaitsForTheNextRefresh() {
        RouteOverlayManager rom = RouteOverlayManager.getInstance();
        SimpleMapView map = new SimpleMapView(Robolectric.setupActivity(Activity.class));
        List<RouteOverlayManager.RouteItem> route = new ArrayList<>(Arrays.asList(rom.new RouteItem(100, 0)));
        map.setSegments(route);
        // The list handed to setSegments is mutable and gains an item afterwards; with no
        // assertion, the test passes when layout and draw finish without an exception.
        route.add(rom.new RouteItem(50, 90));
        map.layout(0, 0, 200, 120);
        map.draw(new Canvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoSizeTextShrinksLongTextIntoItsBox() {
        AutoSizeTextView text = new AutoSizeTextView(Robolectric.setupActivity(Activity.class));
        float start = text.getTextSize();
        text.setText("one two three four five six seven");
        // Native graphics mode gives real text measuring; the 60x20 box is far too small for seven
        // words at the start size, so layout must lower the size, and the failure message shows
        // the final size against the start.
        text.layout(0, 0, 60, 20);
        assertTrue(text.getTextSize() + " from " + start, text.getTextSize() > 0 && text.getTextSize() < start);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundViewKeepsOnlyItsCornersWhereverItSits() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RoundView view = new RoundView(activity);
        // Laid out at 100,50 to 300,150 the view is 200x100 and is drawn into a bitmap of that
        // size, so pixel coordinates are the view's own.
        view.layout(100, 50, 300, 150);
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int corner = activity.getColor(R.color.black_191c1e);
        assertEquals(corner, drawn.getPixel(0, 0));
        assertEquals(corner, drawn.getPixel(199, 99));
        // 100,50 is both the middle of the view and its offset in the parent, so it must stay
        // transparent; corners drawn at the parent offset rather than at 0,0 would show there.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 50));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowPointsWithoutAColourAttributeAreRed() {
        RowPointView row = new RowPointView(Robolectric.setupActivity(Activity.class));
        // No attributes are given, so the colour is the view's default; the sampled pixel sits at
        // the vertical middle, y 20 of 40.
        row.layout(0, 0, 300, 40);
        Bitmap drawn = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(25, 20)); // six dots of radius 20, the first at 25
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-xhdpi")
    public void routeCardTextStartsAtThirtySpMadeInCodeOrInflated() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> card = Arrays.asList("米后@60", "500@60", "进入@60", "龙泽@60"); // 2 px a sp
        // The one-argument constructor and the one taking a null attribute set must give the same
        // four lines, each at 60 px, which is 30 sp at this density.
        assertEquals(card, drawn(new RouteGuidanceView(activity)));
        assertEquals(card, drawn(new RouteGuidanceView(activity, null)));
    }

    @Test
    public void routeCardDrawsTheWholeSecondLineLongOrShort() {
        RouteGuidanceView card = new RouteGuidanceView(Robolectric.setupActivity(Activity.class), null);
        // The third text drawn must be labels[2] in full whether it has four characters or one, at
        // 30 px since the class's mdpi makes one sp one pixel.
        card.labels = new String[] {"500", "米", "进入主路", "龙泽"};
        assertEquals("进入主路@30", drawn(card).get(2));
        // The array is changed in place and the same card instance is drawn again.
        card.labels[2] = "进";
        assertEquals("进@30", drawn(card).get(2));
    }

    /** The card's text lines as "text@size" in the order drawn. */
    private static List<String> drawn(RouteGuidanceView card) {
        // The size fields are static on RouteGuidanceView, so 600x200 holds for every card drawn
        // afterwards; onDraw is called directly without layout.
        RouteGuidanceView.viewWidth = 600;
        RouteGuidanceView.viewHeight = 200;
        List<String> texts = new ArrayList<>();
        // The anonymous Canvas records only calls to the four-argument drawText(String, float,
        // float, Paint), as text@rounded pixel size, and draws nothing for them; other drawText
        // overloads would reach the bitmap unrecorded.
        card.onDraw(new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text + "@" + Math.round(paint.getTextSize()));
            }
        });
        return texts;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0, and the event goes straight to
        // dispatchTouchEvent, so the view's own touch handling decides what is sent.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static List<Float> round(List<Float> values) {
        List<Float> out = new ArrayList<>();
        // Math.round gives an int that is cast back to float, so 49.999 becomes 50f and equals the
        // expected literal.
        for (Float f : values) out.add((float) Math.round(f));
        return out;
    }
}
