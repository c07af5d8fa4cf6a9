package com.evvivo.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

/**
 * ImageLoadingStrategy which resizes bitmap to Marker size and draws it
 * onto the marker background given by a resource id
 */
public class MarkerLoadingStrategy extends ImageLoadingStrategy {

	private int resId;
	private final boolean isHighlighted;
	private final int hashCode;

	/**
	 * isHighlighted and resId go into the hash, so markers on different backgrounds are cached apart.
	 */
	public MarkerLoadingStrategy(final boolean isHighlighted, int resId) {
		this.isHighlighted = isHighlighted;

		int hash = 23;
		hash = HashCodeUtil.hash(hash, this.isHighlighted);
		hash = HashCodeUtil.hash(hash, resId);
		this.hashCode = hash;
		this.resId = resId;
	}

	@Override
	public Bitmap modifyBitmapAfterLoading(final Context context, Bitmap bitmap) {

		if (bitmap == null) {
			return null;
		}

		// resize the pictures to at most 32x32 pixels
		bitmap = ImageUtil.resize(bitmap, bitmap.getConfig(), 0, 0,
				32, 32,
				true, ImageUtil.RESIZE_MODE_MAX_SIZE);

		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}

		
		Bitmap markerBitmap = ImageUtil.getBitmapById(context.getResources(), resId, false);
		
		if (markerBitmap == null || markerBitmap.getWidth() <= 0 || markerBitmap.getHeight() <= 0) {
			return null;
		}
		// Decoded resources are immutable, so a mutable ARGB_8888 copy is required before the icon
		// can be drawn onto it.
		markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
		

		// 'put' the small icon in the big marker
		int left = (markerBitmap.getWidth() - bitmap.getWidth()) / 2;
		int top = (markerBitmap.getHeight() - bitmap.getHeight()) / 2;
		// Shrinks the top offset by 15% to move the icon up. For example, an offset of 20 becomes
		// 17.
		top = (int) (top * 0.85); // move the icon a bit up

		Canvas canvas = new Canvas(markerBitmap);
		canvas.setDensity(Bitmap.DENSITY_NONE);
		canvas.drawBitmap(bitmap, left, top, new Paint());

		// The result is tagged with the default density (160), so later drawing scales it to the
		// screen density.
		markerBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		return markerBitmap;
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MarkerLoadingStrategy)) {
			return false;
		}
		MarkerLoadingStrategy other = (MarkerLoadingStrategy) obj;
		return isHighlighted == other.isHighlighted && resId == other.resId;
	}
}
