/*
 * Keeps downloaded bitmaps keyed by image identifier behind soft references, so the garbage
 * collector may reclaim them when memory runs low. Lookups treat a cleared reference as a miss and
 * drop that stale entry. The loader reads the cache before it queues a request and writes to it
 * after each successful download.
 */
package com.evvivo.tools;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Image caching engine.
 *
 */
class ImageCacher{


	/** Evvivo application-specific. */
	public static final String TAG = "ImageCacher";

	/**
	 * Keys compare by strategy and URL, so one URL loaded with two unequal strategies takes two
	 * entries.
	 */
	private final Map<ImageIdentifier, SoftReference<Bitmap>> iid2CachedBitmap = Collections.synchronizedMap(new HashMap<ImageIdentifier, SoftReference<Bitmap>>());
	
	/**
	 * A cleared reference counts as not cached, and the check also removes its entry, so a query
	 * can shrink the map.
	 */
	public synchronized boolean isCached(ImageIdentifier iid){
		if(iid2CachedBitmap.containsKey(iid)){
			SoftReference<Bitmap> srBitmap = iid2CachedBitmap.get(iid);
			if(srBitmap == null || srBitmap.get() == null){
				iid2CachedBitmap.remove(iid);
			}else{
				return true;
			}
		}
		return false;
	}
	
	public synchronized Bitmap getImage(ImageRequestObject iro){
		return getImage(iro.iid);
	}
	
	public synchronized Bitmap getImage(ImageIdentifier iid){
		if(iid2CachedBitmap.containsKey(iid)){
			SoftReference<Bitmap> srBitmap = iid2CachedBitmap.get(iid);
			if(srBitmap == null || srBitmap.get() == null){
				iid2CachedBitmap.remove(iid);
			}else{
				return srBitmap.get();
			}
		}
		return null;
	}
	
	public synchronized void addImage(ImageRequestObject iro, Bitmap bitmap){
		addImage(iro.iid, bitmap);
	}
	
	/**
	 * An existing entry is replaced only when its bitmap was already collected; a live entry keeps
	 * its first bitmap and the new one is not stored.
	 */
	public synchronized void addImage(ImageIdentifier iid, Bitmap bitmap){
		if(iid2CachedBitmap.containsKey(iid) && (iid2CachedBitmap.get(iid) == null || iid2CachedBitmap.get(iid).get() == null)){
			iid2CachedBitmap.remove(iid);
			iid2CachedBitmap.put(iid, new SoftReference<Bitmap>(bitmap));
		}else{
			if(!iid2CachedBitmap.containsKey(iid)){
				iid2CachedBitmap.put(iid, new SoftReference<Bitmap>(bitmap));
			}
		}
	}
	
	public synchronized void clearCache(){
		iid2CachedBitmap.clear();
	}
	
	/**
	 * Removal goes through the key-set iterator so entries can be dropped during the loop.
	 */
	public synchronized void removeClearedEntries(){
		// drop all entries whose bitmap was already garbage collected
		for(final Iterator<ImageIdentifier> it = iid2CachedBitmap.keySet().iterator(); it.hasNext();){
			ImageIdentifier iid = it.next();
			SoftReference<Bitmap> srBitmap = iid2CachedBitmap.get(iid);
			if(srBitmap == null || srBitmap.get() == null){
				it.remove();
			}
		}
	}
}
