package com.evvivo.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.net.URL;

/**
 * 
 * Loads an image from a given URL and shows it in the given ImageView as soon as the image
 * has been loaded.
 * Note: this class is designed to be used statically and not as a single object!!!
 * 
 */
public class AsyncImageToViewLoader implements ImageLoadedListener{

	/** private instance members*/
	private final Animation animation;
	/**
	 * Target view; it is also reached through the view's Activity to post the update.
	 */
	private final ImageView iv;
	
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl){

		// The cast picks the Animation overload, which uses strategy type 0 (normal) and no
		// loading id.
		loadImage(iv, context, imageUrl, (Animation) null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param type the type to modify the bitmap before callback will be called
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, int type){
		// Each null below selects an overload by its declared type. Changing a cast or a parameter
		// order sends the call to a different overload.
		loadImage(iv, context, imageUrl, type, null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param loadingId gives the possibility to add a id to the callback-method
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, Object loadingId){
		// Goes to the Animation overload with strategy type 0.
		loadImage(iv, context, imageUrl, loadingId, null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param type the type to modify the bitmap before callback will be called
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy type){
		// Goes on to the overload that also takes a loading id.
		loadImage(iv, context, imageUrl, type, null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param type the type to modify the bitmap before callback will be called
	 * @param loadingId gives the possibility to add a id to the callback-method
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy type, Object loadingId){
		// The cast-free null resolves to the Animation overload.
		loadImage(iv, context, imageUrl, type, loadingId, null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param iid image identifier
	 * @param context the context of the caller
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid){
		// Loads by an identifier that was built earlier, with no id and no animation.
		loadImage(iv, context, iid, null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param iid image identifier
	 * @param context the context of the caller
	 * @param loadingId gives the possibility to add a id to the callback-method
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid, Object loadingId){
		// Goes on to the overload that takes an identifier, an id and an animation.
		loadImage(iv, context, iid, loadingId, null);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, Animation animation){
		// Each call builds its own listener, so two views that load the same URL each receive the
		// bitmap.
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// Strategy type 0 is the plain ARGB_8888 strategy with no resizing.
		ImageRequestObject iro = new ImageRequestObject(imageUrl, ImageLoadingStrategy.instance(context, ImageLoadingStrategy.TYPE_NORMAL), null, ivl, context);

		ivl.load(iro);
		
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param type the type to modify the bitmap before callback will be called
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, int type, Animation animation){
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// An unknown type throws IllegalArgumentException before any request is queued.
		ImageRequestObject iro = new ImageRequestObject(imageUrl, ImageLoadingStrategy.instance(context, type), null, ivl, context);

		ivl.load(iro);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param loadingid gives the possibility to add a id to the callback-method
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, Object loadingid, Animation animation){
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// Same as the normal-type overload, plus a loading id that is passed back to the callback.
		ImageRequestObject iro = new ImageRequestObject(imageUrl, ImageLoadingStrategy.instance(context, ImageLoadingStrategy.TYPE_NORMAL), loadingid, ivl, context);

		ivl.load(iro);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param type the type to modify the bitmap before callback will be called
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy type, Animation animation){
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// The caller's strategy object is used as it is. It is part of the cache key, together
		// with the URL.
		ImageRequestObject iro = new ImageRequestObject(imageUrl, type, null, ivl, context);

		ivl.load(iro);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param imageUrl URL where the picture is available
	 * @param context the context of the caller
	 * @param type the type to modify the bitmap before callback will be called
	 * @param loadingid gives the possibility to add a id to the callback-method
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy type, Object loadingid, Animation animation){
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// A caller-chosen strategy plus a loading id that is returned in the callback.
		ImageRequestObject iro = new ImageRequestObject(imageUrl, type, loadingid, ivl, context);

		ivl.load(iro);
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param iid image identifier
	 * @param context the context of the caller
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid, Animation animation){
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// Wraps the given identifier directly, with no id.
		ImageRequestObject iro = new ImageRequestObject(iid, null, ivl, context);

		ivl.load(iro);
		
	}
	
	/**
	 * This method is thread-safe
	 * @param iv imageview that should be filled with the loaded bitmap
	 * @param iid image identifier
	 * @param context the context of the caller
	 * @param loadingId gives the possibility to add a id to the callback-method
	 * @param animation the animation which should be used to visualize the loading of the image
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid, Object loadingId, Animation animation){
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// Wraps the given identifier, with the loading id returned in the callback.
		ImageRequestObject iro = new ImageRequestObject(iid, loadingId, ivl, context);
		
		ivl.load(iro);
		
	}
	

	/**
	 * This Constructor sets the target view and the animation of this loader
	 * @param iv
	 * @param animation
	 */
	private AsyncImageToViewLoader(ImageView iv, Animation animation) {
		// The view may be null; imageLoaded then does nothing.
		this.iv = iv;
		this.animation = animation;
	} 

	private void load(ImageRequestObject iro){
		// Sends the request through the shared loader, which applies the cache, merging and the
		// thread limit.
		AsyncImageLoader.loadimage(iro);
	}
	
	
	/**
	 * Called by the image request once the image is available; the view update
	 * is posted to the UI-Thread of the view's activity.
	 * 
	 */
	public void imageLoaded(ImageIdentifier iid, Object id, final Bitmap image) {
		
		if(iv != null){
			if(image != null && !image.isRecycled()){

				// The bitmap is shown only when the view's context is an Activity that is not
				// finishing. Views with any other context never receive it.
				if(iv != null && iv.getContext() != null && iv.getContext() instanceof Activity && !((Activity)iv.getContext()).isFinishing()){

					((Activity)iv.getContext()).runOnUiThread(new Runnable()
					{

						// Runs on the UI thread. Views may only be changed from there.
						public void run()
						{
							if(animation != null){
								iv.startAnimation(animation);
							}
							iv.setImageBitmap(image);
							iv.setVisibility(View.VISIBLE);
							iv.invalidate();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Timeouts are ignored; the view keeps whatever it showed before.
	 */
	public void timeOut(ImageIdentifier iid, Object id) {
	}
	
	/**
	 * Failures are ignored; the view keeps whatever it showed before.
	 */
	public void failure(Exception e, ImageIdentifier iid, Object id) {
	}
}
