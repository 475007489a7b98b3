/*
 * A mutable record that AudioCacheMap edits field by field; a new one is NONE, progress 0, empty
 * path and not cached.
 */
package torretro.andromo.abdelftah.lgrini;

/**
 * One cached track: its status, download progress, file path and whether its file is cached.
 */
public class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	int progress;
	String filePath = "";
	boolean cached;

	/**
	 * The item of an unknown key.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
