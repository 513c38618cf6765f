/*
 * Defines the pair of callbacks a task fires around its work; the identifier tells the listener
 * which kind of task is reporting.
 */
package com.zentaza.core.task;

import android.os.AsyncTask;

/**
 * Callback interface for an task.
 *
 */
public interface AsyncTaskListener<T> {

	public void onTaskStartLoading(AsyncTask<?, ?, ?> sender, int identifier);

    public void onTaskFinishLoading(AsyncTask<?, ?, ?> sender, int identifier, T result);
}
