/*
 * A fluent builder over one Playlist: setTitle and the with methods return this for chaining, and
 * addTracks fills tracks and moves state to DONE. build hands back that same object, not a copy,
 * so later changes through the expander show in it.
 */
package torretro.andromo.abdelftah.lgrini;

/**
 * Builds a playlist: its id and name, then its title, position and modes, then one track per
 * index of the four parallel arrays. A cancel from another thread stops addTracks.
 */
public class PlaylistExpander {

    private final Playlist playlist;
    private volatile JobState state = JobState.PENDING;

    PlaylistExpander(String id, String name) {
        playlist = new Playlist(id, name);
    }

    PlaylistExpander setTitle(String title) {
        playlist.title = title;
        return this;
    }

    PlaylistExpander with(int position) {
        playlist.position = position;
        return this;
    }

    PlaylistExpander with(Playlist.ShuffleMode shuffleMode) {
        playlist.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistExpander with(Playlist.RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
        return this;
    }

    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        if (state == JobState.PENDING) {
            state = JobState.RUNNING;
        }
        // Index i is read from all four arrays, so titles, descriptions and trackTypes must be at
        // least as long as files, or ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; (i < files.length) && !isCancelled(); i++) {
            playlist.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], trackTypes[i]));
        }
        // A cancelled expansion keeps the tracks added before the cancel, and build still returns
        // them.
        if (!isCancelled()) {
            state = JobState.DONE;
        }
        return this;
    }

    Playlist build() {
        return playlist;
    }

    boolean isPending() { return state == JobState.PENDING; }

    boolean isRunning() { return state == JobState.RUNNING; }

    boolean isCancelled() { return state == JobState.CANCELLED; }

    void cancel() {
        state = JobState.CANCELLED;
    }
}
