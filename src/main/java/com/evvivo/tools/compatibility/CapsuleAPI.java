package com.evvivo.tools.compatibility;

import android.os.AsyncTask;

/**
 * Wraps platform calls whose default behaviour differs between Android versions.
 */
public final class CapsuleAPI {

	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private CapsuleAPI() {
	}

	/**
	 * Runs the task on AsyncTask's thread pool, so several tasks run at once instead of one after
	 * the other.
	 */
	@SafeVarargs
	public static <Params> void startAsyncTaskParallel(final AsyncTask<Params, ?, ?> task, final Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
