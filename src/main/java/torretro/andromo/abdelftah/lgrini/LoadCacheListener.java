/*
 * Adds no behaviour: it is a ServiceCacheListener bound to the receiver's service field.
 */
package torretro.andromo.abdelftah.lgrini;

/**
 * The listener of a cache that the loader receiver put in place of the service's.
 */
public class LoadCacheListener extends ServiceCacheListener {
	public LoadCacheListener(final AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
