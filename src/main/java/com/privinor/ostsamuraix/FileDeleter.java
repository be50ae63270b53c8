/*
 * One-shot AsyncTask: doInBackground deletes the first path passed to execute(), and onPostExecute
 * hands File.delete's result to the callback.
 */
package com.privinor.ostsamuraix;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file on a background thread and tells the callback, on the main thread, if it worked. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	/** Told the outcome on the main thread. */
	public interface DeleteCallback
	{
		void onDeleted(boolean result);
	}

	/** Told the outcome. */
	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only paths[0] is used, and false covers both a missing file and a failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onDeleted(result);
	}
}
