/*
 * onStartCommand only records the URI in the volatile cancelUri, which the worker's copy loop
 * polls between buffers, so a cancel does not wait its turn in the queue. onHandleIntent answers
 * at once when the target file exists and overwriting is off. It rejects HTTP errors and unwanted
 * content types before writing anything, then copies through transfer. Every failure path deletes
 * the target.
 */
package torretro.andromo.abdelftah.lgrini;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread, one download at a time, and reports with
 * broadcasts: DOWNLOADING when the transfer begins, DOWNLOADED when the file is whole, ERROR
 * (leaving no file) for a refused content type, an HTTP error or an IOException, and CANCELLED.
 * CANCEL is acted on in onStartCommand, on the main thread, while a transfer may be running.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "org.example.app.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "org.example.app.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "org.example.app.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "org.example.app.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "org.example.app.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "org.example.app.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "org.example.app.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "org.example.app.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "org.example.app.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "org.example.app.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "org.example.app.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "org.example.app.extra.ERROR_MESSAGE";

	// the URI whose running transfer is to stop
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Only one pending cancel is kept: a second CANCEL before the loop sees the first
			// replaces it, and a CANCEL without FROM_URI clears it.
			cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		final File file = new File(path);

		// An existing file counts as a finished download, so DOWNLOADED is sent without contacting
		// the server.
		if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
			broadcastDownloaded(uri, path, autoPlay);
			return;
		}

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			// getResponseCode performs the request; codes of 400 and above become an IOException,
			// so they share the catch path, which deletes the target and sends ERROR with
			// e.toString() as the message.
			final int code = connection.getResponseCode();

			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}

			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable MIME type " + contentType);
			}

			// DOWNLOADING goes out only after both checks pass, so a refused response produces
			// ERROR with no DOWNLOADING before it.
			final Intent downloading = broadcast(BROADCAST_DOWNLOADING, uri);
			downloading.putExtra(EXTRA_TO_PATH, path);
			sendBroadcast(downloading);

			if (!transfer(connection, file, uri)) {
				// Clearing cancelUri stops this stale value from cancelling a later request for
				// the same URI; the partial file is removed before CANCELLED is announced.
				cancelUri = null;
				file.delete();
				sendBroadcast(broadcast(BROADCAST_CANCELLED, uri));
				return;
			}

			broadcastDownloaded(uri, path, autoPlay);
		} catch (IOException e) {
			// Runs for every failure, including those before any byte was written, so with
			// OVERWRITE an older copy of the file is removed as well.
			file.delete();
			final Intent error = broadcast(BROADCAST_ERROR, uri);
			error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns false when a cancel for the URI stopped the transfer.
	 */
	private boolean transfer(final HttpURLConnection connection, final File file, final String uri) throws IOException {
		try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];

			// The cancel check follows a read, so a cancel is noticed only once more data arrives,
			// and the chunk just read is dropped.
			for (int count = is.read(buffer); count != -1; count = is.read(buffer)) {
				if (uri.equals(cancelUri)) {
					return false;
				}

				os.write(buffer, 0, count);
			}
		}

		return true;
	}

	private void broadcastDownloaded(final String uri, final String path, final boolean autoPlay) {
		final Intent downloaded = broadcast(BROADCAST_DOWNLOADED, uri);
		downloaded.putExtra(EXTRA_TO_PATH, path);
		downloaded.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(downloaded);
	}

	/**
	 * Every broadcast carries FROM_URI, so receivers can tell which download it concerns.
	 */
	private static Intent broadcast(final String action, final String uri) {
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		return broadcastIntent;
	}
}
