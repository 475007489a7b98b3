/*
 * Applies the cache loader's results to AudioCacheService. It acts on a LOADED, CANCELLED or ERROR
 * broadcast only when the broadcast names the file the service is loading: it updates the
 * service's shared fields and re-broadcasts the outcome. A broadcast with no file name, or with
 * any other name, is ignored, so the result of a superseded load cannot overwrite the state.
 */
package torretro.andromo.abdelftah.lgrini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(final AudioCacheService s) {
		super();
		service = s;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String intentAction = intent.getAction();
		String filename;
		if ("org.example.app.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
			filename = intent.getStringExtra("org.example.app.extra.FILENAME");

			if (filename != null && filename.equals(service.loadingFile)) {
				service.loadedFile = filename;
				// The loaded cache arrives as a parcelled AudioCacheMap and replaces the service's
				// cache outright. loadedFile is set first, so later saves go to this file.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("org.example.app.extra.AUDIO_CACHE");

				if (filename.equals(service.pendingFile)) {
					service.pendingFile = "";
				}

				// The new map gets a LoadCacheListener wrapping this receiver, in place of the
				// ServiceCacheListener attached in onCreate.
				service.cache.setListener(new LoadCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				// Clearing loadingFile reopens the duplicate check in load(), so the same file can
				// be requested again.
				service.loadingFile = "";
			}
		} else if ("org.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
			filename = intent.getStringExtra("org.example.app.extra.FILENAME");

			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("org.example.app.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
			filename = intent.getStringExtra("org.example.app.extra.FILENAME");

			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
