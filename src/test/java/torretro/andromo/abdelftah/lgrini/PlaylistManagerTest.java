/*
 * Drives the playlist manager through AndroidHost commands and checks the action and STATUS extra
 * of the broadcasts it sends, along with the playlist held through the static
 * get/setLoadedPlaylist. A one-track fixture playlist is saved to the app's files directory and
 * loaded back, expanded from four string-array resources, and read from a named pipe so a load can
 * be held part-way through. Because the loaded playlist is static, most tests set or clear it
 * before acting. readStatus and the is* checks show the status other components see while a load
 * runs and after it ends.
 */
package torretro.andromo.abdelftah.lgrini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 10 to 14 of the playlist manager, run through AndroidHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "start Audio84639_PlaylistManager com.example.audioapp.Audio84639.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.audioapp.Audio84639.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";
    /**
     * Names the four string arrays EXPAND takes, one --ei extra each, for files, titles,
     * descriptions and track types.
     */
    private static final String ARRAYS = " --ei " + EXTRA + "FILES_RES_ID @array/playlist_files --ei " + EXTRA
            + "TITLES_RES_ID @array/playlist_titles --ei " + EXTRA + "DESCRIPTIONS_RES_ID @array/playlist_descriptions --ei "
            + EXTRA + "TRACK_TYPES_RES_ID @array/playlist_track_types";

    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the writing end of the pipe open between loadHalf and the test that writes the rest.
     */
    private FileOutputStream pipe;

    private static Playlist playlist() {
        return new PlaylistExpander("p7", "Favourites").setTitle("Evening").with(3)
                .with(Playlist.ShuffleMode.ON).with(Playlist.RepeatMode.ALL)
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
    }

    /**
     * Joins the six scalar fields into one string so a single assertEquals checks them all.
     */
    private static String fields(Playlist playlist) {
        return playlist.getId() + " " + playlist.getName() + " " + playlist.getTitle() + " " + playlist.getPosition()
                + " " + playlist.getShuffleMode() + " " + playlist.getRepeatMode();
    }

    /**
     * The most recent broadcast of any action; it throws when nothing was recorded.
     */
    private Intent last() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private void assertLast(String action, String status) {
        assertEquals(BROADCAST + action, last().getAction());
        assertEquals(status, last().getStringExtra(EXTRA + "STATUS"));
    }

    private void load(String filename) {
        host.run(ACTION + "LOAD --es " + EXTRA + "FILENAME " + filename);
    }

    @Test
    public void loadsASavedPlaylist() {
        Audio84639_PlaylistManager.setLoadedPlaylist(playlist());
        host.run(ACTION + "SAVE --es " + EXTRA + "FILENAME p7.dat");
        // Clears the static playlist so that whatever is asserted afterwards must have come from
        // the file.
        Audio84639_PlaylistManager.setLoadedPlaylist(null);

        load("p7.dat");

        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());
        assertEquals("p7.dat", last().getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = Audio84639_PlaylistManager.getLoadedPlaylist();
        assertEquals("p7 Favourites Evening 3 ON ALL", fields(loaded));
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals("a.mp3 A first audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        assertEquals(1, loaded.tracks.size());
    }

    @Test
    public void loadTellsStaleMissingCutShortAndUnnamedFiles() throws Exception {
        Audio84639_PlaylistManager.setLoadedPlaylist(playlist());
        host.run(ACTION + "SAVE --es " + EXTRA + "FILENAME p7.dat");
        Audio84639_PlaylistManager.setLoadedPlaylist(null);

        // Sleeping 5 ms makes the file older than the 1 ms limit, so the load is refused as STALE;
        // with a limit of 0 the same file loads.
        Thread.sleep(5);
        host.run(ACTION + "LOAD --es " + EXTRA + "FILENAME p7.dat --el " + EXTRA + "MAX_AGE_MILLISECS 1");
        assertLast("PLAYLIST_NOT_LOADED", "STALE");
        host.run(ACTION + "LOAD --es " + EXTRA + "FILENAME p7.dat --el " + EXTRA + "MAX_AGE_MILLISECS 0");
        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());

        load("none.dat");
        assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // Cutting 3 bytes leaves a file that exists but ends early, which gives ERROR_LOADING
        // rather than NOT_FOUND.
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("p7.dat"), "rw")) {
            file.setLength(file.length() - 3);
        }
        load("p7.dat");
        assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        // A LOAD with no FILENAME is reported as ERROR, not PLAYLIST_NOT_LOADED.
        host.run(ACTION + "LOAD");
        assertLast("ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() {
        Audio84639_PlaylistManager.setLoadedPlaylist(playlist());

        host.run(ACTION + "EXPAND" + ARRAYS + " --ez " + EXTRA + "SAVE_AFTER_EXPANDING true --es " + EXTRA + "FILENAME p7.dat");

        // Expanding is broadcast first and the save it triggers last, and the fixture's id, name,
        // title, position and modes survive both.
        Intent expanded = host.broadcasts.get(0);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("p7", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        Playlist loaded = Audio84639_PlaylistManager.getLoadedPlaylist();
        assertEquals("p7 Favourites Evening 3 ON ALL", fields(loaded));
        Resources resources = app.getResources();
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : loaded.tracks) {
            titles.add(track.title);
        }
        // The expanded track titles must equal the resource array entry for entry, in order.
        assertArrayEquals(resources.getStringArray(R.array.playlist_titles), titles.toArray());
        assertEquals(resources.getStringArray(R.array.playlist_files)[1], loaded.tracks.get(1).file);
    }

    @Test
    public void expandWithNoLoadedPlaylistFails() {
        Audio84639_PlaylistManager.setLoadedPlaylist(null);

        host.run(ACTION + "EXPAND" + ARRAYS);

        assertLast("ERROR", "ERROR_EXPANDING");
        assertNull(Audio84639_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void savesTheLoadedPlaylistUnderItsFilenameOnly() {
        host.run("playlist p7 Favourites Evening");

        host.run(ACTION + "SAVE --es " + EXTRA + "FILENAME p7.dat");
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        assertTrue(app.getFileStreamPath("p7.dat").length() > 0);

        // SAVE without a FILENAME fails with ERROR_SAVING even though a playlist is loaded.
        host.run(ACTION + "SAVE");
        assertLast("ERROR", "ERROR_SAVING");
    }

    /** Starts a load from a pipe that holds the first half of a saved playlist, and returns the rest. */
    private byte[] loadHalf() throws Exception {
        Audio84639_PlaylistManager.setLoadedPlaylist(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Produces the exact bytes PlaylistCache writes for the fixture, so half of them can be
        // fed to the load.
        new PlaylistCache(playlist()).write(new DataOutputStream(bytes));
        byte[] all = bytes.toByteArray();
        File fifo = app.getFileStreamPath("pipe.dat");
        fifo.getParentFile().mkdirs();
        // mkfifo must exit with 0; opening a FIFO for writing blocks until a reader opens it, so
        // the load starts before the stream is opened.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        load("pipe.dat");
        pipe = new FileOutputStream(fifo);
        // Only the first half is written, so the reader waits on the rest and the load stays in
        // LOADING.
        pipe.write(all, 0, all.length / 2);
        pipe.flush();
        return Arrays.copyOfRange(all, all.length / 2, all.length);
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        byte[] rest = loadHalf();

        // Cancels while the load is blocked on the missing second half, then completes the data so
        // the reader can finish and report the cancel.
        host.run(ACTION + "CANCEL");
        pipe.write(rest);
        pipe.close();
        host.run("");

        assertLast("ERROR", "CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio84639_PlaylistManager.readStatus(app));
    }

    @Test
    public void otherComponentsReadTheStatus() throws Exception {
        byte[] rest = loadHalf();

        // While the load waits on the pipe, the shared status reads LOADING and only isLoading is
        // true.
        assertEquals(PlaylistStatus.LOADING, Audio84639_PlaylistManager.readStatus(app));
        assertTrue(Audio84639_PlaylistManager.isLoading(app));
        assertFalse(Audio84639_PlaylistManager.isSaving(app) || Audio84639_PlaylistManager.isExpanding(app));

        pipe.write(rest);
        pipe.close();
        host.run("");

        // Once the remaining bytes arrive and the pipe closes, the status becomes FRESH and a
        // playlist is loaded.
        assertEquals(PlaylistStatus.FRESH, Audio84639_PlaylistManager.readStatus(app));
        assertFalse(Audio84639_PlaylistManager.isLoading(app));
        assertNotNull(Audio84639_PlaylistManager.getLoadedPlaylist());
    }
}
