/*
 * A Binder that hands in-process clients the AudioCacheService object itself, so they call its
 * methods directly.
 */
package torretro.andromo.abdelftah.lgrini;

import android.os.Binder;

public class LocalBinder extends Binder {
	private final AudioCacheService service;

	public LocalBinder(final AudioCacheService s) {
		super();
		service = s;
	}

	public AudioCacheService getService() {
		return service;
	}
}
