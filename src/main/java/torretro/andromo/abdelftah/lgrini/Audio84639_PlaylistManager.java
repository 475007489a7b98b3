/*
 * Handles playlist load, expand, save and cancel requests as an IntentService: one intent at a
 * time runs on its worker thread, and each outcome is reported by broadcast. Loading reads a
 * cached playlist file and rejects it when it is older than a maximum age. Expanding rebuilds the
 * loaded playlist with tracks from four string-array resources, and saving writes a playlist to an
 * app-private file. The current phase is kept in a field and copied to shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. Cancel requests
 * are caught in onStartCommand, off the worker thread, and flag whichever job is running.
 */
package torretro.andromo.abdelftah.lgrini;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio84639_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file; readStatus and setStatus both use it, so the persisted
     * status is seen by every component that passes a context.
     */
    private static final String PREFERENCES = "com.example.audioapp.Audio84639.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.example.audioapp.Audio84639.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audioapp.Audio84639.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audioapp.Audio84639.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.audioapp.Audio84639.PlaylistManager.action.CANCEL";

    /**
     * Each result broadcast is sent with CATEGORY_DEFAULT, so receivers must match that category
     * as well as the action.
     */
    private static final String BROADCAST_ERROR = "com.example.audioapp.Audio84639.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audio84639.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audio84639.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio84639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audio84639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders must use these
     * exact strings.
     */
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // loaded playlist
    private static Playlist loadedPlaylist;

    // pending jobs
    private volatile PlaylistCache cache;
    /**
     * Volatile because onStartCommand and onDestroy read and change cache and expander on the main
     * thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset, so it holds for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Returns the playlist last set by a successful load or expansion, or null; it is static, so
     * it outlives any single service instance within the process.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the cache is stale, missing, unreadable or cancelled, and the status set
     * here tells those cases apart for the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.cache = new PlaylistCache();
        if (cache != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                cache.load(this, filename);
                if (!cache.isCancelled() && cache.state != JobState.ERROR) {
                    long age = now - cache.timestamp;
                    // A maxAge of zero or below turns off the age check. With the default of
                    // 86,400,000 ms, a cache stamped 90,000,000 ms ago is stale, and so is a
                    // timestamp in the future (negative age).
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(cache, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the playlist through a new PlaylistCache and sends PLAYLIST_SAVED with the filename
     * on success, or ERROR with status ERROR_SAVING on any failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Precondition check: a null playlist or a null or empty filename fails at once, before
        // any file is opened.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        cache = new PlaylistCache(playlist);
        try {
            if (cache != null) {
                // cache.state moves RUNNING, then DONE or ERROR; onDestroy and onStartCommand read
                // this state from the main thread.
                cache.state = JobState.RUNNING;
                DataOutputStream os = null;
                try {
                    // openFileOutput with MODE_PRIVATE creates or replaces the file in the app's
                    // private storage.
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    cache.write(os);
                    cache.state = JobState.DONE;
                } catch (IOException e) {
                    cache.state = JobState.ERROR;
                    // Rethrown so that the outer catch sets ERROR_SAVING and broadcasts the
                    // failure.
                    throw e;
                } finally {
                    // An IOException from flush or close also reaches the outer catch, even after
                    // the write has finished. close runs even when flush throws.
                    if (os != null) {
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }

                // Reached only when the write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS takes the current status field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is always written by
     * setStatus from an enum name, so valueOf can parse it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field serves this instance; the preference copy lets the static checks see it from other
     * components. commit writes at once and blocks, which is acceptable here because
     * onHandleIntent runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) { Audio84639_PlaylistManager.loadedPlaylist = playlist; }

    /**
     * True only for EXPANDING, unlike isLoading and isSaving, which both include it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks an unfinished cache job as cancelled and cancels a pending or running expansion,
     * except that a cache job is left alone while SAVING so that a write is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (cache != null) && ((cache.state == JobState.PENDING) || (cache.state == JobState.RUNNING))) {
            cache.state = JobState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio84639_PlaylistManager() {
        super("Audio84639_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING first so that isLoading is true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 hours: 24*60*60*1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;
                boolean success = false;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Load succeeds only if no cancel request arrived and neither the cache job
                    // nor an expander left from an earlier expansion in this instance reports
                    // being cancelled.
                    success = (!cancelled) && ((cache == null) || !cache.isCancelled()) && ((expander == null) || !expander.isCancelled());
                }
                if (!success) {
                    // A missing or empty filename means nothing was attempted, so it is an error;
                    // otherwise the failed check was a cancellation.
                    setStatus(((filename != null) && (!"".equals(filename))) ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here with success true means stale, not found or a read error,
                // and NOT_LOADED carries the status that explains which.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist is stored before the broadcast is sent, so receivers
                        // can read it with getLoadedPlaylist.
                        setLoadedPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // record status
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist currently held in the static field; if none is
                // loaded, the branch falls through to ERROR_EXPANDING with a null playlist id.
                final Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                boolean success = false;

                // extras
                String playlist_id = null;
                int files_res_id;
                int titles_res_id;
                int descriptions_res_id;
                int track_types_res_id;
                String filename = null;
                boolean savePlaylist = false;

                // prepare to expand loaded playlist
                if (playlist != null) {

                    // additional extras
                    playlist_id = playlist.getId();
                    // Each resource id defaults to 0 when its extra is missing.
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    savePlaylist = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // check if cancelled before expanding resources
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(playlist.getId(),
                                                                playlist.getName());
                                if (expander != null) {
                                    // The four arrays are passed to addTracks together; the
                                    // builder also copies title, position, shuffle and repeat mode
                                    // from the loaded playlist.
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] trackTypes = resources.getStringArray(track_types_res_id);
                                    expanded = expander.setTitle(playlist.getTitle())
                                       .with(playlist.getPosition())
                                       .with(playlist.getShuffleMode())
                                       .with(playlist.getRepeatMode())
                                       .addTracks(files,
                                          titles,
                                          descriptions,
                                          trackTypes)
                                       .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }

                    // expanding resources may have been cancelled
                    success = (expander == null) || !expander.isCancelled();
                    if (!success) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                }

                // did we succeed in expanding loaded playlist?
                if (expanded != null) {

                    // record status
                    setStatus(PlaylistStatus.EXPANDED);

                    // broadcast: expanded new playlist
                    if (expanded != null) {
                        Intent expand_intent = new Intent();
                        expand_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expand_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before EXPANDED is sent,
                        // so later expand or save requests work on it.
                        setLoadedPlaylist(expanded);
                        expand_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                        sendBroadcast(expand_intent);
                    }

                    // save expanded playlist right away?
                    if (savePlaylist) {
                        // The save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }

                } else {

                    // failed to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);

                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again on a valid request, or ERROR_SAVING when the
                // loaded playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while onHandleIntent is still busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (cache != null) {
                    cache.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service stops only after the current onHandleIntent returns. The cancel
                // intent is still queued by super.onStartCommand, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
