/*
 * Turns FileDownloader broadcasts into updates on AudioCacheService's cache. DOWNLOADING and
 * DOWNLOADED update the entry's status and are re-broadcast through the service. CANCELLED and
 * ERROR set the matching status, and ERROR is re-broadcast as well. A broadcast with no URI, or
 * with a URI the cache has no item for, is ignored.
 */
package torretro.andromo.abdelftah.lgrini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public FileDownloaderReceiver(final AudioCacheService s) {
		super();
		service = s;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String intentAction = intent.getAction();
		String uri;

		// DOWNLOADING is tested in its own if, so such an intent then passes the chain below
		// without matching any branch.
		if ("org.example.app.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
			uri = intent.getStringExtra("org.example.app.extra.FROM_URI");

			// service.cache is read directly, which is why onDestroy unregisters this receiver
			// before setting cache to null.
			if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
				final String filePath = intent.getStringExtra("org.example.app.extra.TO_PATH");
				service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(uri, filePath);
			}
		}

		if ("org.example.app.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
			uri = intent.getStringExtra("org.example.app.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
				final String filePath = intent.getStringExtra("org.example.app.extra.TO_PATH");
				// The entry is marked cached before its status becomes DOWNLOADED. autoPlay from
				// the original request is passed on unchanged.
				service.cache.setCached(uri, true);
				service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
				final boolean autoPlay = intent.getBooleanExtra("org.example.app.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, filePath, autoPlay);
			}
		} else if ("org.example.app.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
			uri = intent.getStringExtra("org.example.app.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
				// A cancellation only changes the status, and no service broadcast is sent for it.
				service.cache.setStatus(uri, CacheStatus.CANCELLED);
			}
		} else if ("org.example.app.FileDownloader.broadcast.ERROR".equals(intentAction)) {
			uri = intent.getStringExtra("org.example.app.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
				service.cache.setStatus(uri, CacheStatus.ERROR);
				final String message = intent.getStringExtra("org.example.app.extra.ERROR_MESSAGE");

				// A non-empty message goes out as the ERROR_MESSAGE extra of the ERROR broadcast,
				// with the URI as FILE. Otherwise the broadcast carries an empty FILE.
				if (message != null && message.length() > 0) {
					service.broadcastErrorMessage(uri, message);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
