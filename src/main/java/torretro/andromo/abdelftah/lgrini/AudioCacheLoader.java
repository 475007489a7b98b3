/*
 * Runs on an IntentService worker thread. Each start intent names a file, AudioCacheMap.read turns
 * its bytes into a map, and exactly one broadcast goes out carrying the same FILENAME, so a
 * receiver can match the reply to its request.
 */
package torretro.andromo.abdelftah.lgrini;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files into a new AudioCacheMap and broadcasts it with
 * LOADED, or ERROR for a missing or unreadable file.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("org.example.app.extra.FILENAME");
		final Intent broadcastIntent = new Intent("org.example.app.AudioCacheLoader.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILENAME", filename);

		// try-with-resources closes the stream even when read throws; IllegalArgumentException is
		// caught as well because read uses CacheStatus.valueOf on stored names.
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			broadcastIntent.putExtra("org.example.app.extra.AUDIO_CACHE", AudioCacheMap.read(is));
		} catch (IOException | IllegalArgumentException e) {
			// Only the action changes: the FILENAME extra stays, and no AUDIO_CACHE extra is
			// present because read never returned.
			broadcastIntent.setAction("org.example.app.AudioCacheLoader.broadcast.ERROR");
		}

		sendBroadcast(broadcastIntent);
	}
}
