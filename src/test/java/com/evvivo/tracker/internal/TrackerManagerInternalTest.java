/*
 * Robolectric tests that check how the tracker manager turns tracker creation, destruction and
 * extended-tracking stops into engine calls, and how client and cloud trackers pass engine events
 * on to their listeners. The engine-facing methods of TrackerManagerInternal are replaced by a
 * shadow that logs each call as a string and counts cloud recognitions with a semaphore. Each test
 * runs its steps, then compares the logged calls and the listener events against an expected
 * order. Cloud tests also read the tracker's private timer field to see whether continuous
 * recognition is scheduled.
 */
package com.evvivo.tracker.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.ShadowPhoneCamera;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.ClientTrackerEventListener;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.CloudTrackerEventListener;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The shadow is registered for the whole class, so every TrackerManagerInternal built here,
 * whether through the SDK or directly, logs to the same static list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackerManagerInternalTest.ShadowTrackerManager.class)
public class TrackerManagerInternalTest {

    /** Records what the tracker manager hands the engine. */
    @Implements(TrackerManagerInternal.class)
    public static class ShadowTrackerManager {
        /**
         * Synchronized because recognitions can be started from a timer thread while the test
         * thread reads and clears the list.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Starts with no permits; each cloud recognition adds one, so a test can block until a
         * recognition has actually happened.
         */
        static final Semaphore recognitions = new Semaphore(0);

        @Implementation
        protected void setCloudServerRegion(String region) { calls.add("region " + region); }

        /**
         * The boolean argument is left out of the log, so logged entries show only the tracking
         * type, the resolved URL and the target names.
         */
        @Implementation
        protected void registerClientTrackerInCore(ClientTracker t, String type, String uri, String[] targets, boolean b) {
            calls.add(type + " " + uri + " " + Arrays.toString(targets));
        }

        @Implementation
        protected void registerCloudTrackerInCore(CloudTracker t, String token, String id, String[] targets) {
            calls.add("cloud " + token + " " + id + " " + Arrays.toString(targets));
        }

        @Implementation
        protected void destroyClientTracker(Tracker t) { calls.add("destroyClient"); }

        @Implementation
        protected void destroyCloudTracker(Tracker t) { calls.add("destroyCloud"); }

        @Implementation
        protected void stopExtendedClientTracking(Tracker t) { calls.add("stopExtendedClient"); }

        @Implementation
        protected void stopExtendedCloudTracking(Tracker t) { calls.add("stopExtendedCloud"); }

        /**
         * Only releases a permit and logs nothing, so recognitions never show up in the calls list
         * and never produce listener events.
         */
        @Implementation
        protected void recognizeUsingCloudInternal(Tracker t) { recognitions.release(); }
    }

    /**
     * The lists are static and outlive each test, so both are reset here to keep one test's calls
     * and permits out of the next.
     */
    @Before
    public void clearCalls() {
        ShadowTrackerManager.calls.clear();
        ShadowTrackerManager.recognitions.drainPermits();
    }

    private static EvvivoSDK startSdk() {
        // Registers a back-facing camera first, so the SDK started below finds a camera when it
        // starts its services.
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EvvivoSDK sdk = new EvvivoSDK(new InternalRendering() {
            @Override
            public RenderExtension provideRenderExtension() { return null; }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration(0));
        return sdk;
    }

    /**
     * Fails the test if no recognition arrives within 5 seconds; each successful wait uses up
     * exactly one permit.
     */
    private static void awaitRecognition() throws InterruptedException {
        assertTrue(ShadowTrackerManager.recognitions.tryAcquire(5, TimeUnit.SECONDS));
    }

    /**
     * Reflection on the private field; null means no continuous recognition is scheduled, and the
     * same object means the same schedule is still running.
     */
    private static Object timer(CloudTracker tracker) {
        return ReflectionHelpers.getField(tracker, "continuousTimer");
    }

    /**
     * Each event is prefixed with the listener's name, so the test can check both which listeners
     * received an event and in what order.
     */
    private static ClientTrackerEventListener clientListener(final List<String> events, final String name) {
        return new ClientTrackerEventListener() {
            public void onTargetRecognized(ClientTracker t, String target) { events.add(name + " recognized " + target); }
            public void onTracking(ClientTracker t, RecognizedTarget target) { events.add(name + " tracking"); }
            public void onTargetLost(ClientTracker t, String target) { events.add(name + " lost " + target); }
            public void onExtendedTrackingQualityUpdate(ClientTracker t, String target, int o, int n) {
                events.add(name + " quality " + o + ">" + n);
            }
            public void onTrackerFinishedLoading(ClientTracker t, String path) { events.add(name + " loaded " + path); }
            public void onErrorLoading(ClientTracker t, String message) { events.add(name + " error " + message); }
        };
    }

    private static CloudTrackerEventListener cloudListener(final List<Object> events) {
        return new CloudTrackerEventListener() {
            public void onTargetRecognized(CloudTracker t, String target) { events.add("recognized"); }
            public void onTracking(CloudTracker t, RecognizedTarget target) { }
            public void onTargetLost(CloudTracker t, String target) { events.add("lost"); }
            public void onExtendedTrackingQualityUpdate(CloudTracker t, String target, int o, int n) { }
            public void onTrackerFinishedLoading(CloudTracker t) { events.add("loaded"); }
            public void onTrackerLoadingError(CloudTracker t, String message) { events.add("error " + message); }
            // Adds the parsed info object itself, which may be null, rather than a string.
            public void onRecognitionSuccessful(CloudTracker t, boolean recognized, JSONObject info) { events.add(info); }
            public void onRecognitionFailed(CloudTracker t, int code, String message) { events.add("failed " + code); }
            public void onRecognitionInterruption(CloudTracker t, double interval) { events.add("interrupted " + interval); }
        };
    }

    @Test
    public void trackersFromSdkReachEngineAndReportEventsToEveryListener() {
        EvvivoSDK sdk = startSdk();
        TrackerManager manager = sdk.getTrackerManager();
        manager.setCloudRecognitionServerRegion(TrackerManager.ServerRegion.EUROPE);
        ClientTrackerInternal client = (ClientTrackerInternal) manager.create2dClientTracker("astronaut.wtc");
        CloudTracker cloud = manager.create2dCloudTracker("token", "collection");
        List<String> events = new ArrayList<>();
        client.registerTrackerEventListener(clientListener(events, "a"));
        client.registerTrackerEventListener(clientListener(events, "b"));

        // Each callback below should reach listener a and then listener b, in the order they were
        // registered.
        client.trackerFinishedLoading("/maps/astronaut.wtc");
        client.targetRecognized("moon");
        client.tracking(new RecognizedTarget());
        client.updatedExtendedTrackingQuality("moon", 0, 2);
        client.targetLost("moon");
        client.errorLoading("broken");
        client.stopExtendedTracking();
        cloud.stopExtendedTracking();
        manager.destroyTracker(client);
        manager.destroyTracker(cloud);
        try {
            // A null proxy is neither a client nor a cloud tracker, so the manager must reject it
            // with the exact message checked below.
            manager.destroyTracker(ReflectionHelpers.createNullProxy(Tracker.class));
            fail();
        } catch (RuntimeException expected) {
            assertEquals("This type of tracker is not supported.", expected.getMessage());
        }
        sdk.onDestroy();

        assertEquals(Arrays.asList("a loaded /maps/astronaut.wtc", "b loaded /maps/astronaut.wtc",
                "a recognized moon", "b recognized moon", "a tracking", "b tracking",
                "a quality 0>2", "b quality 0>2", "a lost moon", "b lost moon",
                "a error broken", "b error broken"), events);
        // Stops are logged before destroys because the test calls them in that order; the rejected
        // proxy adds no entry.
        assertEquals(Arrays.asList("region EUROPE", "2d file:///android_asset/astronaut.wtc []",
                "cloud token collection []", "stopExtendedClient", "stopExtendedCloud",
                "destroyClient", "destroyCloud"), ShadowTrackerManager.calls);
    }

    @Test
    public void urlRules() {
        // Built directly, without starting the SDK, yet its engine calls still land in the
        // shadow's list.
        TrackerManagerInternal manager = new TrackerManagerInternal(1);
        manager.create2dClientTracker("/maps/a.wtc");
        manager.create2dClientTracker("file:///sdcard/a.wtc");
        manager.create2dClientTracker("http://host/a.wtc");
        manager.create2dClientTracker("www.host.com/a.wtc");
        manager.create2dClientTracker("https://host/a.wtc", new String[] {"moon"});
        ClientTracker tracker = manager.create3dClientTracker("/storage/deers.wtc3");
        manager.create3dClientTracker("http://host/deers.wtc3");
        manager.create2dCloudTracker("token", "collection", new String[] {"moon"});

        // The tracker keeps the URL as given; only the value passed to the engine is resolved.
        assertEquals("/storage/deers.wtc3", ReflectionHelpers.getField(tracker, "trackerUrl"));
        assertEquals(Tracker.TrackingType.Tracking_3D, tracker.getTrackingType());
        assertEquals(Arrays.asList("2d file:///android_asset/maps/a.wtc []", "2d file:///sdcard/a.wtc []",
                "2d http://host/a.wtc []", "2d www.host.com/a.wtc []", "2d https://host/a.wtc [moon]",
                "3d file:///storage/deers.wtc3 []", "3d http://host/deers.wtc3 []",
                "cloud token collection [moon]"), ShadowTrackerManager.calls);
    }

    @Test
    public void cloudRecognitionFromSdkPausesWithSdkAndStopsForDestroyedTracker() throws Exception {
        EvvivoSDK sdk = startSdk();
        TrackerManager manager = sdk.getTrackerManager();
        // No SDK lifecycle events are sent before recognize(), so the first entry in the events
        // list must come from trackerFinishedLoading.
        CloudTrackerInternal cloud = (CloudTrackerInternal) manager.create2dCloudTracker("token", "collection");
        List<Object> events = new ArrayList<>();
        cloud.registerTrackerEventListener(cloudListener(events));

        cloud.recognize();
        awaitRecognition();
        cloud.trackerFinishedLoading();
        // The first recognition comes right away: awaitRecognition waits at most 5 seconds, while
        // the interval here is about 60 seconds.
        cloud.startContinuousRecognition(60000.9);
        awaitRecognition();
        // The fraction is dropped when the interval is stored: 60000.9 is kept as 60000.
        assertEquals(60000, (int) ReflectionHelpers.getField(cloud, "continuousInterval"));
        cloud.trackingData(true, "{\"name\":\"moon\"}");
        // Text that is not valid JSON still reports success, but with null info, which is the null
        // checked at the end.
        cloud.trackingData(true, "not json");
        cloud.targetRecognized("moon");
        // With the default handling, recognizing a target cancels the schedule.
        assertNull(timer(cloud));
        cloud.targetLost("moon");
        // Losing the target schedules continuous recognition again, which runs at once.
        awaitRecognition();
        sdk.onPause();
        // Pausing the SDK cancels the timer, and resuming schedules it again.
        assertNull(timer(cloud));
        sdk.onResume();
        awaitRecognition();
        cloud.recognitionFailed(3, "offline");
        // The interval is a double, so 2000 is logged as 2000.0.
        cloud.continuousInterruptionEncountered(2000);
        cloud.errorLoading("bad token");

        manager.destroyTracker(cloud);
        assertNull(timer(cloud));
        sdk.onPause();
        sdk.onResume();
        // A destroyed tracker is left out of later resumes, so no timer comes back.
        assertNull(timer(cloud));
        sdk.onPause();
        sdk.onDestroy();

        assertEquals("loaded", events.get(0));
        assertEquals("moon", ((JSONObject) events.get(1)).getString("name"));
        assertEquals(Arrays.asList(null, "recognized", "lost", "failed 3", "interrupted 2000.0", "error bad token"),
                events.subList(2, events.size()));
    }

    @Test
    public void continuousRecognitionRules() throws Exception {
        TrackerManagerInternal manager = new TrackerManagerInternal(1);
        CloudTrackerInternal cloud = (CloudTrackerInternal) manager.create2dCloudTracker("token", "collection");

        // A loss or resume before any start, or after a stop, starts nothing.
        cloud.targetLost("moon");
        // Resuming restarts only trackers whose continuous recognition is running, and here none
        // was started yet.
        manager.resumeCloudTrackers();
        assertNull(timer(cloud));
        cloud.startContinuousRecognition(60000);
        awaitRecognition();
        cloud.stopContinuousRecognition();
        cloud.targetLost("moon");
        manager.resumeCloudTrackers();
        assertNull(timer(cloud));

        // Without the default handling a recognition keeps the timer running.
        cloud.deactivateContinuousRecognitionHandling();
        cloud.startContinuousRecognition(60000);
        awaitRecognition();
        // Kept so the assertSame check below can show that neither event replaced or cancelled the
        // schedule.
        Object running = timer(cloud);
        cloud.targetRecognized("moon");
        cloud.targetLost("moon");
        assertSame(running, timer(cloud));
        assertNotNull(running);
        // Pausing cancels the timer even when the default handling is turned off.
        manager.pauseCloudTrackers();
        assertNull(timer(cloud));
    }
}
