/*
 * Decides how a downloaded bitmap is post-processed, and through equals and hashCode it also
 * decides which requests count as the same image. Factory methods turn a TYPE_ code into a
 * strategy: the two-argument form builds ModifieLoadedBitmapStrategy instances whose size bounds
 * come from screen density or the system app icon dimension. The three-argument form builds
 * MarkerLoadingStrategy instances. Any other code throws IllegalArgumentException.
 */
package com.evvivo.tools;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class ImageLoadingStrategy {

	/** ImageLoadingStrategy types */
	public static final int TYPE_NORMAL 					= 0;
	public static final int TYPE_MARKER 					= 1;
	public static final int TYPE_MARKER_SELECTED 			= 2;
	public static final int TYPE_ICON 						= 3;
	public static final int TYPE_LOGO 						= 4;
	public static final int TYPE_THUMBNAIL 					= 5;
	public static final int TYPE_DASHBOARD_ICON 			= 6;
	public static final int TYPE_MAP_MARKER_ICON 			= 7;
	public static final int TYPE_DASHBOARD_ICON_MYWORLD_PROFILE 	= 8;
	public static final int TYPE_ARGB_ARCHITECT 			= 2001;
	
	/**
	 * Accepts only the two marker codes; the boolean is true for the selected variant, and resId
	 * is passed through.
	 */
	public static ImageLoadingStrategy instance(Context context, int type, int resId) {
		switch(type){
		case TYPE_MARKER: return new MarkerLoadingStrategy(false, resId);
		case TYPE_MARKER_SELECTED: return new MarkerLoadingStrategy(true, resId);
		default: throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}
	}
	
	/**
	 * Density-scaled bounds are rounded to whole pixels, for example TYPE_ICON at density 1.5
	 * gives Math.round(30.0f) = 30 and TYPE_THUMBNAIL gives Math.round(108.0f) = 108.
	 */
	public static ImageLoadingStrategy instance(Context context, int type) {
		float densityFactor =context.getResources().getDisplayMetrics().density;
		switch(type){
		case TYPE_NORMAL: 
			// All size limits are 0 and the resize method is RESIZE_MODE_NONE, which gives a plain
			// ARGB_8888 copy.
			return new ModifieLoadedBitmapStrategy(0,0,0,0, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
		case TYPE_DASHBOARD_ICON: 
			// getDimension returns pixels as a float and the cast truncates it. Both dashboard
			// codes build strategies with equal parameters, so they are equal and share cache
			// entries and queued requests for the same URL.
			int sizeDBIcon = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
			return new ModifieLoadedBitmapStrategy(0, 0, sizeDBIcon, sizeDBIcon, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
		case TYPE_DASHBOARD_ICON_MYWORLD_PROFILE: 
			int sizeDBIconMP = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
			return new ModifieLoadedBitmapStrategy(0, 0, sizeDBIconMP, sizeDBIconMP, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
		case TYPE_ICON: 
			return new ModifieLoadedBitmapStrategy(0, 0, Math.round(20.0f*densityFactor), Math.round(20.0f*densityFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
		case TYPE_MAP_MARKER_ICON: 
			return new ModifieLoadedBitmapStrategy(0, 0, Math.round(18.0f*densityFactor), Math.round(18.0f*densityFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
		case TYPE_THUMBNAIL: 
			return new ModifieLoadedBitmapStrategy(0, 0, Math.round(72.0f*densityFactor), Math.round(72.0f*densityFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
		// Same parameters as TYPE_THUMBNAIL, so logo and thumbnail requests for one URL are
		// merged; TYPE_NORMAL and TYPE_ARGB_ARCHITECT likewise build equal strategies.
		case TYPE_LOGO: 
			return new ModifieLoadedBitmapStrategy(0, 0, Math.round(72.0f*densityFactor), Math.round(72.0f*densityFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
		case TYPE_ARGB_ARCHITECT: 
			return new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
		default: throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}
	}
	
	/**
	 * Hands a loaded bitmap to ImageUtil.resize with fixed bounds, config, resize mode and aspect
	 * flag. Instances are value objects, so equal parameters give equal cache keys.
	 */
	public static class ModifieLoadedBitmapStrategy extends ImageLoadingStrategy{

		private final int minWidth, minHeight, maxWidth, maxHeight;
		private final Bitmap.Config bitmapConfig; 
		private final int resizeMethod;
		private final boolean keepAspectRatio;
		private final int hashCode;
		
		public ModifieLoadedBitmapStrategy(int minWidth, int minHeight,
				int maxWidth, int maxHeight,  Bitmap.Config bitmapConfig,
				int resizeMethod, boolean keepAspectRatio) {
			super();
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.bitmapConfig = bitmapConfig;
			this.resizeMethod = resizeMethod;
			this.keepAspectRatio = keepAspectRatio;
			
			// The hash covers every parameter, and equals compares each of them.
			int result = 23;
			result = HashCodeUtil.hash( result, minWidth);
			result = HashCodeUtil.hash( result, minHeight );
			result = HashCodeUtil.hash( result, maxWidth );
			result = HashCodeUtil.hash( result, maxHeight );
			result = HashCodeUtil.hash( result, bitmapConfig );
			result = HashCodeUtil.hash( result, resizeMethod );
			result = HashCodeUtil.hash( result, keepAspectRatio );
			hashCode = result;
		}
		
		/**
		 * A null bitmap yields null, which the loader treats as a failed download and records in
		 * its not-loadable URL map. The resize runs while the source bitmap is locked.
		 */
		@Override
		public Bitmap modifyBitmapAfterLoading(Context context, final Bitmap bitmap) {
			Bitmap newBitmap = null;
			if(bitmap != null){
				
				synchronized(bitmap){
					newBitmap = ImageUtil.resize(bitmap, bitmapConfig, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, resizeMethod);	
				}
			}
			return newBitmap;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The instanceof check accepts subclasses, unlike the exact class check in
			// ImageIdentifier; bitmapConfig is an enum, so == compares it fully.
			if (!(obj instanceof ModifieLoadedBitmapStrategy))
				return false;
			ModifieLoadedBitmapStrategy other = (ModifieLoadedBitmapStrategy) obj;
			return minWidth == other.minWidth && minHeight == other.minHeight && maxWidth == other.maxWidth
					&& maxHeight == other.maxHeight && bitmapConfig == other.bitmapConfig
					&& resizeMethod == other.resizeMethod && keepAspectRatio == other.keepAspectRatio;
		}
	}
	
	/**
	 * Runs in AsyncImageLoader.doInBackground with the first requester's context. The returned
	 * bitmap is the one cached and sent to the listeners.
	 */
	public abstract Bitmap modifyBitmapAfterLoading(Context context, Bitmap bitmap);
}
