/*
 * The broadcast is sent before the direct callback, and service.listener is read again at each
 * change, so replacing it takes effect at once.
 */
package torretro.andromo.abdelftah.lgrini;

/**
 * Announces each status change of the service's cache with a STATUS_CHANGE broadcast and hands
 * it to the listener given to the service's setListener.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(final AudioCacheService s) {
		service = s;
	}

	@Override
	public void onStatusChange(final String key, final CacheStatus status) {
		service.broadcastStatusChange(key, status);

		if (service.listener != null) {
			service.listener.onStatusChange(key, status);
		}
	}
}
