/*
 * Keeps per-URI cache state in insertion order, and one write/read byte format serves both the
 * saved file and Parcel transport. Getters go through getItem, which never adds an entry, so
 * reading an unknown key leaves hasItem false. Only setStatus reaches the listener, and only when
 * the status actually differs.
 */
package torretro.andromo.abdelftah.lgrini;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI. A setter on an unknown key creates its item, and a getter of an
 * unknown key gives the values of CacheItem.empty(). The listener hears each status change.
 * AudioCacheSaver and AudioCacheLoader keep the items in a file with write and read, and the
 * same bytes carry the map through a Parcel.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * One shared instance: any setter called on it adds items that every other holder of EMPTY
	 * then sees.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				// Parcelable creation cannot throw a checked exception, so a read failure is
				// rethrown unchecked; a bad status name escapes directly as
				// IllegalArgumentException.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * Insertion order is kept, so write emits items in the order they were first touched and read
	 * rebuilds that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem item(final String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}

		return item;
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "org.example.app/cache").getPath();
	}

	@Override
	public CacheItem getItem(final String uri) {
		final CacheItem item = items.get(uri);
		// An unknown key gets a fresh object on every call, so changing its fields stores nothing
		// in the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setProgress(final String key, final int progress) {
		item(key).progress = progress;
	}

	@Override
	public void setStatusAndProgress(final String key, final int progress, final CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public void setFilePath(final String key, final String filePath) {
		item(key).filePath = filePath;
	}

	@Override
	public void setStatus(final String key, final CacheStatus status) {
		final CacheItem item = item(key);

		// Compared by enum identity, so setting READY twice fires one onStatusChange; a new item
		// starts at NONE, so its first READY does fire.
		if (item.status != status) {
			item.status = status;

			if (listener != null) {
				listener.onStatusChange(key, status);
			}
		}
	}

	@Override
	public void setCached(final String key, final boolean cached) {
		item(key).cached = cached;
	}

	@Override
	public void setListener(final CacheListener l) {
		listener = l;
	}

	@Override
	public boolean hasItem(final String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(final String key) {
		return getItem(key).cached;
	}

	@Override
	public CacheStatus getStatus(final String key) {
		return getItem(key).status;
	}

	@Override
	public String getFilePath(final String key) {
		return getItem(key).filePath;
	}

	@Override
	public String getFileName(final String key) {
		return new File(getFilePath(key)).getName();
	}

	@Override
	public String createFilePath(final String uri) {
		// Uses the URI's last path segment as the file name, e.g. a path of /a/b/song.mp3 gives
		// song.mp3 inside getCacheDirectory; two URIs with the same last segment map to one file.
		return new File(getCacheDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
	}

	final void write(final DataOutputStream os) throws IOException {
		// Layout: item count, then for each item its key, status name, progress, file path and
		// cached flag; read consumes them in exactly this order, so both must change together.
		os.writeInt(items.size());

		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			os.writeUTF(entry.getKey());
			os.writeUTF(item.status.name());
			os.writeInt(item.progress);
			os.writeUTF(item.filePath);
			os.writeBoolean(item.cached);
		}
	}

	/**
	 * An unknown status name throws IllegalArgumentException.
	 */
	static AudioCacheMap read(final DataInputStream is) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();

		for (int count = is.readInt(); count > 0; count--) {
			// Going through item means a key repeated in the stream overwrites its earlier entry
			// instead of adding a second one.
			final CacheItem item = map.item(is.readUTF());
			item.status = CacheStatus.valueOf(is.readUTF());
			item.progress = is.readInt();
			item.filePath = is.readUTF();
			item.cached = is.readBoolean();
		}

		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		dest.writeByteArray(bytes.toByteArray());
	}
}
