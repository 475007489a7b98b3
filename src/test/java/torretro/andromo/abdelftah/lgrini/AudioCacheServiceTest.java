/*
 * Exercises the audio cache service end to end: each test drives it through AndroidHost with
 * command strings and named method calls, and checks the broadcast intents AndroidHost records in
 * host.broadcasts. A local HttpServer serves a fixed MP3 body, an HTML page, a 404 and a slowly
 * streamed body. Helpers build commands from the ACTION, BROADCAST and EXTRA prefixes and pick
 * recorded broadcasts out by action. The server is created before each test and stopped after it,
 * so fetch counts and recorded Accept headers start empty in every test. Some tests also call the
 * service instance directly through service().
 */
package torretro.andromo.abdelftah.lgrini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1 to 9 of the cache service, run through AndroidHost against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * ACTION ends with the action prefix, so callers append an action name and any "--es key
     * value" extras to form one host.run command.
     */
    private static final String ACTION = "start AudioCacheService org.example.app.AudioCache.action.";
    private static final String BROADCAST = "org.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "org.example.app.extra.";

    private final AndroidHost host = new AndroidHost();
    /**
     * Counts requests for /song.mp3, and its new value becomes the fill byte of that response, so
     * the first fetch returns bytes of 1 and the second bytes of 2, letting tests tell which fetch
     * a cached file came from.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Holds the Accept header of each song request in arrival order, with null where a request
     * sent none.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String song;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the slow handler can keep streaming
        // while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            respond(exchange, "audio/mpeg", 200, body(fetches.incrementAndGet()));
        });
        // The page answers 200 with a non-audio type, and gone.mp3 has an audio type but status
        // 404, so each fails for a different reason.
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", 200, new byte[] {'<'}));
        server.createContext("/gone.mp3", exchange -> respond(exchange, "audio/mpeg", 404, new byte[] {'-'}));
        // A response length of 0 sends the body chunked with no declared size; 400 chunks of 1024
        // bytes with 50 ms pauses take about 20 seconds, long enough for a cancel to land
        // mid-transfer, and a write failure after the client disconnects just ends the handler.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = exchange.getResponseBody()) {
                for (int chunk = 0; chunk < 400; chunk++) {
                    os.write(new byte[1024]);
                    os.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        song = url("/song.mp3");
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Returns 20000 bytes all set to the low byte of fetch, so body(1) and body(2) are
     * distinguishable when compared with a cached file.
     */
    private static byte[] body(int fetch) {
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) fetch);
        return body;
    }

    private static void respond(HttpExchange exchange, String type, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing body.length sends a fixed Content-Length, unlike the 0 used for the slow stream.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService service() {
        // Casts whatever instance the host holds under that class name, so it only works once a
        // command has started the service.
        return (AudioCacheService) host.service("torretro.andromo.abdelftah.lgrini.AudioCacheService");
    }

    private void download(String uri) {
        host.run(ACTION + "DOWNLOAD --es " + EXTRA + "FROM_URI " + uri);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Returns the latest broadcast with this action, and fails with the list of all recorded
     * actions when there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action + " in " + actions(), found);
        return found;
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast in order, skipping every other
     * action.
     */
    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsATrackIntoTheCache() throws IOException {
        download(song);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        String path = service().getFilePath(song);
        assertEquals(path, last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        Intent downloaded = last(BROADCAST + "DOWNLOADED");
        assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body(1), Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        // host.call returns the method result boxed, so it is compared with Boolean true.
        assertEquals(true, host.call("AudioCacheService", "isCached", song));
    }

    @Test
    public void refusedDownloadsLeaveNoFile() throws IOException {
        // An empty URI is rejected by the call itself, before any broadcast is sent.
        assertFalse(service().download("", false, false));
        assertTrue(host.broadcasts.isEmpty());

        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: wrong content type, HTTP 404 and a refused connection; each must end in
        // an ERROR broadcast naming the URI, ERROR status and no file at the cache path.
        for (String uri : Arrays.asList(url("/page.html"), url("/gone.mp3"), "http://127.0.0.1:" + closedPort + "/x.mp3")) {
            download(uri);

            Intent error = last(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheStatus.ERROR, service().getStatus(uri));
            assertFalse(service().isCached(uri));
            assertFalse(new File(service().getFilePath(uri)).exists());
        }
    }

    @Test
    public void asksAgainForACachedTrack() throws IOException {
        download(song);
        // The second request for a cached song must answer ALREADY_IN_CACHE without contacting the
        // server, which the fetch count of 1 confirms.
        download(song);

        Intent again = last(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(song, again.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service().getFilePath(song), again.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service().getStatus(song));
        assertEquals(1, fetches.get());

        // With the first flag "true" the cached song is fetched again: fetches rise to 2, status
        // becomes DOWNLOADED and the file holds body(2).
        host.call("AudioCacheService", "download", song, "true", "false");

        assertEquals(2, fetches.get());
        assertEquals(CacheStatus.DOWNLOADED, service().getStatus(song));
        assertArrayEquals(body(2), Files.readAllBytes(new File(service().getFilePath(song)).toPath()));
    }

    @Test
    public void aCachedFlagWhoseFileIsGoneFetchesAgain() {
        download(song);
        // Removes the file while the cache still marks the song as cached, so the next request
        // must notice and fetch again.
        assertTrue(new File(service().getFilePath(song)).delete());

        download(song);

        assertEquals(2, fetches.get());
        assertTrue(new File(service().getFilePath(song)).exists());
        assertEquals(CacheStatus.DOWNLOADED, service().getStatus(song));
    }

    @Test
    public void cancelsARunningDownload() {
        String slow = url("/slow.mp3");
        download(slow);
        // Relies on the slow body still streaming when the status is read.
        assertEquals(CacheStatus.DOWNLOADING, service().getStatus(slow));

        host.call("AudioCacheService", "cancelDownload", slow);

        // The cancel broadcast uses the FileDownloader prefix, not BROADCAST.
        assertEquals(slow, last("org.example.app.FileDownloader.broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheStatus.CANCELLED, service().getStatus(slow));
        assertFalse(new File(service().getFilePath(slow)).exists());
    }

    @Test
    public void deletesACachedTrack() {
        download(song);
        String path = service().getFilePath(song);

        host.run(ACTION + "DELETE --es " + EXTRA + "FROM_URI " + song);

        Intent deleted = last(BROADCAST + "DELETED");
        assertEquals(song, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(song));
        assertEquals(CacheStatus.READY, service().getStatus(song));
        // Deleting a URI the cache never saw returns false.
        assertEquals(false, host.call("AudioCacheService", "deleteItem", url("/unknown.mp3")));
    }

    @Test
    public void savesTheCache() {
        download(song);

        host.run(ACTION + "SAVE_CACHE");

        // With no FILENAME extra the save goes to org.example.app_cache.dat in the app's files
        // directory.
        assertEquals("org.example.app_cache.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("org.example.app_cache.dat").length() > 0);
    }

    @Test
    public void loadsASavedCacheAndRefusesAMissingOne() {
        download(song);
        String path = service().getFilePath(song);
        host.run(ACTION + "SAVE_CACHE --es " + EXTRA + "FILENAME a.dat");
        // Stopping the host discards the running service, so the cache entries seen after
        // LOAD_CACHE come only from a.dat.
        host.stop();

        host.run(ACTION + "LOAD_CACHE --es " + EXTRA + "FILENAME a.dat");

        assertEquals("a.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, service().getStatus(song));
        assertEquals(path, service().getFilePath(song));

        host.run(ACTION + "LOAD_CACHE --es " + EXTRA + "FILENAME missing.dat");

        // A missing file makes ERROR the very last broadcast.
        assertEquals(BROADCAST + "ERROR", actions().get(actions().size() - 1));
    }

    /** Saves an empty a.dat and a b.dat that holds the song, and opens a.dat. */
    private void openEmptyCacheBesideOneWithTheSong() {
        // a.dat is saved before the download, so it holds an empty cache, while b.dat is saved
        // after it.
        host.run(ACTION + "SAVE_CACHE --es " + EXTRA + "FILENAME a.dat");
        download(song);
        host.run(ACTION + "SAVE_CACHE --es " + EXTRA + "FILENAME b.dat");
        host.call("AudioCacheService", "switchCacheFile", "a.dat");
        assertFalse(service().isCached(song));
        // Clearing the broadcasts lets callers check only what the next switch sends.
        host.broadcasts.clear();
    }

    @Test
    public void switchesCacheFiles() {
        openEmptyCacheBesideOneWithTheSong();

        host.call("AudioCacheService", "switchCacheFile", "b.dat");

        // Switching first saves the open file a.dat, then loads b.dat.
        assertTrue(actions().indexOf(BROADCAST + "SAVED") < actions().indexOf(BROADCAST + "LOADED"));
        assertEquals("a.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().isCached(song));
    }

    @Test
    public void aPendingSwitchIsLoadedAfterTheSaveFails() {
        openEmptyCacheBesideOneWithTheSong();
        File open = RuntimeEnvironment.getApplication().getFileStreamPath("a.dat");
        // Replacing a.dat with a directory makes the save during the switch fail, yet b.dat must
        // still be loaded afterwards.
        assertTrue(open.delete() && open.mkdir());

        host.call("AudioCacheService", "switchCacheFile", "b.dat");

        assertTrue(actions().contains(BROADCAST + "ERROR"));
        assertEquals("b.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().isCached(song));
    }

    @Test
    public void aListenerHearsEachStatusChange() {
        List<String> heard = new ArrayList<>();
        service().setListener((key, status) -> heard.add(status.name()));

        download(song);

        // The listener hears the same statuses, in the same order, as the STATUS_CHANGE
        // broadcasts.
        assertEquals(statusChanges(), heard);
        CacheItem item = service().getItem(song);
        assertTrue(item.cached && service().hasItem(song));
        // The cached file is the URI's last path segment placed inside the cache directory.
        assertEquals(new File(service().getCacheDirectory(), "song.mp3").getPath(), item.filePath);
        assertEquals("song.mp3", service().getFileName(song));
    }

    @Test
    public void stopSavesTheLoadedFileOneLastTime() {
        host.run(ACTION + "SAVE_CACHE --es " + EXTRA + "FILENAME a.dat");
        // After the switch a.dat is the loaded file, which stop must save again under the
        // AudioCacheSaver prefix.
        host.call("AudioCacheService", "switchCacheFile", "a.dat");
        download(song);

        host.stop();

        assertEquals("a.dat", last("org.example.app.AudioCacheSaver.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Stopping also leaves no broadcast receivers registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        host.run(ACTION + "LOAD_CACHE --es " + EXTRA + "FILENAME a.dat");
        assertTrue(service().isCached(song));
    }
}
