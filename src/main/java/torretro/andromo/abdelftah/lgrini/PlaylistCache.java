/*
 * Pairs a playlist with the file format used to keep it, plus a JobState that lets another thread
 * stop a load. write stamps the current time and records the fields in a fixed order. load reads
 * them back in that order into a fresh Playlist and swaps it into playlist only when it finishes
 * uncancelled. A cancelled or failed load therefore leaves the earlier playlist in place.
 */
package torretro.andromo.abdelftah.lgrini;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A playlist in the app's private files: the time it was written, then the playlist and its
 * tracks. load stops at once when another thread sets state to CANCELLED.
 */
public class PlaylistCache {

    /**
     * volatile, so a CANCELLED set on another thread is seen by the per-track loop in load.
     */
    volatile JobState state = JobState.PENDING;

    // when the cache was written, in ms
    long timestamp;

    Playlist playlist;

    PlaylistCache() {
    }

    PlaylistCache(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when the file is missing, and IOException (state ERROR) when it
     * is unreadable or cut short.
     */
    void load(Context context, String filename) throws IOException {
        // A cancel that arrived before load started is not overwritten with RUNNING; the file is
        // still opened, but its result is discarded.
        if (state == JobState.PENDING) {
            state = JobState.RUNNING;
        }
        try (DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            timestamp = is.readLong();
            Playlist read = new Playlist(is.readUTF(), is.readUTF());
            read.title = is.readUTF();
            read.position = is.readInt();
            read.shuffleMode = Playlist.ShuffleMode.valueOf(is.readUTF());
            read.repeatMode = Playlist.RepeatMode.valueOf(is.readUTF());
            for (int count = is.readInt(); (count > 0) && !isCancelled(); count--) {
                read.tracks.add(new Playlist.Track(is.readUTF(), is.readUTF(), is.readUTF(), is.readUTF()));
            }
            if (!isCancelled()) {
                playlist = read;
                state = JobState.DONE;
            }
        } catch (IOException e) {
            if (!isCancelled()) {
                state = JobState.ERROR;
            }
            // Rethrown after the state is recorded, so callers get both the exception and the
            // state.
            throw e;
        }
    }

    void write(DataOutputStream os) throws IOException {
        // The field is updated before anything is written, so it changes even if a later write
        // fails.
        timestamp = System.currentTimeMillis();
        os.writeLong(timestamp);
        os.writeUTF(playlist.id);
        os.writeUTF(playlist.name);
        os.writeUTF(playlist.title);
        os.writeInt(playlist.position);
        os.writeUTF(playlist.shuffleMode.name());
        os.writeUTF(playlist.repeatMode.name());
        os.writeInt(playlist.tracks.size());
        for (Playlist.Track track : playlist.tracks) {
            os.writeUTF(track.file);
            os.writeUTF(track.title);
            os.writeUTF(track.description);
            os.writeUTF(track.trackType);
        }
    }
}
