/*
 * Builds an Activity that starts the SDK in internal rendering mode, makes the SDK's GL view its
 * content and lays a logo image over it. onCreate does all the wiring: a camera listener, a
 * frame-printing plugin, a 2D client tracker with an event listener, a continuously recognizing
 * cloud tracker, and the tracking map recorder. The later lifecycle methods pass resume, pause and
 * destroy on to the SDK, and the recording runs only between resume and pause. Each event is
 * printed to standard output, and the launcher reads the logo field to wait for the image.
 */
package com.evvivo.example;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.tools.AsyncImageToViewLoader;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.ClientTrackerEventListener;
import com.evvivo.tracker.CloudTracker;

import java.io.File;
import java.net.MalformedURLException;

/**
 * An app's Activity that uses the SDK with internal rendering: the SDK's GL view is its content,
 * a 2D client tracker follows the targets of an asset, a cloud tracker recognizes the targets of
 * a cloud collection, a plugin receives the camera's frames, and a tracking map is recorded
 * while the Activity is resumed. Over the AR view, the tools library shows the app's logo.
 */
public class ExampleActivity extends Activity {
    /**
     * Created in onCreate and used by every later lifecycle method, so those methods assume
     * onCreate has run.
     */
    private EvvivoSDK evvivoSDK;
    /**
     * Taken from the SDK at the end of onCreate; onResume starts it, and onPause stops it and
     * saves the map.
     */
    private TrackingMapRecorder recorder;
    /**
     * Package-private so that the launcher can poll getDrawable() until the background load has
     * finished; onPause prints whether the image arrived.
     */
    ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning a null extension means the host adds no drawing of its own, so only the SDK
        // renders into the view.
        evvivoSDK = new EvvivoSDK(new InternalRendering() {
            @Override
            public RenderExtension provideRenderExtension() {
                return null;
            }
        });
        // Set before onCreate, which opens the camera.
        evvivoSDK.getCameraManager().setListener(new CameraManagerListener() {
            @Override
            public void onCameraOpen(Camera camera) {
                print("camera opened");
            }

            @Override
            public void onCameraReleased() {
                print("camera released");
            }

            @Override
            public void onCameraOpenFailure() {
                print("camera failed to open");
            }
        });
        // Texture id 0 is the only setting given; the license key, camera settings and origin keep
        // the configuration's defaults.
        evvivoSDK.onCreate(getApplicationContext(), this, new EvvivoSDKStartupConfiguration(0));
        // setupEvvivoGLSurfaceView is called only after onCreate; in internal rendering it returns
        // the SDK's view, which the host must show.
        setContentView(evvivoSDK.setupEvvivoGLSurfaceView());
        print("Evvivo SDK version " + evvivoSDK.getVersion());

        logo = new ImageView(this);
        // addContentView puts the logo over the GL view instead of replacing it, at the image's
        // own size.
        addContentView(logo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        try {
            // Converting the file to a URL declares MalformedURLException, which is why the call
            // is wrapped; the image is set on the view later, not during this call.
            AsyncImageToViewLoader.loadImage(logo, this, new File(getFilesDir(), "logo.png").toURI().toURL());
        } catch (MalformedURLException e) {
            print("no logo: " + e);
        }

        // If the same plugin instance is registered again, the plugin manager skips it, so frames
        // never reach one plugin twice.
        evvivoSDK.getPluginManager().registerPlugin(new Plugin("frame-printer") {
            @Override
            public void cameraFrameAvailable(Frame cameraFrame) {
                // Only the size is read, because the frame's buffer is valid only during this
                // callback.
                print("frame of " + cameraFrame.getSize().getWidth() + "x" + cameraFrame.getSize().getHeight()
                        + " reached the plugin");
            }

            @Override
            public void update(RecognizedTarget[] recognizedTargets) {
            }
        });

        // The asset's load outcome arrives later through this listener, as either
        // onTrackerFinishedLoading or onErrorLoading.
        ClientTracker tracker = evvivoSDK.getTrackerManager().create2dClientTracker("magazine.wtc");
        tracker.registerTrackerEventListener(new ClientTrackerEventListener() {
            @Override
            public void onTrackerFinishedLoading(ClientTracker clientTracker_, String trackerFilePath_) {
                print("tracker loaded " + trackerFilePath_);
            }

            @Override
            public void onErrorLoading(ClientTracker clientTracker_, String errorMessage_) {
                print("tracker failed to load: " + errorMessage_);
            }

            @Override
            public void onTargetRecognized(ClientTracker tracker_, String targetName_) {
                print("recognized " + targetName_);
            }

            @Override
            public void onTracking(ClientTracker tracker_, RecognizedTarget recognizedTarget_) {
            }

            @Override
            public void onTargetLost(ClientTracker tracker_, String targetName_) {
                print("lost " + targetName_);
            }

            @Override
            public void onExtendedTrackingQualityUpdate(ClientTracker tracker_, String targetName_, int oldTrackingQuality_, int newTrackingQuality_) {
            }
        });
        print("2D client tracker created");

        // The two strings are the tracker's authentication token and collection id; with no
        // listener registered on it, its recognition results are not printed.
        CloudTracker cloudTracker = evvivoSDK.getTrackerManager().create2dCloudTracker("token", "collection");
        // Recognizes at once and then every 1000 ms; with the default handling it pauses after a
        // recognition and restarts when the target is lost.
        cloudTracker.startContinuousRecognition(1000);
        print("continuous cloud recognition started");

        recorder = evvivoSDK.getTrackingMapRecorder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK is resumed before recording starts, and in onPause recording stops before the
        // SDK pauses, so recording runs only while the SDK is resumed.
        evvivoSDK.onResume();
        recorder.startRecording();
        print("recording a tracking map into " + recorder.getTrackingMapStorageLocation());
    }

    @Override
    protected void onPause() {
        // The drawable stays null until the background load completes, so this shows whether the
        // logo made it in before the first pause.
        print("logo shown: " + (logo.getDrawable() != null));
        // Ends the recording and saves the map as room.wto in the recorder's storage location.
        recorder.stopRecording("room.wto");
        print("tracking map recording stopped: " + !recorder.isRecording());
        evvivoSDK.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The SDK is torn down before the Activity itself.
        evvivoSDK.onDestroy();
        super.onDestroy();
    }

    /**
     * Every line gets the same prefix so that the example's output can be told apart in standard
     * output.
     */
    private static void print(String message) {
        System.out.println("[example] " + message);
    }
}
