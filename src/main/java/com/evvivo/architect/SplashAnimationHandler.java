/*
 * Adds a splash overlay and a bottom-left icon to a given FrameLayout. Both images are loaded from
 * class resources, and each one's MD5 checksum must match a stored value before it is decoded. The
 * splash image fades in after a delay, then the black overlay fades out and is hidden. Any failure
 * removes all views from the layout, and the layout is made visible in every case.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvivo.tools.HashCodeUtil;
import com.evvivo.tools.ImageUtil;

import java.io.InputStream;

/**
 * AnimationHandler for the splashscreen and the icon on bottom left
 * 
 * */
class SplashAnimationHandler {

	/**
	 * Each fade waits this many ms and then runs for animationDuration. Fade-in ends at 1000 +
	 * 1000 = 2000 ms, and the chained fade-out ends at 4000 ms.
	 */
	private final static int animationStartOffset = 1000;
	private final static int animationDuration = 1000;

	/**
	 * The leading slash makes Class.getResourceAsStream resolve these from the classpath root.
	 */
	private static final String iconPath = "/icon.png";
	private static final String splashPath = "/sdk_logo-1.png";

	/**
	 * Expected MD5 hex strings, compared against HashCodeUtil's checksum of each resource.
	 */
	private static final String logoVal = "78240b83324530d0da6b0db42e8bd535";
	private static final String iconVal = "425bca2d3adf11226d5855cc3c32dc75";

	private static final String TAG = SplashAnimationHandler.class.getSimpleName();

	/**
	 * The icon is added after the splash overlay, so FrameLayout draws it on top of the overlay.
	 */
	public static void startLayoutAnimation(Context context, FrameLayout mainLayout, boolean hasIcon, boolean splashSmall){
		try {
			if(splashSmall){
				createSplashAnimation(context, mainLayout);			
			}

			if(hasIcon){
				addIconToView(context, mainLayout);
			}

		}catch (final Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Problem loading resources. Switch to failsave state");
			// Removes every child of the layout, including views added before this call, and
			// leaves it empty but visible.
			mainLayout.removeAllViews();
		}

		mainLayout.setVisibility(View.VISIBLE);		

	}

	private static void addIconToView(Context context, FrameLayout mainLayout) throws Exception{
		ImageView image = new ImageView(context);
		Bitmap loadedImage = getBitmapFromResource(context, iconPath);
		image.setImageBitmap(loadedImage);
		// 40dp square, 5dp above the bottom edge and 10dp from the left.
		FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(ImageUtil.dpToPixel(context, 40),ImageUtil.dpToPixel(context, 40));
		layoutParamsImage.gravity=Gravity.LEFT|Gravity.BOTTOM;
		layoutParamsImage.bottomMargin=ImageUtil.dpToPixel(context, 5);
		layoutParamsImage.leftMargin=ImageUtil.dpToPixel(context, 10);
		image.setLayoutParams(layoutParamsImage);
		mainLayout.addView(image);		
	}

	private static void createSplashAnimation(final Context context, final FrameLayout mainLayout) throws Exception{
		final FrameLayout splashLayout = new FrameLayout(context);		
		splashLayout.setLayoutParams( new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// Opaque black, which shows while the image is still fully transparent during the fade-in
		// offset.
		splashLayout.setBackgroundColor(0xff000000);

		final Animation animationFadeout = new AlphaAnimation(1f, 0f);
		animationFadeout.setStartOffset(animationStartOffset);
		animationFadeout.setDuration(animationDuration);
		animationFadeout.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
				// ignore
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// ignore
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// The fade does not keep its end alpha, so without GONE the overlay would reappear
				// fully opaque.
				splashLayout.setVisibility(View.GONE);
			}
		});

		ImageView loadingScreenImage = createSplashImage(context);

		final Animation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
		animationFadeIn.setDuration(animationDuration);
		animationFadeIn.setStartOffset(animationStartOffset);
		animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
				// ignore
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// ignore
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// Chains the fade-out to the end of the image fade-in.
				splashLayout.startAnimation(animationFadeout);
			}
		});


		splashLayout.addView(loadingScreenImage);	
		mainLayout.addView(splashLayout);
		// Only the image is animated here. The overlay stays opaque until the fade-out starts.
		loadingScreenImage.startAnimation(animationFadeIn);	
	}

	private static ImageView createSplashImage(final Context context) throws Exception {
		ImageView loadingScreenImage = new ImageView(context);
		Bitmap loadedImage = getBitmapFromResource(context, splashPath);
		loadingScreenImage.setImageBitmap(loadedImage);
		loadingScreenImage.setLayoutParams( new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));	
		return loadingScreenImage;
	}


	/**
	 * Opens the resource twice: the checksum consumes the first stream and the second is decoded.
	 * A path other than the two known ones never matches and always throws.
	 */
	private static Bitmap getBitmapFromResource(Context context, String path) throws Exception{
		InputStream is = context.getClass().getResourceAsStream(path);
		if(is==null){
			throw new IllegalStateException("No resources found. Go to failsafe state");
		}else{
			String checksum = HashCodeUtil.getMD5Checksum(is);
			boolean match = false;
			
			if(path.equals(iconPath)){
				match = checksum.equals(iconVal);
			}else if(path.equals(splashPath)){
				match = checksum.equals(logoVal);
			}
			
			if(!match){
				throw new IllegalStateException("Tampered resources found. Go to failsafe state");
			}
		}
		
		is = context.getClass().getResourceAsStream(path);
		Bitmap bitmap = BitmapFactory.decodeStream (is);
		// BitmapFactory returns null when the data cannot be decoded as an image.
		if(bitmap==null){
			throw new IllegalStateException("Resources could not be loaded. Go to failsafe state");
		}
		is.close();
		return bitmap;
	}
}
