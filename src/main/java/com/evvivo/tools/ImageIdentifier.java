/*
 * Names one image by the pair of loading strategy and URL. Equality and hash both combine the two,
 * so the cache and the request queues treat two requests as the same image only when URL and
 * strategy are equal.
 */
package com.evvivo.tools;

import java.net.URL;

/**
 * Unique identifier for images.
 * 
 * 
 */
public class ImageIdentifier {

	// image identifier types
	public static final int TYPE_NORMAL 			= 0;
	public static final int TYPE_MARKER 			= 1;
	public static final int TYPE_MARKER_SELECTED 	= 2;
	public static final int TYPE_ICON 				= 3;
	public static final int TYPE_LOGO 				= 4;
	public static final int TYPE_THUMBNAIL 			= 5;
	public static final int TYPE_DASHBOARD_ICON 	= 6;
	public static final int TYPE_MARKER_MAP			= 7;
	
	public static final int TYPE_ADIMAGE 			= 100;
	public static final int TYPE_ORIGSIZE 			= 1000;
	public static final int TYPE_ARGB 			= 2000;
	public static final int TYPE_ARGB_ARCHITECT 			= 2001;
	
	public final ImageLoadingStrategy type;
	public final URL url;
	
	/**
	 * Computed once in the constructor because both fields are final.
	 */
	private final int hashCode;
	
	public ImageIdentifier(ImageLoadingStrategy type, URL url){
		this.type = type;
		this.url = url;
		
		// type must not be null, since calculateHash calls type.hashCode(); a null url hashes as 0
		// and equals only another null url.
		hashCode = calculateHash();
	}
	
	private int calculateHash() {
		final int prime = 31;
		int result = 1;
		result = prime * result + type.hashCode();
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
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
		// The exact class check means an instance of a subclass never equals an ImageIdentifier.
		if (getClass() != obj.getClass())
			return false;
		ImageIdentifier other = (ImageIdentifier) obj;
		return type.equals(other.type) && (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public String toString(){
		return "ImageIdentifier_[type="+type+"_url="+url+"]";
	}
}
