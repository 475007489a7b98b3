/*
 * Carries the URI and path of one deletion through DeleteFileTask and, once the task completes,
 * writes the outcome back into AudioCacheService.
 */
package torretro.andromo.abdelftah.lgrini;

/**
 * A deleted file leaves its item not cached with status READY, as deleteItem does when the file
 * is already gone, and is announced with DELETED. A file that could not be deleted gives an ERROR.
 */
public class DeleteResultListener {
	private final AudioCacheService service;
	private final String uri;
	private final String filePath;

	public DeleteResultListener(final AudioCacheService s, final String u, final String path) {
		service = s;
		uri = u;
		filePath = path;
	}

	final void onResult(final boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, filePath);
		} else {
			// Cache state is left as it was here, so the item keeps whatever status and cached
			// flag it had.
			service.broadcastErrorMessage(uri, "Could not delete " + filePath);
		}
	}
}
