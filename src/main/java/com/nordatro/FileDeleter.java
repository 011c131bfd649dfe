package com.nordatro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports the outcome on
 * the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; false also when no file existed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Runs on the main thread; the callback must be non-null.
		callback.onComplete(success);
	}
}
