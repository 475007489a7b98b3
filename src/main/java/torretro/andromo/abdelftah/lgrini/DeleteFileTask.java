/*
 * A one-shot AsyncTask: the caller passes a path to execute, and the DeleteResultListener bound in
 * the constructor turns the outcome into cache state.
 */
package torretro.andromo.abdelftah.lgrini;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and gives the outcome to the listener on
 * the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteResultListener listener;

	public DeleteFileTask(final DeleteResultListener l) {
		super();
		listener = l;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only paths[0] is used; File.delete also returns false when nothing is there.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		listener.onResult(deleted);
	}
}
