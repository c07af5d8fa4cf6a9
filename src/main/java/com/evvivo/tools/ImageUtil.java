package com.evvivo.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageUtil {

	/////////////// IMPORTANT /////////////////
	/// Images which had problems with loading, will be saved into a list together with a time stamp,
	/// so that they are not requested again too often
	private static final String TAG = ImageUtil.class.getSimpleName();


	///// STATICS STUFF ////
	public static final String ASSETS_BASE = "/android_asset/";

	/** Initial value to the ImageCacher, if not externally loaded */
	public static ImageCacher imageCacher = new ImageCacher();

	/** Contains all bitmaps which where not loadable at a given time stored together with a time stamp */
	public static Map<URL, Long> urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());


	/**
	 * Wraps a stream so that skip() keeps going until n bytes are skipped or EOF is reached; a
	 * single skip on a network stream may return 0 before the data ends, which
	 * BitmapFactory.decodeStream can take as the end of the image.
	 */
	static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                // in.skip may skip fewer than requested, so the loop asks only for the remainder
                // each time.
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      // When skip makes no progress, read one byte to tell a stalled stream apart
                      // from a real EOF; the loop therefore always advances or stops.
                      int nextByte = read();
                      if (nextByte < 0) {
                         break;  // we reached EOF
                      } else {
                         bytesSkipped = 1; // we read one byte
                      }
               }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
	}
	
	/**
	 * Method clears the cache in the ImageUtil class
	 */
	public static void clearImageCache() {
		// If there is a not available pic list, it will be empty
		synchronized (urlsNotLoadable) {
			// A fresh map is assigned rather than cleared, so the lock is held on the old map
			// object; threads that synchronize on urlsNotLoadable after this line lock on the new
			// map.
			ImageUtil.urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());
			if (ImageUtil.imageCacher != null) {
				ImageUtil.imageCacher.clearCache();
			}
			// A new cacher is always created, even when none was set before, so imageCacher is
			// never null after clearing.
			ImageUtil.imageCacher = new ImageCacher();
		}
	}

	///// MEMBERS ////  	

	/** Timeout for loading a Image in milliseconds */
	private static final int BITMAP_LOADING_TIMEOUT_MS = 6 * 1000; // six seconds

	/** Maximum filesize of the loading images in Byte */
	private static final int MAX_FILESIZE = 2000000; // 2 MB

	/** How often will a not loadable Bitmap (not local) be requested for loading. */
	private static long RETRY_NOT_LOADABLE_PIC_TIME_MS = 20 * 1000; // 20 seconds

	/**
	 * Sets how long, in milliseconds, a failed URL is skipped before shouldRetryNonAvailablePic
	 * lets it through again.
	 */
	public static void setRetryNotAvailablePic(final long time) {
		ImageUtil.RETRY_NOT_LOADABLE_PIC_TIME_MS = time;
	}

	
	////// LOADING Images/Resources
	
	public static Bitmap getBitmapById(Resources res, int id, boolean scaledToDensity) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false the resource is decoded at its stored pixel size rather than scaled
		// to the screen density.
		options.inScaled = scaledToDensity;
		return BitmapFactory.decodeResource(res, id, options);
	}
	
	/**
	 * Method to load a Bitmap from a given URL.
	 * @param context
	 * @param url
	 * @return Returns a Bitmap if successfully loaded and null if not; errors such as OutOfMemory are caught and logged
	 */
	public static Bitmap loadBitmapFromURL(final Context context, final URL url) { 	
		URLConnection con = null;
		InputStream is = null;

		try {

			// If URLs are not external content, but assets files, load them from the assets
			if (url.toString().contains(ImageUtil.ASSETS_BASE) && isLocalFile(url)) {
				return getLocalBitmap(context, url.toString());
			}

			con = url.openConnection();
			con.setConnectTimeout(BITMAP_LOADING_TIMEOUT_MS);
			con.setReadTimeout(BITMAP_LOADING_TIMEOUT_MS);

			// dont load image if it is too big to fit into memory
			// return null to form a fallback
			con.setUseCaches(false);
			// getContentLength returns -1 when the size is unknown, so such responses pass this
			// check whatever their real size.
			if (con.getContentLength() > MAX_FILESIZE) {
				throw new IOException("File exceeded max filesize");
			}
			is = new FlushedInputStream(con.getInputStream());
			// decodeStream returns null for data it cannot decode, so null here means either a
			// failure or an undecodable image.
			return BitmapFactory.decodeStream(is);

		} catch (final OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep
			// the null-on-failure contract.
			e.printStackTrace();
			Log.e(TAG, "Out of Memory while loading image: " + url);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "problem loading URL: " + url);
			return null;
		}  finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {}
			// The instanceof test already rules out null.
			if (con != null && con instanceof HttpURLConnection) {
				((HttpURLConnection)con).disconnect();
			}
		}

	}


	/**
	 * Special method to load the Bitmaps for the given assets base in constant {@link ImageUtil#ASSETS_BASE}.
	 * Throws {@link IOException} because opening the asset may fail.
	 * @param context
	 * @param assetsFile
	 * @return
	 * @throws IOException
	 */
	private static Bitmap getLocalBitmap(final Context context, String assetsFile) throws IOException {
		if (assetsFile.contains(ASSETS_BASE)) {
			assetsFile = assetsFile.substring(assetsFile.indexOf(ASSETS_BASE) + ASSETS_BASE.length());
		}
		InputStream is = context.getAssets().open(assetsFile);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}


	/**
	 * Returns true if the parameter url describes a file which is local on the Device AND has no 
	 * host name according to {@link #hasHost(URL)}
	 * 
	 * @see URL
	 * @param url
	 * @return
	 */
	public static boolean isLocalFile(final URL url) {
		final String scheme = url.getProtocol();
		
		return "file".equalsIgnoreCase(scheme) && !hasHost(url);
	}  

	/**
	 * Returns true if the parameter url has a host name.
	 * @see URL
	 * @param url
	 * @return
	 */
	public static boolean hasHost(final URL url) {
		final String host = url.getHost();
		// URL.getHost returns an empty string rather than null for file URLs without a host, so
		// both cases are checked.
		return host != null && !"".equals(host);
	}

	/**
	 * Loads an Bitmap from URL.
	 * @param context
	 * @param bitmapuri
	 * @return
	 */
	public static Bitmap getBitmapFromUri(Context context, String bitmapuri) {
		Uri uri = Uri.parse(bitmapuri);
		InputStream in = null;  
		Bitmap mBitmap = null;

		try {
			// The schemes "http" and "https", in any case, are fetched over the network. Other
			// schemes go to MediaStore through the content resolver.
			if (uri != null && uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
				HttpURLConnection mConnection = null;
				try {
					mConnection = (HttpURLConnection)new URL(bitmapuri).openConnection();
					mConnection.setDoInput(true);
					mConnection.connect();
					in = mConnection.getInputStream();
					mBitmap = BitmapFactory.decodeStream(in);
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {}
					try {
						if (mConnection != null)
							mConnection.disconnect();
					} catch (Exception e) {}
				}
			} else {
				// An IOException or FileNotFoundException here is swallowed, and null is returned.
				mBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			}
		} catch (FileNotFoundException e) {
			// TODO: Log this problem
		} catch (IOException e) {
			// TODO: Log this problem
		}
		// Returns null whenever loading failed.
		return mBitmap;
	}
	
	/**
	 * Fetches the resources defined in String bitmapresource (fromat: <packagename>:drawable/<drawableid>)
	 * into the bitmap marker
	 * @param marker
	 * @param bitmapresource
	 * @return
	 */
	public static Bitmap getMarkerFromExternalResource(Bitmap marker, String bitmapresource, boolean highlight, Context context, Object pObj) {
		Bitmap markerIcon = getBitmapFromResource(context, bitmapresource);
		if (markerIcon == null) {
			return marker;
		}

		// Centers the icon on the marker. The offset turns negative when the icon is larger than
		// the marker, which crops it on both sides.
		int left = (marker.getWidth() - markerIcon.getWidth())/2;
		int top = (marker.getHeight() - markerIcon.getHeight())/2;
		
		// Draws in place, so the marker passed in must be mutable, and it is also the return
		// value.
		Canvas canvas = new Canvas(marker);
		// A density of 0 on the canvas turns off density scaling, so the icon is drawn pixel for
		// pixel.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		canvas.drawBitmap(markerIcon, left, top, new Paint());	
		
		return marker;
	}

	/**
	 * Loads the defined resources from an external package through the PackageManager of the Android OS.
	 * Returns null if no resource could be found.
	 * 
	 * @see android.content.pm.PackageManager
	 * @param context
	 * @param bitmapresource
	 * @return
	 */
	public static Bitmap getBitmapFromResource(Context context, String bitmapresource) {
		Resources externalresources;
		Drawable drawable = null;
		Bitmap bitmap = null;
		
		// The package name is the text before the first ':', as in "pkg:drawable/name". A string
		// without ':' uses the whole string as the package.
		String packagename = bitmapresource.split(":")[0];
		try {
			externalresources = context.getPackageManager().getResourcesForApplication(packagename);
			// getIdentifier returns 0 when no such resource exists.
			int id = externalresources.getIdentifier(bitmapresource, null, null);
			drawable = context.getPackageManager().getDrawable(packagename, id, null);
			// A missing drawable, or one that is not a BitmapDrawable, gives null.
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) drawable;
				bitmap = bd.getBitmap();
			}
			return bitmap;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Package not found: " + packagename);
		}
		return bitmap;
	}
	
	//// RESIZE /////////////////////////////////////////////////////////////////////////

	public static Bitmap resize(Bitmap bitMap, Bitmap.Config config, int newWidth, int newHeight) {
		if (bitMap == null || newWidth <= 0 || newHeight <= 0) {
			return null;
		} else {
			if (config == null) {
				config = bitMap.getConfig();
			}
			if (config == null) {
				// TODO: igitt Bug
				return null;
			}
			
			// With filter set to true, scaling is bilinear. The following copy changes the config
			// and makes the result mutable.
			bitMap = Bitmap.createScaledBitmap(bitMap, newWidth, newHeight, true);
			if (bitMap != null) {
				bitMap = bitMap.copy(config, true);
			}
			return bitMap;
		}
	}
	
	public static Bitmap resize(Bitmap bitMap, Bitmap.Config config, int sizeFactor) {
		if (bitMap == null) {
			return null;
		} else {
			// The size is multiplied by an int, so this can only enlarge or keep the size; a
			// factor of 0 or less gives null through the size check.
			return resize(bitMap, config, bitMap.getWidth() * sizeFactor, bitMap.getHeight() * sizeFactor);
		}
	}

	
	public static Drawable resize(Drawable drawable, int newWidth, int newHeight) {
		if (drawable instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) drawable;
			painter.setIntrinsicWidth(newWidth);
			painter.setIntrinsicHeight(newHeight);
		}

		// Translucent drawables need an alpha channel; opaque ones use the smaller RGB_565 format.
		final Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap thumb = Bitmap.createBitmap(newWidth, newHeight, config);

		// GRAPHICS
		Canvas canvas = new Canvas(thumb);
		// Removes dithering from every paint used while drawing into the thumbnail.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
		Rect mOldBounds = new Rect();
		// The drawable's bounds are saved and restored, because setBounds changes the caller's
		// drawable.
		mOldBounds.set(drawable.getBounds());
		drawable.setBounds(0, 0, newWidth, newHeight);
		drawable.draw(canvas);
		drawable.setBounds(mOldBounds);

		return new BitmapDrawable(thumb);
	}
	
	public static Bitmap resize(Drawable drawable, Bitmap.Config config, int newWidth, int newHeight) {
		if (drawable instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) drawable;
			painter.setIntrinsicWidth(newWidth);
			painter.setIntrinsicHeight(newHeight);
		}
		
		if (config == null) {
			config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		}
		Bitmap thumb = Bitmap.createBitmap(newWidth, newHeight, config);

		// GRAPHICS
		Canvas canvas = new Canvas(thumb);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
		Rect mOldBounds = new Rect();
		mOldBounds.set(drawable.getBounds());
		drawable.setBounds(0, 0, newWidth, newHeight);
		drawable.draw(canvas);
		drawable.setBounds(mOldBounds);

		return thumb;
	}

	public static final int RESIZE_MODE_NONE = -1;
	public static final int RESIZE_MODE_MAX_SIZE = 1;
	public static final int RESIZE_MODE_MIN_SIZE = 2;
	public static final int RESIZE_MODE_MIN_CHANGE = 3;

	public static Bitmap resize(Bitmap bitMap, Bitmap.Config config, final int minWidth, final int minHeight, final int maxWidth, final int maxHeight, final boolean keepAspectRatio, final int mode) {
		if (bitMap != null) {
			// Locks on the bitmap so that measuring and scaling see the same image if other
			// threads synchronize on it too.
			synchronized (bitMap) {
				int[] newRes = calculateNewImageSize(bitMap, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
				// The original is returned unchanged only when the size stays the same and no
				// config was requested; otherwise the result is a new mutable bitmap.
				if (newRes[0] == bitMap.getWidth() && newRes[1] == bitMap.getHeight() && config == null) {
					return bitMap;
				} else {
					return resize(bitMap, config, newRes[0], newRes[1]);
				}
			}
		} else {
			return null;
		}
	}
	
	public static Drawable resize(Drawable drawable, final int minWidth, final int minHeight, final int maxWidth, final int maxHeight, final boolean keepAspectRatio, final int mode) {
		int[] newRes = calculateNewImageSize(drawable, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
		return resize(drawable, newRes[0], newRes[1]);
	}
	
	public static Bitmap resize(Drawable drawable, Bitmap.Config config, final int minWidth, final int minHeight, final int maxWidth, final int maxHeight, final boolean keepAspectRatio, final int mode) {
		int[] newRes = calculateNewImageSize(drawable, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
		return resize(drawable, config, newRes[0], newRes[1]);
	}

	/**
	 * Calculates the size of a new Image (depending on the resize mode) depending on the given parameters
	 * 
	 * 
	 * @param bitmapOrDrawable
	 * @param minWidth
	 * @param minHeight
	 * @param maxWidth
	 * @param maxHeight
	 * @param keepAspectRatio
	 * @param mode
	 * @return
	 */
	private static int[] calculateNewImageSize(Object bitmapOrDrawable, int minWidth, int minHeight, int maxWidth, int maxHeight, final boolean keepAspectRatio, final int mode) {
		//// PRECONDITIONS: //////
		float facWmin = 1;
		float facHmin = 1;
		float facMin = 1;
		float facWmax = 1;
		float facHmax = 1;
		float facMax = 1;
		float finalFacW = 1;
		float finalFacH = 1;
		int imgW = 1;
		int imgH = 1;
		
		// getting the current image size
		if (bitmapOrDrawable instanceof Bitmap) {
			imgW = ((Bitmap)bitmapOrDrawable).getWidth();
			imgH = ((Bitmap)bitmapOrDrawable).getHeight();
		} else if (bitmapOrDrawable instanceof Drawable) {
			imgW = ((Drawable)bitmapOrDrawable).getIntrinsicWidth();
			imgH = ((Drawable)bitmapOrDrawable).getIntrinsicHeight();
		} else {
			// Any object that is not a Bitmap or Drawable is rejected here, including null.
			throw new IllegalArgumentException("The parameter 'bitmapOrDrawable' for the Funktion ImageUtil.resize has to be a Bitmap or a Drawable");
		}
		if (mode == ImageUtil.RESIZE_MODE_NONE) {
			return new int[] {imgW, imgH};
		}

		// A negative minimum means no lower bound; a max of 0 or less means no upper bound.
		if (minWidth < 0) {
			minWidth = 0;
		}
		if (minHeight < 0) {
			minHeight = 0;
		}
		if (maxWidth <= 0) {
			maxWidth = Integer.MAX_VALUE;
		}
		if (maxHeight <= 0) {
			maxHeight = Integer.MAX_VALUE;
		}

		//// CALC FACTORS  /////
		facWmin = minWidth/(float)imgW;
		facHmin = minHeight/(float)imgH;
		facMin = Math.max(facWmin, facHmin);
		facWmax = maxWidth/(float)imgW;
		facHmax = maxHeight/(float)imgH;
		facMax = Math.min(facWmax, facHmax);

		///// HANDLE THE CASE I WILL NOT FORCE SCALE UP ////
		// The image already fits between min and max, so it is kept as it is
		if (mode == ImageUtil.RESIZE_MODE_MIN_CHANGE && facMin <= 1 && facMax >= 1) {
			return new int[] {imgW, imgH};
		}
		// if width and keepAspectRatio says impossible OR strict min width > max (which is an other error) ... throw an error
		if ((facMin > facMax && keepAspectRatio) || facWmin > facWmax || facHmin > facHmax) {
			throw new IllegalArgumentException("The Given Bitmap(" + imgW + ", " +imgH+ ") cant be resized to be "
					+ "conform with min(" + minWidth + ", " + minHeight +")"
					+ " and max(" + maxWidth + "," + maxHeight + ")"
					+ " and keepAspactRatio: "+keepAspectRatio
					);
		}

		/////// Calculate final Scale factors ////
		switch (mode) {
		// Case RESIZE_MODE_NONE is handled above
		case RESIZE_MODE_MAX_SIZE:
			if (keepAspectRatio) {
				finalFacW = facMax;
				finalFacH = facMax;
			} else {
				finalFacW = facWmax;
				finalFacH = facHmax;
			}
			break;
		case RESIZE_MODE_MIN_SIZE:
			if (keepAspectRatio) {
				finalFacW = facMin;
				finalFacH = facMin;
			} else {
				finalFacW = facWmin;
				finalFacH = facHmin;
			}
			break;
		case RESIZE_MODE_MIN_CHANGE:
			if (keepAspectRatio) {
				// the case facMin <= 1 && facMax >= 1 is already handled above
				finalFacW = (facMin > 1 ? facMin : facMax);
				finalFacH = (facMin > 1 ? facMin : facMax);
			} else {
				finalFacW = (facWmin > 1 ? facWmin : Math.min(facWmax, 1));
				finalFacH = (facHmin > 1 ? facHmin : Math.min(facHmax, 1));
			}
			break;
		default:
			throw new IllegalArgumentException("The parameter 'mode' (" + mode+ ") for the Funktion ImageUtil.resize has to be one of the ImageUtil.RESIZE_MODE... statics");
		}
		// The result is truncated toward zero. For example, 100x60 in MAX_SIZE with max 32x32 and
		// a kept ratio gives facMax 0.32, so the new size is 32x19.
		return new int[] {(int)(imgW * finalFacW), (int)(imgH * finalFacH)};		
	}


	///// OTHER ///////////////////////////////////////////////////////////////////

	public static int dpToPixel(final Context ctx, final int dp) {
		// The result is truncated, so 1 dp at density 1.5 gives 1 pixel.
		return (int)((float)dp * ctx.getResources().getDisplayMetrics().density);
	}
	
	public static void logCacheStatus() {
		ImageUtil.imageCacher.removeClearedEntries();
	}

	static boolean shouldRetryNonAvailablePic(URL url) {
		// This expects the URL to be in the map; for an absent URL, get returns null and unboxing
		// it throws a NullPointerException.
		Long lastAccess = ImageUtil.urlsNotLoadable.get(url);
		if (System.currentTimeMillis() > (lastAccess + ImageUtil.RETRY_NOT_LOADABLE_PIC_TIME_MS)) {
			// The entry is removed once it expires, so only the first caller after the expiry is
			// told to retry.
			ImageUtil.urlsNotLoadable.remove(url);
			return true;
		} else {
			return false;
		}
	}
	
}
