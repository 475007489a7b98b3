/*
 * The contract AudioCacheMap implements: per-key cache state read and written by string key, a
 * cache directory with a path builder, and a single status-change listener.
 */
package torretro.andromo.abdelftah.lgrini;

public interface AudioCacheStore {
	String getCacheDirectory();

	CacheItem getItem(String uri);

	void setProgress(String key, int progress);

	void setStatusAndProgress(String key, int progress, CacheStatus status);

	void setFilePath(String key, String filePath);

	void setStatus(String key, CacheStatus status);

	void setCached(String key, boolean cached);

	void setListener(CacheListener l);

	boolean hasItem(String key);

	boolean isCached(String key);

	CacheStatus getStatus(String key);

	String getFilePath(String key);

	String getFileName(String key);

	String createFilePath(String uri);
}
