/*
 * Runs AsyncTask subclasses concurrently on the shared THREAD_POOL_EXECUTOR through
 * executeParallel, and falls back to plain execute below Honeycomb, where executeOnExecutor is
 * unavailable.
 */
package com.gardenex.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private static boolean USE_EXECUTOR = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
		
		if(USE_EXECUTOR) {
			return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		}
		else {
			return super.execute(params);
		}
	}
}
