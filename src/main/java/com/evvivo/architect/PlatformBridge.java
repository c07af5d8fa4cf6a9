/*
 * Exposes a bridge object named PlatformBridge. callSync and callAsync pass the method string
 * straight to native code and return its reply unchanged, while the resume, pause and destroy
 * hooks do nothing.
 */
package com.evvivo.architect;

import android.content.Context;

/**
 *
 * bridge between JS and native
 * 
 */
class PlatformBridge extends ArchitectInterface {

	static final String JS_NAME = "PlatformBridge";

	/**
	 * @param context
	 *            context
	 */
	public PlatformBridge(final Context context) {
		super(context);
	}


	public String callSync (final String method) {
		return callSyncImpl(method);
	}

	public void callAsync (final String method) {
		callAsyncImpl(method);
	}

	public native String callSyncImpl ( final String method );

	public native void callAsyncImpl ( final String method );


	public void resume() {}

	public void pause() {}
	
	public void destroy() {}

	@Override
	String getJSName() {
		return JS_NAME;
	}
}
