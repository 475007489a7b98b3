/*
 * A plain data holder shared by the builder and the file cache. Id and name are fixed at
 * construction, while package code fills in the title, position, modes and track list afterwards.
 */
package torretro.andromo.abdelftah.lgrini;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistExpander builds one, and PlaylistCache reads and writes it.
 */
public class Playlist {

    enum ShuffleMode { OFF, ON }

    enum RepeatMode { OFF, ONE, ALL }

    /**
     * One entry of each of the four arrays that a playlist is expanded from.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String name;
    String title = "";
    int position;
    ShuffleMode shuffleMode = ShuffleMode.OFF;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * final fixes only the list object; PlaylistExpander and PlaylistCache append to it directly.
     */
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the cache read.
     */
    Playlist(PlaylistCache cache, Context context) {
        // cache.playlist must already be set, which load does only on reaching DONE, or this
        // throws NullPointerException.
        this(cache.playlist.id, cache.playlist.name);
        title = cache.playlist.title;
        position = cache.playlist.position;
        shuffleMode = cache.playlist.shuffleMode;
        repeatMode = cache.playlist.repeatMode;
        // The list is new, but it holds the same immutable Track objects as the cache's playlist.
        tracks.addAll(cache.playlist.tracks);
    }

    String getId() { return id; }

    String getName() { return name; }

    String getTitle() { return title; }

    int getPosition() { return position; }

    ShuffleMode getShuffleMode() { return shuffleMode; }

    RepeatMode getRepeatMode() { return repeatMode; }
}
