/*
 * The paths go to doInBackground, which tries every one even after a failure. The combined result
 * reaches the callback in onPostExecute.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback {
		void onDeleted(boolean success);
	}

	private final DeleteResultCallback callback;

	public FileDeleter(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for( String path : paths ) {
			// The non-short-circuit &= makes sure every path is attempted; a file that doesn't
			// exist counts as a failure.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
