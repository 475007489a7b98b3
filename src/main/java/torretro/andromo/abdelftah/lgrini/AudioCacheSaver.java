/*
 * Runs on an IntentService worker: the start intent carries a parcelled AudioCacheMap and a file
 * name, and after the write exactly one broadcast with that FILENAME goes back so the sender can
 * match the reply.
 */
package torretro.andromo.abdelftah.lgrini;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes every item of AUDIO_CACHE to FILENAME in the app's private files, then broadcasts SAVED,
 * or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("org.example.app.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("org.example.app.extra.AUDIO_CACHE");
		final Intent broadcastIntent = new Intent("org.example.app.AudioCacheSaver.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILENAME", filename);

		// MODE_PRIVATE replaces any existing file, so a write that fails partway leaves a
		// truncated file, which a later load reports as ERROR.
		try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
			cache.write(os);
		} catch (IOException e) {
			broadcastIntent.setAction("org.example.app.AudioCacheSaver.broadcast.ERROR");
		}

		sendBroadcast(broadcastIntent);
	}
}
