/*
 * Operations VuforiaService drives: one-time setup and init, surface events, and pause and resume.
 */
package com.evvivo.architect;

import android.app.Activity;

public interface VuforiaInterface {
	void setInitParameters(final Activity activity, final int numberOfTargets);
    int init();
    void deInit();
	void onSurfaceCreated();
	void onSurfaceChanged(int w, int h);
	void onResume();
	void onPause();
}
