package com.evvivo.architect;

import android.content.Context;

/** <b>Native implemented javascript interface for android for loading trackers from js</b>
 * */
@SuppressWarnings("unused")
class TrackerInterface extends ArchitectInterface{
	
	static{
		// Loads the native library only if ArchitectView has not already loaded it.
		if(!ArchitectView.ISLIBRARYLOADED){
			System.loadLibrary("architect");
		}
	}
	
	final static String JS_NAME="trackerInterface";
	public TrackerInterface(final Context context){
		super(context);
	}
	
	/* (non-Javadoc)
	 * @see com.evvivo.architect.ArchitectInterface#getJSName()
	 */
	@Override
	String getJSName(){
		return JS_NAME;
	}
	
	/**
	 * Implemented natively. Reports the tracker load result for id.
	 */
	public native void finishedLoading(final long id, final String trackerUrl);
	public native void errorLoading(final long id, final String errorMessage);
}
