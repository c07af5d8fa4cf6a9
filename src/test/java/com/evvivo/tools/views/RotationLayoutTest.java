/*
 * Checks RotationLayout, which turns its content by quarter turns 0 to 3. On odd rotations,
 * measuring and layout swap width and height; drawing and touch dispatch turn the content inside
 * the layout's own bounds, and motion events can be mapped in either direction. The tests also
 * check that rotation listeners hear only real changes and that autorotation follows the device
 * only while it is registered. The last test checks that a menu view is wrapped in a holder pinned
 * to the bottom.
 */
package com.evvivo.tools.views;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationRegisterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotationLayoutTest {
    /**
     * A portrait size, so a swapped width and height is easy to see.
     */
    private static final int W = 80;
    private static final int H = 120;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RotationLayout layout = new RotationLayout(activity);

    /**
     * The spec mode is ORed with the size, packing both into one MeasureSpec for each axis.
     */
    private void measure(int r, int spec) {
        // setRotation itself asks for no new layout
        layout.setRotation(r);
        layout.requestLayout();
        layout.measure(spec | W, spec | H);
    }

    @Test
    public void rotationsSwapMeasureAndLayoutDrawRotatedAndMapTouches() {
        View fill = new View(activity);
        // -1 is MATCH_PARENT, so this child takes whatever size the layout gives its children.
        layout.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        View child = new View(activity);
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new FrameLayout.LayoutParams(20, 10));
        float[] touched = new float[2];
        child.setOnTouchListener((v, e) -> {
            touched[0] = e.getX();
            touched[1] = e.getY();
            return true;
        });
        // where the child's point (5, 5) is on the screen in each rotation
        int[][] screen = {{5, 5}, {W - 5, 5}, {W - 5, H - 5}, {5, H - 5}};
        for (int r = 0; r < 4; r++) {
            measure(r, View.MeasureSpec.EXACTLY);
            layout.layout(0, 0, W, H);
            // On odd rotations, the child sees a 120x80 area inside the 80x120 layout.
            assertEquals(r % 2 == 1 ? H : W, fill.getWidth());
            assertEquals(r % 2 == 1 ? W : H, fill.getHeight());

            Bitmap shot = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(shot));
            assertEquals(Color.RED, shot.getPixel(screen[r][0], screen[r][1]));
            // The point mirrored through the centre (for r = 0, that is (74, 114)) is not red.
            assertNotEquals(Color.RED, shot.getPixel(W - 1 - screen[r][0], H - 1 - screen[r][1]));

            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen[r][0], screen[r][1], 0);
            assertTrue(layout.dispatchTouchEvent(down));
            // In every rotation, the child gets the touch at its own (5, 5).
            assertArrayEquals(new float[] {5, 5}, touched, 0f);
            // Dispatching leaves the caller's event at its screen coordinates.
            assertEquals(screen[r][0], down.getX(), 0f);
            // Rotating an event and then rotating it back returns the original screen point.
            MotionEvent back = layout.rotateMotionEventBack(layout.rotateMotionEvent(down));
            assertArrayEquals(new float[] {screen[r][0], screen[r][1]}, new float[] {back.getX(), back.getY()}, 0f);
            // Clears a value that is kept, so the next rotation's check cannot pass on this one's
            // stale result.
            touched[0] = -1;
        }

        // not held to a size, a 20x10 child makes the layout 10x20 when turned
        layout.removeView(fill);
        // Under AT_MOST, a 20x10 child makes the layout 10x20 at rotation 3 and 20 wide again at
        // rotation 2.
        measure(3, View.MeasureSpec.AT_MOST);
        assertEquals(10, layout.getMeasuredWidth());
        assertEquals(20, layout.getMeasuredHeight());
        measure(2, View.MeasureSpec.AT_MOST);
        assertEquals(20, layout.getMeasuredWidth());
    }

    @Test
    public void rotationListenersHearOnlyChangesAndAutoRotationFollowsTheDevice() {
        List<Integer> heard = new ArrayList<>();
        layout.registerRotationListener(heard::add);
        layout.setRotation(1);
        // Setting the same rotation again is not reported.
        layout.setRotation(1);
        layout.setRotation(2);
        assertEquals(List.of(1, 2), heard);

        List<String> calls = new ArrayList<>();
        OrientationRegisterListener register = new OrientationRegisterListener() {
            public void registerListener(OrientationListener l) { calls.add("register"); assertSame(layout, l); }
            public void unregisterListener(OrientationListener l) { calls.add("unregister"); assertSame(layout, l); }
        };
        // Without autorotation, device orientation changes are ignored, so the rotation stays 2.
        layout.onRelativeDeviceOrientationChanged(3);
        assertEquals(2, layout.getLayoutRotation());
        // Enabling autorotation registers the layout itself as the orientation listener, and
        // disabling it unregisters it.
        layout.setAutorotate(true, register);
        layout.onRelativeDeviceOrientationChanged(3);
        assertEquals(3, layout.getLayoutRotation());
        layout.setAutorotate(false, register);
        // After autorotation is turned off, the change to 0 is ignored, so the listener's list
        // ends at 3.
        layout.onRelativeDeviceOrientationChanged(0);
        assertEquals(List.of("register", "unregister"), calls);
        assertEquals(List.of(1, 2, 3), heard);
    }

    @Test
    public void menuViewIsHeldAtTheBottomAndReplacedOrRemoved() {
        View first = new View(activity);
        layout.setMenuView(first, activity);
        // The menu view is wrapped in a FrameLayout holder, which is added to the layout with
        // bottom gravity.
        FrameLayout holder = (FrameLayout) first.getParent();
        assertSame(layout, holder.getParent());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) holder.getLayoutParams()).gravity);
        assertTrue(layout.isMenuShown());

        View second = new View(activity);
        layout.setMenuView(second, activity);
        // A new menu view replaces the old one together with its holder, leaving a single child.
        assertNull(first.getParent());
        assertEquals(1, layout.getChildCount());

        layout.removeMenuView();
        assertFalse(layout.isMenuShown());
        // Removal detaches both the view and its holder.
        assertNull(second.getParent());
        assertEquals(0, layout.getChildCount());
    }
}
