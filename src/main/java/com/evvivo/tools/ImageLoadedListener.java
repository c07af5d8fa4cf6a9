/*
 * Callbacks a requester gets with the identifier and its own loading id.
 */
package com.evvivo.tools;

import android.graphics.Bitmap;

public interface ImageLoadedListener{

	public void imageLoaded(ImageIdentifier iid, Object id, Bitmap image);
	
	public void timeOut(ImageIdentifier iid, Object id);
	
	public void failure(Exception e, ImageIdentifier iid, Object id);
}
