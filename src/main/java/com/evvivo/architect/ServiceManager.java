package com.evvivo.architect;

import android.app.Activity;
import android.util.Log;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.CameraServiceInterface;
import com.evvivo.tools.services.PlatformService;
import com.evvivo.tools.services.RenderServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class ServiceManager {

	private static final String TAG = ServiceManager.class.getSimpleName();

	private final Activity activity;

	// service interfaces
	private SensorService sensorService = null;
	private VuforiaService vuforiaService;
	private RenderServiceInterface renderService = null;

	// collection of all active services
	private Map<String, PlatformService> serviceName2Services = null;
	// orientation matrix manager for sensor values
	private OrientationManager orientationManager;
	private CameraServiceInterface cameraService = null;
	
	private final ARModeChangeListener arModeChangeListener;
	
	// collection of all listeners notified in case accuracy of compass changes
	private List<SensorAccuracyChangeListener> sensorAccuracyChangeListeners = null;

	// pending delayed renderer stop, cancelled when the camera starts again
	private Timer renderStopTimer = null;
	

    /**
     * Listens to updates of the orientation of the device and passes them to the native core
     */
    private final OrientationListener orientationListener = new OrientationListener() {

		@Override
		public void onRelativeDeviceOrientationChanged(int rotation) {

        }

		@Override
		public void onDeviceAlignmentChanged(final float[] rotationMatrix, final float[] compassAttitude, final float floatTime) {
			setOrientationMatrix(rotationMatrix);
		}

		@Override
		public void onCompassAccuracyChanged(final int accuracy) {

			// notify any listener of accuracy change
			for (final SensorAccuracyChangeListener listener : ServiceManager.this.sensorAccuracyChangeListeners) {
				listener.onCompassAccuracyChanged(accuracy);
			}
		}


		@Override
		public void onAbsoluteDeviceOrientationChanged(int orientation) {
			// Camera rotation is forwarded only on non-blacklisted devices and only when a camera
			// service exists.
			if ( !ArchitectView.isBlacklistedDevice() && cameraService != null) {
				cameraService.onRotationChanged(orientation);
			}
		}
    };


    public ServiceManager(final Activity activity, final ARModeChangeListener arModeChangeListener, final CameraServiceInterface cameraService, final RenderServiceInterface renderService) {

		this.serviceName2Services = new HashMap<String, PlatformService>();
		this.activity = activity;

		// field for sensory accuracy change listeners
		this.sensorAccuracyChangeListeners = new ArrayList<SensorAccuracyChangeListener>();

		this.arModeChangeListener = arModeChangeListener;

		this.sensorService = new SensorService(activity, this.orientationListener);
		this.serviceName2Services.put(this.sensorService.getName(), this.sensorService);

		this.cameraService = cameraService;
		// The camera and render services must not be null, because their names are read here.
		// Services with the same name replace each other in the map.
		this.serviceName2Services.put(this.cameraService.getName(), this.cameraService);
        
		this.renderService = renderService;
		this.serviceName2Services.put(this.renderService.getName(), this.renderService);
	}

    public void setVuforiaService( final VuforiaInterface vuforia ) {
        this.vuforiaService = new VuforiaService(this.activity, vuforia, this.arModeChangeListener);
		this.serviceName2Services.put(this.vuforiaService.getName(), this.vuforiaService);

		( (PVRShellView)this.renderService ).setVuforiaInterface(vuforia);
    }

   	public VuforiaService getVuforiaService() {
		return this.vuforiaService;
	}

	public SensorService getSensorService() {
		return this.sensorService;
	}

	public RenderServiceInterface getRenderService() {
		return this.renderService;
	}

	public CameraServiceInterface getCameraService() {
		return this.cameraService;
	}

	/**
	 *
	 *
	 * @param matrix
	 */
	private native void setOrientationMatrix(float[] matrix);


	static native void platformServiceStarted(final String serviceName);
	static native void platformServiceFailed(final String serviceName, final String reason);

	public void onResume() {

		// Only services that report started are resumed or paused. onDestroy, by contrast,
		// destroys every service.
		for(final PlatformService service : this.serviceName2Services.values()) {
            if ( service.isStarted() ) {
                service.onResume();
            }
		}
	}
	
	public void onPause() {

		for(final PlatformService service : this.serviceName2Services.values()) {
            if ( service.isStarted() ) {
                service.onPause();
            }
		}
	}
	
	public void onDestroy() {

		for(final PlatformService service : this.serviceName2Services.values()) {
			service.destroy();
		}
	}
	
	public boolean startService(final String serviceName) {

		Log.d(TAG, "starting platform service with name: " + serviceName);

		// setVuforiaService must have been called first, because vuforiaService is dereferenced
		// below without a null check.
		final PlatformService service = this.serviceName2Services.get(serviceName);

		// starting the camera also starts rendering
		if ( serviceName.equals(this.cameraService.getName() ) ){
			if ( this.renderStopTimer != null ) {
				this.renderStopTimer.cancel();
			}
			this.renderService.start();

			//quick return, don't set camera interface to started
			if ( this.vuforiaService.isStarted() ){
				platformServiceStarted(serviceName);
				return true;
			}
		}

		if (service != null && !service.isStarted() ) {

            if ( service.start() ) {
                // notify the native core that the platform service was started
                if (!serviceName.equals(vuforiaService.getName())) {
                    platformServiceStarted(serviceName);
                }
            } else {

                platformServiceFailed(serviceName, "could not start service");
            }
        } else {
            Log.i(TAG, "Service already started: " + serviceName);
        }

        // This always returns true, even on failure or when the service is already started.
        // Failures are only reported to native.
        return true;
	}

	public void stopService(final String serviceName) {

		Log.d(TAG, "stopping platform service with name: " + serviceName);

		final PlatformService service = this.serviceName2Services.get(serviceName);

        // nothing is stopped while the activity is missing or finishing
        if ( this.activity == null || this.activity.isFinishing() ) {
			return;
		}

        // stop the renderer after a delay, unless vuforia has been started meanwhile
		if ( serviceName.equals( this.cameraService.getName() ) && !this.vuforiaService.isStarted() ){
			// The 400 ms delay lets a Vuforia start that follows a camera stop keep rendering
			// alive. The check is repeated when the timer fires, and a camera start cancels it.
			if ( this.renderStopTimer != null ) {
				this.renderStopTimer.cancel();
			}
			final Timer timer = this.renderStopTimer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					timer.cancel();
					if (ServiceManager.this.vuforiaService.isStarted()){
						return;
					}

					ServiceManager.this.renderService.stop();
				}
			}, 400);
		}

        // A service is stopped if it is started, or whenever Vuforia is not running, so stop can
        // be called on an already stopped service.
        if ( service != null && ( service.isStarted() || !vuforiaService.isStarted() ) ) {
            service.stop();
        } else {
            Log.i(TAG, "Service already stopped: " + serviceName);
        }
	}

	public void removeService(final String serviceName) {
		return;
	}

	public void registerSensoryAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		this.sensorAccuracyChangeListeners.add(listener);
	}
	public void unregisterSensoryAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		this.sensorAccuracyChangeListeners.remove(listener);
	}
}
