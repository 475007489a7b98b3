/*
 * Finishes a save started by AudioCacheService.saveCache. When a SAVED, CANCELLED or ERROR
 * broadcast names the file in savingFile, it re-broadcasts the outcome, clears the saving state
 * and then loads any file that switchCacheFile left in pendingFile. Broadcasts for other file
 * names are ignored.
 */
package torretro.andromo.abdelftah.lgrini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheSaverReceiver(final AudioCacheService s) {
		super();
		service = s;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String intentAction = intent.getAction();
		String filename;

		if ("org.example.app.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
			filename = intent.getStringExtra("org.example.app.extra.FILENAME");

			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";

				// The pending load runs after a cancel or an error as well as after a success, so
				// a switch of cache file goes ahead even if the old cache was not written.
				// Example: switching from a.dat to b.dat queues b.dat, and load(b.dat) starts here
				// whatever happened to a.dat.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.load(service.pendingFile);
					// load already clears pendingFile when it starts. This line also clears it
					// when load declines, for example when that file is already being loaded.
					service.pendingFile = "";
				}
			}
		} else if ("org.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
			filename = intent.getStringExtra("org.example.app.extra.FILENAME");

			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";

				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.load(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("org.example.app.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
			filename = intent.getStringExtra("org.example.app.extra.FILENAME");

			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";

				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.load(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
