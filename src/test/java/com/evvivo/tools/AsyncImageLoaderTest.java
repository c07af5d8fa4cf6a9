/*
 * Checks AsyncImageLoader and AsyncImageToViewLoader against files in the cache directory, an app
 * asset and a loopback HTTP server from ToolsTestSupport, with Robolectric drawing real bitmaps.
 * The shared listener stores each load's bitmap or exception in results under the caller's id, and
 * await polls that map while the work runs elsewhere. When asked to, await also idles the main
 * looper so that results posted there are delivered. The image cache is cleared before each test
 * because cached bitmaps and remembered failures would otherwise carry over. The tests cover
 * joining of running loads, cache hits, strategy sizing, retry timing and slot hand-over.
 */
package com.evvivo.tools;

import static com.evvivo.tools.ImageLoadingStrategy.*;
import static com.evvivo.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageLoaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** Loading id to the Bitmap or the Exception that the listener got. */
    private final Map<Object, Object> results = new HashMap<>();
    private final ImageLoadedListener listener = new ImageLoadedListener() {
        public void imageLoaded(ImageIdentifier iid, Object id, Bitmap image) { results.put(id, image); }
        // Time-outs are not recorded, so a timed-out load leaves its id missing and the matching
        // await fails with "timed out".
        public void timeOut(ImageIdentifier iid, Object id) { }
        public void failure(Exception e, ImageIdentifier iid, Object id) { results.put(id, e); }
    };

    /** Passes the bitmap on and counts the loads that reach it; equal only to itself. */
    static class CountingStrategy extends ImageLoadingStrategy {
        /**
         * Atomic, because the test thread reads the count while modifyBitmapAfterLoading runs away
         * from that thread.
         */
        final AtomicInteger loads = new AtomicInteger();
        public Bitmap modifyBitmapAfterLoading(Context context, Bitmap bitmap) {
            loads.incrementAndGet();
            return bitmap;
        }
    }

    @Before
    public void clear() {
        ImageUtil.clearImageCache();
    }

    private void load(URL url, int type, Object id) {
        AsyncImageLoader.loadimage(url, type, id, listener, ctx);
    }

    /**
     * Unlike the int overload, this one takes the context explicitly, so a finishing activity can
     * be passed to the request.
     */
    private void load(URL url, ImageLoadingStrategy type, Object id, Context context) {
        AsyncImageLoader.loadimage(new ImageRequestObject(url, type, id, listener, context));
    }

    private Bitmap bitmap(Object id) {
        return (Bitmap) results.get(id);
    }

    @Test
    public void loadsFileAssetAndHttpUrlsAndFillsImageViews() throws Exception {
        HttpServer server = serve(new AtomicInteger());
        try {
            URL file = file(ctx, "Aa.png");
            load(file, TYPE_NORMAL, "file");
            // BB.png's URL has the same hash as Aa.png's; it is another image, in blue
            URL blue = file(ctx, "BB.png");
            Bitmap blueImage = icon();
            blueImage.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(blue.getPath())) {
                blueImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            load(blue, TYPE_NORMAL, "blue");
            load(new URL("file:///android_asset/images/android-logo-mask.png"), TYPE_NORMAL, "asset");
            load(new URL(base(server) + "/b.png"), TYPE_NORMAL, "http");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ImageView[] views = {new ImageView(activity), new ImageView(activity), new ImageView(activity)};
            // The three view loads use the default type, TYPE_ICON, and an ImageIdentifier with a
            // thumbnail strategy; they should end up 100, 20 and 72 pixels wide.
            AsyncImageToViewLoader.loadImage(views[0], activity, file);
            AsyncImageToViewLoader.loadImage(views[1], activity, file, TYPE_ICON);
            AsyncImageToViewLoader.loadImage(views[2], activity, new ImageIdentifier(instance(ctx, TYPE_THUMBNAIL), file));
            // Waits for all four listener loads and for all three views to get a drawable.
            await(() -> results.size() == 4 && views[0].getDrawable() != null
                    && views[1].getDrawable() != null && views[2].getDrawable() != null, true);

            assertEquals(COLOR, bitmap("file").getPixel(50, 30));
            // A blue pixel shows that BB.png was loaded on its own and not served as Aa.png's
            // cached image.
            assertEquals(Color.BLUE, bitmap("blue").getPixel(50, 30));
            // (99, 59) is the bottom-right pixel of the 100x60 served image.
            assertEquals(COLOR, bitmap("http").getPixel(99, 59));
            Bitmap asset = BitmapFactory.decodeStream(ctx.getAssets().open("images/android-logo-mask.png"));
            // The asset is checked only by width, against the same asset decoded directly.
            assertEquals(asset.getWidth(), bitmap("asset").getWidth());
            int[] widths = {100, 20, 72};
            for (int i = 0; i < views.length; i++) {
                assertEquals(widths[i], ((BitmapDrawable) views[i].getDrawable()).getBitmap().getWidth());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void secondRequestJoinsTheRunningLoadThenTheCacheServesUntilCleared() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = serve(hits);
        try {
            URL url = new URL(base(server) + "/c.png");
            load(url, TYPE_NORMAL, "first");
            // Issued before the first load finishes, this request joins it: the server sees one
            // hit and both ids get the same Bitmap instance.
            load(url, TYPE_NORMAL, "joined");
            await(() -> results.size() == 2, true);
            assertEquals(1, hits.get());
            assertSame(bitmap("first"), bitmap("joined"));

            // Checked without awaiting, so the cached bitmap must reach the listener during the
            // loadimage call itself.
            load(url, TYPE_NORMAL, "cached");
            assertSame(bitmap("first"), bitmap("cached"));

            // After the cache is cleared, the same URL goes back to the server, raising hits to 2.
            ImageUtil.clearImageCache();
            load(url, TYPE_NORMAL, "again");
            await(() -> results.size() == 4, true);
            assertEquals(2, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void strategiesShapeTheBitmapAndUnknownTypesThrow() throws Exception {
        URL url = file(ctx, "d.png");
        int[] types = {TYPE_NORMAL, TYPE_ICON, TYPE_THUMBNAIL, TYPE_LOGO, TYPE_DASHBOARD_ICON, TYPE_MAP_MARKER_ICON,
            TYPE_ARGB_ARCHITECT};
        for (int type : types) {
            // The type is also used as the id, so bitmap(type) finds each result.
            load(url, type, type);
        }
        int bg1 = android.R.drawable.zoom_plate;
        int bg2 = android.R.drawable.ic_search_category_default;
        load(url, instance(ctx, TYPE_MARKER, bg1), "m1", ctx);
        load(url, instance(ctx, TYPE_MARKER, bg2), "m2", ctx);
        // A selected marker with background 0 ends in the listener's failure callback, not in a
        // bitmap.
        load(url, instance(ctx, TYPE_MARKER_SELECTED, 0), "missing", ctx);
        await(() -> results.size() == types.length + 3, true);

        // Expected sizes from the 100x60 source, keeping its ratio where the size shrinks; for
        // example, the thumbnail width 72 gives a height of 60 * 72 / 100 = 43.2, which comes out
        // as 43, and the map marker icon width 18 gives 10.8, which comes out as 10. Normal and
        // ARGB architect loads stay at 100x60.
        int[][] sizes = {{100, 60}, {20, 12}, {72, 43}, {72, 43}, {48, 28}, {18, 10}, {100, 60}};
        for (int i = 0; i < types.length; i++) {
            assertEquals(sizes[i][0] + "x" + sizes[i][1], bitmap(types[i]).getWidth() + "x" + bitmap(types[i]).getHeight());
            assertEquals(Bitmap.Config.ARGB_8888, bitmap(types[i]).getConfig());
        }
        // markers on different backgrounds are told apart; a missing background fails the load
        assertEquals(ImageUtil.getBitmapById(ctx.getResources(), bg1, false).getWidth(), bitmap("m1").getWidth());
        assertEquals(ImageUtil.getBitmapById(ctx.getResources(), bg2, false).getWidth(), bitmap("m2").getWidth());
        assertTrue(results.get("missing") instanceof Exception);

        // All of these throw at the call: unknown type 99, TYPE_MARKER passed as a plain int with
        // no background, an icon strategy given a background, and a view load with type 99 even
        // though the view is null.
        assertThrows(IllegalArgumentException.class, () -> load(url, 99, "x"));
        assertThrows(IllegalArgumentException.class, () -> load(url, TYPE_MARKER, "x"));
        assertThrows(IllegalArgumentException.class, () -> instance(ctx, TYPE_ICON, bg1));
        assertThrows(IllegalArgumentException.class, () -> AsyncImageToViewLoader.loadImage(null, ctx, url, 99));
    }

    @Test
    public void failedUrlIsRefusedUntilTheRetryTimeHasPassedOrTheCacheIsCleared() throws Exception {
        URL missing = new URL("file:///no/such/image.png");
        load(missing, TYPE_NORMAL, 1);
        await(() -> results.containsKey(1), true);
        assertTrue(results.get(1) instanceof Exception);

        // the loader's clock is Robolectric's, moved on by the main looper
        ImageUtil.setRetryNotAvailablePic(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The refusal reaches the listener during the call, with no await.
        load(missing, TYPE_NORMAL, 2);
        // refused at once, without a load
        assertTrue(((Exception) results.get(2)).getMessage().contains("List of not loadable"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        load(missing, TYPE_NORMAL, 3);
        // Not present right after the call, which shows a real load was started this time.
        assertFalse(results.containsKey(3));
        await(() -> results.containsKey(3), true);
        assertTrue(((Exception) results.get(3)).getMessage().contains("Error while loading"));

        // Clearing the cache also forgets the failed URL, so it is loaded again at once.
        ImageUtil.clearImageCache();
        load(missing, TYPE_NORMAL, 4);
        assertFalse(results.containsKey(4));
        await(() -> results.containsKey(4), true);
        // The retry time is static, so it is set back to 20 s to keep the shortened value out of
        // other tests.
        ImageUtil.setRetryNotAvailablePic(20 * 1000);
    }

    @Test
    public void droppedRequestDoesNotHoldBackTheOtherWaitingRequests() throws Exception {
        URL url = file(ctx, "e.png");
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        // Finished and idled, so the request made with this activity at the queue's turn is the
        // one dropped.
        finishing.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // ten loads fill every slot; their ends wait on the main looper
        for (int i = 0; i < 10; i++) {
            // Each load gets its own strategy, which equals only itself, so no two of these ten
            // requests join.
            load(url, new CountingStrategy(), i, ctx);
        }
        CountingStrategy waiting = new CountingStrategy();
        load(url, waiting, "waiting", ctx);
        // The same strategy instance and URL make "joined" share the waiting request's load.
        load(url, waiting, "joined", ctx);
        load(url, new CountingStrategy(), "dropped", finishing);
        // No slot is free yet, so the waiting strategy has not run.
        assertEquals(0, waiting.loads.get());

        // one load ends: the dropped request is skipped and the waiting one takes the free slot
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle(), false);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits without idling until the waiting strategy has run once, which shows that it took
        // the free slot.
        await(() -> waiting.loads.get() == 1, false);

        // 12 is the ten slot loads plus "waiting" and "joined"; the dropped request never reports.
        await(() -> results.size() == 12, true);
        assertSame(bitmap("waiting"), bitmap("joined"));
        assertFalse(results.containsKey("dropped"));
    }
}
