/*
 * The callback that AudioCacheMap.setStatus fires only when a key's status actually changes.
 */
package torretro.andromo.abdelftah.lgrini;

public interface CacheListener {
	void onStatusChange(String key, CacheStatus status);
}
