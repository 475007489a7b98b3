/*
 * Item states are saved by name, so renaming a constant makes older saved caches unreadable.
 */
package torretro.andromo.abdelftah.lgrini;

public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
