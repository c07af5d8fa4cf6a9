/*
 * Checks how the tracking map recorder passes start, stop and cancel requests to the engine, and
 * how it fans engine callbacks out to its listeners. ShadowRecorder replaces the three engine
 * methods, so each call is logged as a string in one static list instead of running. The first
 * test gets the recorder through a full SDK onCreate and expects every callback to reach both
 * listeners in registration order. The second test builds the recorder directly and checks which
 * requests get through, depending on whether a recording is running.
 */
package com.evvivo.common.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.ShadowPhoneCamera;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.internal.TrackingMapRecorderInternal;
import com.evvivo.rendering.InternalRendering;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingMapRecorderTest.ShadowRecorder.class)
public class TrackingMapRecorderTest {

    /** Records what the recorder hands the engine. */
    @Implements(TrackingMapRecorderInternal.class)
    public static class ShadowRecorder {
        /**
         * Static, so every shadowed recorder writes into the same list; the list outlives a single
         * test, so clearCalls empties it before each one.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void startRecordingInCore(boolean stateChangeTracking) { calls.add("start " + stateChangeTracking); }

        @Implementation
        protected void stopRecordingInCore(String filename) { calls.add("stop " + filename); }

        @Implementation
        protected void cancelRecordingInCore() { calls.add("cancel"); }
    }

    @Before
    public void clearCalls() { ShadowRecorder.calls.clear(); }

    /**
     * Each callback appends a string prefixed with the listener's name to a list both listeners
     * share, so the asserted list shows the order of listeners as well as the order of events.
     */
    private static TrackingMapRecorderEventListener listener(final List<String> events, final String name) {
        return new TrackingMapRecorderEventListener() {
            public void onTrackingMapRecordingStateChanged(boolean state) { events.add(name + " state " + state); }
            public void onTrackingMapRecordingQualityChanged(int o, int n) { events.add(name + " quality " + o + ">" + n); }
            public void onTrackingMapRecordingUpdate(RecognizedTarget target) { events.add(name + " update"); }
            public void onTrackingMapRecordingCanceled() { events.add(name + " canceled"); }
            public void onFinishedSavingTrackingMap(File map) { events.add(name + " saved " + map.getPath()); }
            public void onErrorSavingTrackingMap(String message) { events.add(name + " error " + message); }
        };
    }

    @Test
    public void recorderFromSdkRecordsAndReportsEventsToEveryListener() {
        // Adds a back camera and mounted external storage before onCreate, so the SDK starts with
        // both available; the storage location is compared with the activity's external files
        // directory at the end.
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The rendering hook returns no render extension, so the SDK is created without one.
        EvvivoSDK sdk = new EvvivoSDK(new InternalRendering() {
            @Override
            public RenderExtension provideRenderExtension() { return null; }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration(0));
        TrackingMapRecorderInternal recorder = (TrackingMapRecorderInternal) sdk.getTrackingMapRecorder();
        List<String> events = new ArrayList<>();
        recorder.registerTrackingMapRecorderEventListener(listener(events, "a"));
        recorder.registerTrackingMapRecorderEventListener(listener(events, "b"));

        recorder.startRecording();
        assertTrue(recorder.isRecording());
        // Calls the recorder's callback methods directly, as the engine would; each one must reach
        // listener a and then listener b.
        recorder.trackingMapRecordingChangedState(true);
        recorder.trackingMapRecordingQualityChanged(0, 2);
        recorder.trackingMapRecordingDidUpdate(new RecognizedTarget());
        recorder.stopRecording("room.wto");
        recorder.finishedSavingTrackingMap("/maps/room.wto");
        recorder.failedToSaveMap("disk full");
        // This is the cancel event going out to listeners, not a cancel request, so it adds
        // nothing to ShadowRecorder.calls.
        recorder.canceledTrackingMapRecording();
        File storage = recorder.getTrackingMapStorageLocation();
        sdk.onDestroy();

        assertEquals(activity.getExternalFilesDir(null), storage);
        // Only the start and stop requests reach the engine, and startRecording passes false for
        // state change tracking.
        assertEquals(Arrays.asList("start false", "stop room.wto"), ShadowRecorder.calls);
        assertEquals(Arrays.asList("a state true", "b state true", "a quality 0>2", "b quality 0>2",
                "a update", "b update", "a saved /maps/room.wto", "b saved /maps/room.wto",
                "a error disk full", "b error disk full", "a canceled", "b canceled"), events);
    }

    @Test
    public void startStopAndCancelRules() {
        TrackingMapRecorderInternal recorder = new TrackingMapRecorderInternal(1, "/maps/");
        List<String> events = new ArrayList<>();
        recorder.registerTrackingMapRecorderEventListener(listener(events, "a"));

        // Stop and cancel before any start never reach the engine; the expected calls begin with
        // the first start.
        recorder.stopRecording("none.wto");
        recorder.cancelRecording();
        recorder.startRecording();
        // A second start while recording is ignored, so only one "start false" comes before "stop
        // first.wto".
        recorder.startRecording();
        recorder.stopRecording("first.wto");
        assertFalse(recorder.isRecording());
        // After the stop, a further stop and a cancel are both ignored because nothing is
        // recording.
        recorder.stopRecording("again.wto");
        recorder.cancelRecording();
        // A second recording can be stopped, and a third cancelled.
        recorder.startRecording();
        recorder.stopRecording("second.wto");
        recorder.startRecording();
        recorder.cancelRecording();
        assertFalse(recorder.isRecording());
        // Of the four cancels, only the one at a running recording reaches the engine, and
        // listener a hears exactly one cancel event in the whole test.
        recorder.cancelRecording();

        assertEquals(Arrays.asList("start false", "stop first.wto", "start false", "stop second.wto",
                "start false", "cancel"), ShadowRecorder.calls);
        assertEquals(Arrays.asList("a canceled"), events);
    }
}
