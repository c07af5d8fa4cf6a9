/*
 * Runs a VuforiaInterface as a platform service. start initializes it at most once per process,
 * then on the UI thread switches the AR mode to IR and reports the start to ServiceManager from a
 * max-priority thread. stop only switches the mode back to geo and marks the service stopped.
 * Lifecycle and surface calls are forwarded directly.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.util.Log;

import com.evvivo.tools.services.PlatformService;

class VuforiaService implements PlatformService{
	private static final String TAG = null;
	

	
	/** Vuforia as a separate platform service, to start and stop Vuforia when using IR **/
	private final VuforiaInterface vuforiaInterface;
	private final ARModeChangeListener arModeChangeListener;

	private final Activity activity;
	
	public VuforiaService(final Activity activity, final VuforiaInterface vuforiaInterface, final ARModeChangeListener arModeChangeListener){
		this.activity = activity;
		this.vuforiaInterface = vuforiaInterface;
		this.arModeChangeListener = arModeChangeListener;
	}
	
	/**
	 * Static, so once any instance has initialized, later instances skip init as well.
	 */
	private static boolean isInitialized = false;
	
	private State state = State.STOPPED;
	 
	public boolean start() {
		// The default placeholder means no real implementation was configured, so start fails.
		if(vuforiaInterface instanceof ArchitectView.DefaultVuforiaImplementation){
			Log.e(TAG, "VuforiaInterface has to be implemented and set in ArchitectConfig object while initialisation" );
			return false;
		}
		
		
		if(!isInitialized){
			vuforiaInterface.setInitParameters(activity, 2);
			
			int progress=0;
			// init reports its progress until it reaches 100, -1 means failure
			do{
				// init is called repeatedly until it returns 100 or more, or a negative value.
				progress = vuforiaInterface.init();	
			}while(progress>=0 && progress<100 );
			
			Log.i(TAG, "Progress for init: "+progress);
			
			// Only -1 counts as failure here.
			if(progress==-1){
				return false;
			}
		}
		
		
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(arModeChangeListener!=null){
					arModeChangeListener.onARModeChanged(ARModeChangeListener.AR_MODE.IR_MODE);
				}
				
				
				final Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						ServiceManager.platformServiceStarted(VuforiaService.serviceName);					
					}
				});
	
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}
		});
		
		
		
		
		// Set right away, before the posted mode change and service report have run.
		state = State.STARTED;
		isInitialized = true;		
		return true;
	}

	/**
	 * Does not deInit. Because isInitialized stays true, the next start skips init.
	 */
	public void stop() {
		
		if(arModeChangeListener!=null && activity!=null && !activity.isFinishing()){
			arModeChangeListener.onARModeChanged(ARModeChangeListener.AR_MODE.GEO_MODE);
		}
		
		state = State.STOPPED;
	}

	private static final String serviceName = "vuforia";
	@Override
	public String getName() {		
		return serviceName;
	}

	@Override
	public void onResume() {
		vuforiaInterface.onResume();		
	}

	@Override
	public void onPause() {
		vuforiaInterface.onPause();		
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isStarted() {
		return state.equals(State.STARTED);
	}
	
	
    public void onSurfaceCreated() {
    	vuforiaInterface.onSurfaceCreated();
    }

    public void onSurfaceChanged(final int w, final int h) {
    	vuforiaInterface.onSurfaceChanged(w, h);
    }
    
    
    /**
     * Calls surface created, then surface changed, in that order.
     */
    public void init(final int width, final int height) {

  		onSurfaceCreated();
  		onSurfaceChanged(width, height);
  	}
}
