/*
 * Starts an AsyncTask on the shared thread pool rather than the default serial executor, and hands
 * the same task back for chaining.
 */
package com.lanrarix.android.app.util;

import android.os.AsyncTask;

public class Executors {

	/**
	 * Runs the task on the thread pool, so tasks run side by side on every API level.
	 */
	@SafeVarargs
	public static <P> AsyncTask<P, ?, ?> executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return task;
	}
}
