/*
 * Checks ImageUtil's bitmap helpers on the 100x60 single-colour icon from ToolsTestSupport, with
 * real bitmap drawing. The tests cover placing a marker on a background, every resize mode and its
 * argument checks, and resizing drawables. They also cover dp conversion at hdpi, URL checks,
 * loading over HTTP, and drawing another package's drawable onto a marker.
 */
package com.evvivo.tools;

import static com.evvivo.tools.ImageUtil.*;
import static com.evvivo.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void assertSize(int w, int h, Bitmap b) {
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /**
     * Resizes a fresh icon with no requested config.
     */
    private static Bitmap resize(int minW, int minH, int maxW, int maxH, boolean keep, int mode) {
        return ImageUtil.resize(icon(), null, minW, minH, maxW, maxH, keep, mode);
    }

    @Test
    public void markerDrawsTheIconAtMost32PixelsALittleAboveTheCentreOfItsOwnBackground() {
        int bg = android.R.drawable.zoom_plate;
        Bitmap background = getBitmapById(ctx.getResources(), bg, false);
        MarkerLoadingStrategy plate = new MarkerLoadingStrategy(false, bg);
        Bitmap marker = plate.modifyBitmapAfterLoading(ctx, icon());

        // The marker takes the background's size, not the icon's; the icon is shrunk to width 32,
        // and 60 * 32 / 100 = 19.2 gives its height of 19.
        assertSize(background.getWidth(), background.getHeight(), marker);
        // the icon is 32x19; centred it would start at ((w - 32) / 2, (h - 19) / 2), raised by 15%
        int left = (background.getWidth() - 32) / 2;
        // Integer division comes first, then the 0.85 factor, and the result is cut to an int.
        int top = (int) ((background.getHeight() - 19) / 2 * 0.85);
        assertEquals(COLOR, marker.getPixel(left, top));
        assertEquals(COLOR, marker.getPixel(left + 31, top + 18));
        // The pixels just left of the icon and just below it differ, so the icon covers exactly
        // 32x19.
        assertNotEquals(COLOR, marker.getPixel(left - 1, top));
        assertNotEquals(COLOR, marker.getPixel(left, top + 19));

        // Strategies with different backgrounds are not equal, which lets the loader keep markers
        // on different backgrounds apart.
        assertNotEquals(plate, new MarkerLoadingStrategy(false, android.R.drawable.ic_search_category_default));
        // Background 0 produces no marker.
        assertNull(new MarkerLoadingStrategy(false, 0).modifyBitmapAfterLoading(ctx, icon()));
    }

    @Test
    public void resizeModesWithAndWithoutTheAspectRatio() {
        Bitmap same = icon();
        // Mode NONE with no config returns the same instance.
        assertSame(same, ImageUtil.resize(same, null, 0, 0, 10, 10, true, RESIZE_MODE_NONE));
        // Fitting 100x60 into 50x50 with the ratio kept halves it to 50x30; without the ratio, it
        // is stretched to 50x50.
        assertSize(50, 30, resize(0, 0, 50, 50, true, RESIZE_MODE_MAX_SIZE));
        assertSize(50, 50, resize(0, 0, 50, 50, false, RESIZE_MODE_MAX_SIZE));
        // Minimum width 200 doubles the icon to 200x120; without the ratio, the result is exactly
        // 200x90.
        assertSize(200, 120, resize(200, 0, 0, 0, true, RESIZE_MODE_MIN_SIZE));
        assertSize(200, 90, resize(200, 90, 0, 0, false, RESIZE_MODE_MIN_SIZE));
        // min change keeps an image that fits, else goes up to the minimum or down to the maximum
        assertSame(same, ImageUtil.resize(same, null, 50, 50, 200, 200, true, RESIZE_MODE_MIN_CHANGE));
        // Width 100 is below the minimum 120, so the scale is 1.2, giving 120x72; without the
        // ratio, the width rises to 120 and the height is cut to the maximum 50.
        assertSize(120, 72, resize(120, 0, 0, 0, true, RESIZE_MODE_MIN_CHANGE));
        assertSize(120, 50, resize(120, 0, 0, 50, false, RESIZE_MODE_MIN_CHANGE));
        // Width 100 already fits under 120 and stays; only the height drops from 60 to 50.
        assertSize(100, 50, resize(0, 0, 120, 50, false, RESIZE_MODE_MIN_CHANGE));
        // a requested config gives a copy even at the same size
        assertEquals(Bitmap.Config.RGB_565,
                ImageUtil.resize(same, Bitmap.Config.RGB_565, 0, 0, 0, 0, true, RESIZE_MODE_NONE).getConfig());

        // Refused here: min-size with both bounds at 100, max-size with a minimum height of 80
        // above a maximum of 70, mode 7, and a null drawable.
        assertThrows(IllegalArgumentException.class, () -> resize(100, 100, 100, 100, true, RESIZE_MODE_MIN_SIZE));
        assertThrows(IllegalArgumentException.class, () -> resize(0, 80, 0, 70, false, RESIZE_MODE_MAX_SIZE));
        assertThrows(IllegalArgumentException.class, () -> resize(0, 0, 50, 50, true, 7));
        assertThrows(IllegalArgumentException.class,
                () -> ImageUtil.resize((Drawable) null, 0, 0, 50, 50, true, RESIZE_MODE_MAX_SIZE));
    }

    @Test
    public void resizesDrawablesAndKeepsTheirBounds() {
        Drawable red = new ColorDrawable(Color.RED);
        // The bounds are set beforehand so the assertion below can show the resize leaves them as
        // they were.
        red.setBounds(1, 2, 3, 4);
        Bitmap thumb = ((BitmapDrawable) ImageUtil.resize(red, 8, 6)).getBitmap();
        assertSize(8, 6, thumb);
        // (7, 5) is the far corner of the 8x6 result, so the colour fills the whole bitmap.
        assertEquals(Color.RED, thumb.getPixel(7, 5));
        assertEquals(new Rect(1, 2, 3, 4), red.getBounds());

        Drawable fromIcon = new BitmapDrawable(ctx.getResources(), icon());
        // A BitmapDrawable follows the same max-size rule as the bitmap, giving 50x30.
        assertSize(50, 30, ImageUtil.resize(fromIcon, null, 0, 0, 50, 50, true, RESIZE_MODE_MAX_SIZE));
        PaintDrawable paint = new PaintDrawable(Color.BLUE);
        // With no config requested, a PaintDrawable is drawn into RGB_565, and afterwards it
        // reports the requested height of 7 as its intrinsic height.
        assertEquals(Bitmap.Config.RGB_565, ImageUtil.resize(paint, null, 5, 7).getConfig());
        assertEquals(7, paint.getIntrinsicHeight());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void helpersForDensityUrlsHttpUrisAndOtherPackagesResources() throws Exception {
        // hdpi is 1.5 pixels per dp: 20 dp gives 30, and 1.5 comes out as 1.
        assertEquals(30, dpToPixel(ctx, 20));
        assertEquals(1, dpToPixel(ctx, 1));
        assertTrue(isLocalFile(new URL("file:///sdcard/a.png")));
        // A file URL counts as local only with no host; an http URL is never local.
        assertFalse(isLocalFile(new URL("file://host/a.png")));
        assertFalse(isLocalFile(new URL("http://host/a.png")));
        assertTrue(hasHost(new URL("http://host/a.png")));

        // other schemes go to MediaStore, which is Robolectric's stand-in here
        HttpServer server = serve(new AtomicInteger());
        try {
            assertEquals(COLOR, getBitmapFromUri(ctx, base(server) + "/u.png").getPixel(99, 59));
            // The scheme check ignores case, so "HTTP" loads the same as "http".
            assertEquals(COLOR, getBitmapFromUri(ctx, base(server).replace("http", "HTTP") + "/u.png").getPixel(99, 59));
        } finally {
            server.stop(0);
        }

        // another package's drawable, centred on the marker in place; an unknown package leaves it as it was
        String res = "android:drawable/ic_search_category_default";
        Bitmap marker = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // With an unknown package, the same marker is returned and nothing is drawn: the centre
        // stays 0.
        assertSame(marker, getMarkerFromExternalResource(marker, "no.such.pkg:drawable/x", false, ctx, null));
        assertEquals(0, marker.getPixel(40, 40));
        // Registering the "android" package makes its resources resolvable for the calls below.
        shadowOf(ctx.getPackageManager()).addPackage("android");
        Bitmap icon = getBitmapFromResource(ctx, res);
        // a missing drawable and a colour drawable give no bitmap
        assertNull(getBitmapFromResource(ctx, "android:drawable/no_such_drawable"));
        assertNull(getBitmapFromResource(ctx, "android:drawable/screen_background_dark"));
        assertSame(marker, getMarkerFromExternalResource(marker, res, false, ctx, null));
        // The icon is centred: its offset is half the space that is left in each axis.
        int left = (80 - icon.getWidth()) / 2;
        int top = (80 - icon.getHeight()) / 2;
        assertTrue(icon.sameAs(Bitmap.createBitmap(marker, left, top, icon.getWidth(), icon.getHeight())));
        // The pixel just outside the icon's top-left corner is still 0, so nothing beyond the icon
        // was drawn.
        assertEquals(0, marker.getPixel(left - 1, top - 1));
    }
}
