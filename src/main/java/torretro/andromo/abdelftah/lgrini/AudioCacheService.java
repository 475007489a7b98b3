/*
 * Runs the audio download cache as an Android service. It implements AudioCacheStore by forwarding
 * to the current cache map, starts the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services for the slow work, and reports outcomes as app broadcasts. Results come back as
 * broadcasts to three receivers registered in onCreate, which write straight into the
 * package-private fields for cache, file names and loading/saving flags. Switching cache files is
 * a two-step handshake: switchCacheFile saves the open file, and the saver receiver loads
 * pendingFile once that save ends.
 */
package torretro.andromo.abdelftah.lgrini;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Name of the file whose contents are in cache. The loader receiver sets it on LOADED, and it
	 * is the file saved on destroy or before a switch.
	 */
	String loadedFile = "";
	/**
	 * File that switchCacheFile requested, waiting for the current save to finish. It is empty
	 * when nothing is waiting.
	 */
	String pendingFile = "";
	/**
	 * The store that the AudioCacheStore calls are forwarded to. A load replaces it and onDestroy
	 * sets it to null, hence the null checks.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	/**
	 * Stored by setListener but not passed on to the cache.
	 */
	CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File with a load in flight. The loader receiver acts only on results that name it. It is
	 * null until onCreate and empty when idle.
	 */
	String loadingFile;
	/**
	 * The same role for saves, checked by the saver receiver and by saveCache's duplicate check.
	 */
	String savingFile;
	boolean loading;
	boolean saving;

	@Override
	public final String getCacheDirectory() {
		// While cache is null, as after onDestroy, each store method does nothing or returns a
		// neutral value: an empty string, CacheItem.empty(), NONE or false.
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(final String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final void setProgress(final String key, final int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setStatusAndProgress(final String key, final int progress, final CacheStatus status) {
		if (cache != null) {
			cache.setStatusAndProgress(key, progress, status);
		}
	}

	@Override
	public final void setFilePath(final String key, final String filePath) {
		if (cache != null) {
			cache.setFilePath(key, filePath);
		}
	}

	final void broadcastDownloaded(final String uri, final String filePath, boolean autoPlay) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FROM_URI", uri);
		broadcastIntent.putExtra("org.example.app.extra.TO_PATH", filePath);
		broadcastIntent.putExtra("org.example.app.extra.AUTOPLAY", autoPlay);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final void setStatus(final String key, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setCached(final String key, final boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}

	@Override
	public final void setListener(final CacheListener l) {
		listener = l;
	}

	/**
	 * Returns true when the request was handled, either by announcing the cached copy or by
	 * starting a FileDownloader job. That is not the same as the file being downloaded. Returns
	 * false with no cache, an empty URI or no network.
	 */
	public final boolean download(final String uri2Download, final boolean overwrite, final boolean autoPlay) {
		if (cache == null) {
			return false;
		}

		if (uri2Download == null || uri2Download.length() <= 0) {
			return false;
		}

		// With overwrite off, an entry marked cached whose file still exists is reused without
		// using the network. If the file has gone missing, the request falls through to a fresh
		// download.
		if (!overwrite) {
			if (cache.isCached(uri2Download)) {
				final String filePath = cache.getFilePath(uri2Download);
				final File cachedFile = new File(filePath);

				if (cachedFile.exists()) {
					cache.setStatus(uri2Download, CacheStatus.READY);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("org.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("org.example.app.extra.FROM_URI", uri2Download);
					broadcastIntent.putExtra("org.example.app.extra.TO_PATH", filePath);
					broadcastIntent.putExtra("org.example.app.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcastIntent);
					return true;
				}
			}
		}

		if (!NetworkChecker.isAvailable()) {
			return false;
		}

		// The entry gets QUEUED status and a new file path before the downloader starts, so
		// TO_PATH is the path stored in the cache.
		cache.setStatus(uri2Download, CacheStatus.QUEUED);
		final File cacheDir = new File(cache.getCacheDirectory());
		cacheDir.mkdirs();
		final String filePath = cache.createFilePath(uri2Download);
		cache.setFilePath(uri2Download, filePath);
		final Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("org.example.app.extra.FROM_URI", uri2Download);
		downloadIntent.putExtra("org.example.app.extra.TO_PATH", cache.getFilePath(uri2Download));
		downloadIntent.putExtra("org.example.app.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("org.example.app.extra.AUTOPLAY", autoPlay);
		downloadIntent.putExtra("org.example.app.extra.OVERWRITE", overwrite);
		// The downloader is told to reject text/html responses, such as an HTML page served in
		// place of audio.
		final ArrayList<String> bannedMimeTypes = new ArrayList<String>();
		bannedMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("org.example.app.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
		startService(downloadIntent);

		return true;
	}

	/**
	 * Three methods send the ERROR action. This one carries an empty FILE, broadcastErrorMessage
	 * adds ERROR_MESSAGE with the key as FILE, and broadcastFileError sets FILE to a file name.
	 */
	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloading(final String uri2Download, final String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FROM_URI", uri2Download);
		broadcastIntent.putExtra("org.example.app.extra.TO_PATH", filePath);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is sent as its enum name string, so a null status throws at status.name().
	 */
	final void broadcastStatusChange(final String key, final CacheStatus status) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.STATUS", status.name());
		broadcastIntent.putExtra("org.example.app.extra.FILE", key);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean hasItem(final String key) {
		return cache != null ? cache.hasItem(key) : false;
	}

	final void broadcastDeleted(final String key, final String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FROM_URI", key);
		broadcastIntent.putExtra("org.example.app.extra.TO_PATH", filePath);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean isCached(final String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final CacheStatus getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
	}

	final void broadcastErrorMessage(final String key, final String message) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("org.example.app.extra.FILE", key);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final String getFilePath(final String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(final String key) {
		return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	public final String createFilePath(final String uri) {
		return cache != null ? cache.createFilePath(uri) : "";
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes Android call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A service starting with no cache, or with the shared EMPTY map, gets a fresh map, so
		// writes do not land in the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setListener(new ServiceCacheListener(this));

		// Each receiver is created and registered only if absent, and the loading or saving state
		// that goes with it is reset at the same time.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("org.example.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("org.example.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("org.example.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("org.example.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("org.example.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("org.example.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("org.example.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before cache is set to null below, because they read
		// service.cache directly.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// This save runs after savingFile was reset, so saveCache's duplicate check cannot skip
		// it, and before cache is nulled, since saveCache needs a cache. Its SAVED result is no
		// longer handled because the saver receiver is gone.
		saveCache(loadedFile);

		if (cache != null) {
			cache.setListener(null);
		}

		cache = null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String intentAction = intent.getAction();

		if (intentAction.equals("org.example.app.AudioCache.action.START")) {
		} else if (intentAction.equals("org.example.app.AudioCache.action.SAVE_CACHE")) {
			final String filename = intent.getStringExtra("org.example.app.extra.FILENAME");
			// A missing or empty FILENAME falls back to the fixed default cache file name.
			saveCache(filename == null || filename.length() == 0 ? "org.example.app_cache.dat" : filename);
		} else if (intentAction.equals("org.example.app.AudioCache.action.LOAD_CACHE")) {
			final String filename = intent.getStringExtra("org.example.app.extra.FILENAME");
			// This calls load directly rather than switchCacheFile, so the current cache is not
			// saved first.
			load(filename == null || filename.length() == 0 ? "org.example.app_cache.dat" : filename);
		} else if (intentAction.equals("org.example.app.AudioCache.action.SET_ITEM")) {
		} else if (intentAction.equals("org.example.app.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("org.example.app.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("org.example.app.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("org.example.app.extra.AUTOPLAY", false);
			download(uri, overwrite, autoPlay);
		} else if (intentAction.equals("org.example.app.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("org.example.app.extra.FROM_URI");
			deleteItem(uri);
		}

		// With START_NOT_STICKY, the system does not recreate a killed service unless start
		// requests are still pending.
		return START_NOT_STICKY;
	}

	/**
	 * Only an entry in DOWNLOADING is cancelled, by sending CANCEL with its URI to FileDownloader.
	 * QUEUED and every other status are left unchanged.
	 */
	public final void cancelDownload(final String uri) {
		if (cache == null) {
			return;
		}

		if (uri == null || uri.length() <= 0) {
			return;
		}

		final CacheStatus status = cache.getStatus(uri);

		if (status == CacheStatus.QUEUED) {

		} else if (status == CacheStatus.DOWNLOADING) {
			final Intent cancelIntent = new Intent("org.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("org.example.app.extra.FROM_URI", uri);
			startService(cancelIntent);
		}
	}

	/**
	 * True means the request was handled, not that the file is already gone: an existing file is
	 * deleted by a DeleteFileTask that reports to a DeleteResultListener. Returns false with no
	 * cache, an empty URI, no network or an entry not marked cached.
	 */
	public final boolean deleteItem(final String uri) {
		if (cache == null) {
			return false;
		}

		if (uri == null || uri.length() <= 0) {
			return false;
		}

		if (!NetworkChecker.isAvailable()) {
			return false;
		}

		if (cache.isCached(uri)) {
			final String filePath = cache.getFilePath(uri);

			// An entry marked cached but with an empty path is left unchanged, and the method
			// still returns true.
			if (filePath != null && filePath.length() > 0) {
				final File dwnldFile = new File(filePath);

				if (dwnldFile.exists()) {
					final DeleteFileTask deleteTask = new DeleteFileTask(new DeleteResultListener(this, uri, filePath));
					deleteTask.execute(filePath);
				} else {
					// The file has already disappeared, so the entry is just marked not cached and
					// READY, with no task.
					cache.setCached(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Passes the whole map to AudioCacheSaver as a parcel extra, so cache must be an AudioCacheMap
	 * or the cast throws. savingFile is set before startService so the saver receiver can match
	 * the result, and a save already running for the same name is not started again.
	 */
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && (!filename.equals(savingFile))) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("org.example.app.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("org.example.app.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}

	/**
	 * Starts AudioCacheLoader unless that file is already loading. The loaded map reaches the
	 * service through AudioCacheLoaderReceiver.
	 */
	final void load(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && (!filename.equals(loadingFile))) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("org.example.app.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);

			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Example: with a.dat open, a request for b.dat sets pendingFile to b.dat and saves a.dat. The
	 * saver receiver then calls load(b.dat), and the LOADED broadcast sets loadedFile to b.dat. A
	 * repeat request in between only resets pendingFile, because saveCache skips a.dat while it is
	 * still being saved.
	 */
	public final void switchCacheFile(final String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		if (loadedFile == null || loadedFile.length() == 0) {
			/* No file open, open requested file. */
			load(filename);
		} else if (!filename.equals(loadedFile)) {
			/* A file is open and the requested file is different from it. Save current cache
			 * and load the requested file. */
			pendingFile = filename;
			saveCache(loadedFile);
		} else {
			/* A file is open and the requested file is the same as the open file. Do nothing. */
			pendingFile = "";
		}
	}

	final void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent for both loader and saver cancellations, and only FILENAME tells them apart.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastFileError(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("org.example.app.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("org.example.app.extra.FILE", filename);
		sendBroadcast(broadcastIntent);
	}
}
