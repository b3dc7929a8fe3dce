/*
 * Starts an AsyncTask on the shared THREAD_POOL_EXECUTOR from Honeycomb onward, so several tasks
 * can run concurrently; older platforms use plain execute.
 */
package com.s0l.netmon.tools;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class ThreadedAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	public AsyncTask<Params, Progress, Result> executeStart(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (executePostHoneycomb(params));
		}

		return (super.execute(params));
	}

	/**
	 * Kept separate so the Honeycomb-only executeOnExecutor call is reached only after
	 * executeStart's version check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AsyncTask<Params, Progress, Result> executePostHoneycomb(
			Params... params) {
		return (executeOnExecutor(THREAD_POOL_EXECUTOR, params));
	}
}
