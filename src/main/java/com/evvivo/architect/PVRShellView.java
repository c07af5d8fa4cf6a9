package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.evvivo.tools.services.RenderServiceInterface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 *
 * base class for PowerVR graphics content (including graphics engine)
 *
 */
class PVRShellView extends GLSurfaceView  implements RenderServiceInterface {

	public static final String TAG = "PVRShellView";

	/**
	 *
	 * C++ shell
	 */
	private final PVRShell pvrShell;

	/**
	 *
	 * PowerVR is to be initialized?
	 */
	private boolean isInitialized = false;
	public boolean isRunning = false;

	/**
	 *
	 * Vuforia
	 */
	private VuforiaInterface vuforiaInterface;
	
	/**
	 * following parameters are used to get angle of view
	 * (horizontal and vertical) if default values are used
	 */
	private final static float AOV_HORIZONTAL_DEFAULT = 54;
	private final static float AOV_HORIZONTAL_MIN = 40;
	private final static float AOV_HORIZONTAL_MAX = 65;
	private final static float AOV_VERTICAL_DEFAULT = 42;
	private final static float AOV_VERTICAL_MIN = 30;
	private final static float AOV_VERTICAL_MAX = 50;
	
	/**
	 * stores angle of view values in both directions
	 */
	private float angleOfViewHorizontal;
	private float angleOfViewVertical;
	
	/**
	 * stores camera parameters which may be used for obtaining
	 * angle of view
	 */
	private Camera.Parameters params;


	/**
	 *
	 * paameters for Distance Based Scaling.
	 */
	private static float distanceBasedScalingExponent = 0.1f;
	
		// ================================================================================ PUBLIC INTERFACE

	public PVRShellView(final Context context) {
		this(context, null);
	}

	/**
	 *
	 * initialize
	 *
	 * @param context
	 * @param attrs
	 */
	public PVRShellView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// create the native shell
		this.pvrShell = new PVRShell(context);

		// Construction stops here when there is no context or the activity is finishing, so no
		// renderer or EGL factory is installed and the view never draws.
		if (getContext() == null || (getContext() instanceof Activity && ((Activity)getContext()).isFinishing())) {
			return;
		}
		
		// set the EGL factories
		this.setEGLWindowSurfaceFactory (new OurWindowSurfaceFactory());
		this.setEGLContextFactory(new OurContextFactory());

		// set OpenGL ES 2 as the version to use
		this.setEGLContextClientVersion(2);

		// set the rgba8888 16 bit depth  config
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.setRenderer(new OurRenderer()); // set the renderer
		// A translucent surface has an alpha channel, so views behind it, such as a camera
		// preview, show through where nothing is drawn.
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT); // this will clear the view, making its background visible
	}

	@Override
	public void surfaceChangedNative(final int height, final int width) {
		// Pausing then resuming the view makes the GL thread release and recreate its EGL surface,
		// so onSurfaceChanged runs again. The height and width arguments are not used.
		onPause();
		onResume();
	}
	
	/**
	 * stores the camera parameters used for obtaining the angle of view
	 */
	public void setCameraParameters(final Camera.Parameters params) {
		this.params = params;
	}
	
	/**
	 * takes the angles of view from the camera parameters if they are within
	 * a plausible range, otherwise falls back to default values
	 */
	private void setFieldOfViewParams() {
		boolean trustOsAngles 		   = false;
		
		try {
			// Both getters are called once only to see whether they throw a NullPointerException.
			// If they do, the parameters are dropped and the defaults below are used.
			if (params != null) {
				params.getHorizontalViewAngle();
				params.getVerticalViewAngle();
			}
		} catch (NullPointerException e) {
			params = null;
		}
		
		if (params != null) {
			try {				
				this.angleOfViewHorizontal 	= params.getHorizontalViewAngle();
				this.angleOfViewVertical 	= params.getVerticalViewAngle();
			} catch (Exception e) {
				this.angleOfViewHorizontal 	= -1;
				this.angleOfViewVertical 	= -1;
				Log.d(TAG, "Error getting FoV angles");
			}
			// -1 marks a failed read. In that case trustOsAngles stays false and the defaults are
			// used.
			if (angleOfViewHorizontal != -1 && angleOfViewVertical != -1) {				
				trustOsAngles = 	angleOfViewHorizontal 	>= AOV_HORIZONTAL_MIN && 
									angleOfViewHorizontal 	<= AOV_HORIZONTAL_MAX &&
									angleOfViewVertical 	>= AOV_VERTICAL_MIN && 
									angleOfViewVertical 	<= AOV_VERTICAL_MAX;
				if (!trustOsAngles) {
					Log.d(TAG, "Untrustable Angle Of View - AOV-H: " + angleOfViewHorizontal + ", AOV-V: " + angleOfViewVertical);
				}
			}			
		}
				
		if (!trustOsAngles) {
			this.angleOfViewHorizontal = AOV_HORIZONTAL_DEFAULT;
			// The vertical angle is scaled from the horizontal default by the preview aspect
			// ratio. For example, 54 * 480 / 640 = 40.5 degrees. Without a preview size the fixed
			// default of 42 is used.
			this.angleOfViewVertical   = (params == null || params.getPreviewSize() == null) ? AOV_VERTICAL_DEFAULT : angleOfViewHorizontal*params.getPreviewSize().height/(float)params.getPreviewSize().width;
		}
	}

	// ================================================================================ UTILS
	
	public void setCullingDistance(final float distance){
		this.pvrShell.setCullingDistance(distance);
	}

	public float getCullingDistance() {
		return this.pvrShell.getCullingDistance();
	}

	public void setFarClippingPlane(final float distance) {
		this.pvrShell.setFarClippingPlane(distance);
	}

	/**
	 *
	 * setter for distance based scaling parameters; only the exponent is stored
	 */
	static public void setDistanceBasedScalingParameters(final float exponent, final float nearDistance, final float farDistance) {
		// Only the exponent is kept. The near and far distances are ignored, and onSurfaceCreated
		// always passes 10 and 20000. The value takes effect the next time a surface is created.
		distanceBasedScalingExponent = exponent;
	}	

	// ================================================================================ CALLBACKS

	public void onDestroy() {
		this.pvrShell.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void setVuforiaInterface (final VuforiaInterface vuforiaInterface){
		this.vuforiaInterface = vuforiaInterface;
	}

	// ================================================================================ RenderServiceInterface
	@Override
	public boolean start() {
		Log.d(TAG, "Start rendering");
		// onDrawFrame renders nothing while this flag is false, so start and stop gate drawing
		// without pausing the GL thread.
		isRunning = true;
        return true;
	}

	@Override
	public void stop() {
		Log.d(TAG, "Stop rendering");
		isRunning = false;
	}

	@Override
	public void destroy() {
		Log.d(TAG, "View will be destroyed. Engine dead");
		onDestroy();
	}

	@Override
	public boolean isStarted() {
		return isRunning;
	}

	@Override
	public String getName() {
		return "renderservice";
	}

	@Override
	public void invalidateSurface() {
		this.postInvalidate();
	}
	
	@Override
	public void orientationChanged(final int orientation ) {
		this.pvrShell.OrientationChangedNative(orientation);

	}



	// ================================================================================ Surface Factory

	/**
	 * Factory for window surfaces. Create the low level PVRVIEWSURFACE
	 */
	private class OurWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

		@Override
		public EGLSurface createWindowSurface ( final EGL10 egl , final EGLDisplay display , final EGLConfig config , final Object nativeWindow) {
			final int[] values = new int[1];

			// get all the usefu data out of EGL config attribute
			egl.eglGetConfigAttrib (display, config, EGL10.EGL_BUFFER_SIZE, values);
			// This overwrites the buffer size read above, so only the config id reaches the native
			// shell.
			egl.eglGetConfigAttrib (display, config, EGL10.EGL_CONFIG_ID, values);

			// create the low level EGL surface now
			PVRShellView.this.pvrShell.SetIntNative(18, values[0]);
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}

		@Override
		public void destroySurface ( final EGL10 egl, final EGLDisplay display, final EGLSurface surface ) {
			egl.eglDestroySurface(display, surface);
		}
	}

	// ================================================================================ Context Factory

	/**
	 * Factory used to create our native context (initialization)
	 */
	private class OurContextFactory implements GLSurfaceView.EGLContextFactory {
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext( final EGL10 egl, final EGLDisplay display, final EGLConfig config ) {

			// are we initialized already?
			if ( !PVRShellView.this.isInitialized ) {

				PVRShellView.this.isInitialized = true;
				PVRShellView.this.pvrShell.initialise();
			}

		    // do we use opengl es 2 here ?
			final int[] attrib_list = new int[32]; // should be big enough
			int attribIndex = 0;
		    // The last slot always holds EGL_NONE, so the list stays terminated however few
		    // entries are written.
		    attrib_list[31] = EGL10.EGL_NONE; // trick

			// is this OGLES2?
			if ( PVRShellView.this.pvrShell.IsDefinedNative("BUILD_OGLES2") ) {
				// 0x3098 is EGL_CONTEXT_CLIENT_VERSION, which EGL10 does not define. Without it a
				// native OpenGL ES 2 build would get an ES 1 context.
				attrib_list[attribIndex++] = EGL_CONTEXT_CLIENT_VERSION;
				attrib_list[attribIndex++] = 2;
			}

			// make sure terminating
		    attrib_list[attribIndex] = EGL10.EGL_NONE;
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		@Override
		public void destroyContext( final EGL10 egl, final EGLDisplay display, final EGLContext context) {
			// Native view resources are released while the context still exists, before it is
			// destroyed.
			PVRShellView.this.pvrShell.ReleaseViewNative();
			egl.eglDestroyContext(display, context);
		}
	}

	// ================================================================================ Renderer

	/**
	 * Renderer, responsible for drawing the scene
	 */
	private class OurRenderer implements GLSurfaceView.Renderer {

		private long startTime;
		private final static int RENDER_TIME_PER_FRAME = 50;

		@Override
		public void onDrawFrame(final GL10 gl10) {
			if (isRunning){

				// limit rendering to one frame per RENDER_TIME_PER_FRAME milliseconds
				final long currentTime = System.currentTimeMillis();			
				// Frames are throttled to at least 50 ms apart, which is at most about 20 frames
				// per second. If a frame already took longer, there is no sleep.
				if (currentTime - this.startTime < RENDER_TIME_PER_FRAME){
					try {
						Thread.sleep(Math.max(RENDER_TIME_PER_FRAME - (currentTime - this.startTime),0));
					}
					catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The timestamp is taken after the sleep, so the interval is measured from the
				// start of each render.
				this.startTime = System.currentTimeMillis();
				PVRShellView.this.pvrShell.RenderSceneNative();
			}
		}

		@Override
		public void onSurfaceCreated (final GL10 gl10, final EGLConfig config) {
			PVRShellView.this.pvrShell.InitViewNative();

			gl10.glDisable (GL10.GL_DITHER);
			gl10.glClearColor (0, 0, 0, 0);

			gl10.glClearColor (0, 0, 0, 0);
			gl10.glEnable (GL10.GL_CULL_FACE);
			gl10.glShadeModel (GL10.GL_SMOOTH);
			gl10.glEnable (GL10.GL_DEPTH_TEST);

			gl10.glHint (GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);


			// This runs on every surface creation, so a changed distanceBasedScalingExponent takes
			// effect then.
			PVRShellView.this.pvrShell.setDistanceBasedScalingParams(distanceBasedScalingExponent, 10.0f, 20000.0f);

			android.os.Process.setThreadPriority  (android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

			this.startTime = System.currentTimeMillis();

			// This throws a NullPointerException if setVuforiaInterface has not been called before
			// the surface is created. The same holds in onSurfaceChanged.
			vuforiaInterface.onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged (final GL10 gl10, final int width, final int height) {

			gl10.glViewport( 0, 0, width, height );
			
			/** if camera params available - calculate angle of view */
			if (params != null) {
				setFieldOfViewParams();				
				
				float aov = 0;
				// In landscape the vertical angle is passed as is. In portrait the field of view
				// is widened by the height-to-width ratio. For example, 42 degrees at 480x800
				// gives 2*atan(tan(21 degrees)*800/480), which is about 65.2 degrees.
				if (width > height) {					
					aov = angleOfViewVertical;
				} else {					
					aov = (float)Math.toDegrees(2 * Math.atan((float)(Math.tan((float)Math.toRadians(0.5 * angleOfViewVertical))
							* height / width)));
				}
				pvrShell.setFieldOfViewNative(aov);
			}			

			// Width and height are sent to the native shell before the native surface-change call,
			// which may depend on them.
			PVRShellView.this.pvrShell.SetIntNative (2, width);
			PVRShellView.this.pvrShell.SetIntNative (3, height);
			vuforiaInterface.onSurfaceChanged( width, height);
			PVRShellView.this.pvrShell.SurfaceChangedNative(width, height);
		}
	}
}
