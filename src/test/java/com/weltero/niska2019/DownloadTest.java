package com.weltero.niska2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Jobs 2 to 6: download, already cached, refused or failed, cancel and delete, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Any bytes will do, since only the Content-Type header is checked, never the body.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Handlers run on server threads, so the list is synchronized; its size counts the requests to
     * /a.mp3.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds back the second part of /slow.mp3 until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and base is built from the port chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets its own thread, so a held /slow.mp3 does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            reply(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/b.html", exchange -> reply(exchange, "text/html; charset=utf-8", AUDIO));
        // Sends a part of the file, then the rest once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked, with no length given ahead.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                // The first part is flushed, so the client receives data and reports DOWNLOADING
                // while this handler waits.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host.start();
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : host.broadcasts()) {
            if (broadcast.getAction().endsWith(".STATUS_CHANGE")) statuses.add(broadcast.getStringExtra("com.weltero.niska2019.extra.STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws IOException {
        String uri = base + "/a.mp3";
        host.send("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true");
        Intent downloaded = host.broadcast("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra("com.weltero.niska2019.extra.AUTOPLAY", false));
        String path = downloaded.getStringExtra("com.weltero.niska2019.extra.TO_PATH");
        assertEquals(host.service.getItemPath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isCached(uri));
        // Exactly these three status changes are expected, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(List.of("audio/*"), accepts);
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwritten() {
        String uri = base + "/a.mp3";
        host.send("DOWNLOAD FROM_URI=" + uri);
        String path = host.service.getItemPath(uri);
        host.send("DOWNLOAD FROM_URI=" + uri);
        // The second DOWNLOAD is answered from the cache with the same path, and the item is set
        // to READY.
        assertEquals(path, host.broadcast("ALREADY_IN_CACHE").getStringExtra("com.weltero.niska2019.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, host.service.getItemStatus(uri));
        // Still one request, so nothing was fetched for the cached file.
        assertEquals(1, accepts.size());
        // OVERWRITE fetches again even though the item is cached.
        host.send("DOWNLOAD FROM_URI=" + uri + " OVERWRITE=true");
        assertEquals(2, accepts.size());
        assertEquals(CacheStatus.DOWNLOADED, host.service.getItemStatus(uri));
    }

    @Test
    public void refusedOrFailedDownloadIsAnErrorAndKeepsNoFile() throws IOException {
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: a refused MIME type, a 404 for a path with no handler, and a refused
        // connection.
        for (String uri : List.of(base + "/b.html", base + "/missing.mp3", "http://127.0.0.1:" + closedPort + "/a.mp3")) {
            host.send("DOWNLOAD FROM_URI=" + uri);
            Intent error = host.broadcast("ERROR");
            assertEquals(uri, error.getStringExtra("com.weltero.niska2019.extra.FILE"));
            assertNotNull(error.getStringExtra("com.weltero.niska2019.extra.ERROR_MESSAGE"));
            assertEquals(CacheStatus.ERROR, host.service.getItemStatus(uri));
            // Even on failure the item has a path, and no file is left there.
            assertFalse(new File(host.service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        String uri = base + "/slow.mp3";
        AudioCacheService service = ((LocalBinder) host.service.onBind(new Intent())).getService();
        // Calling download directly queues FileDownloader without settling, so the test can act
        // while the copy runs.
        assertTrue(service.download(uri, false, false));
        host.startServices();
        // Idling the main looper delivers the downloader's broadcasts to the service; the loop
        // waits up to ten seconds for DOWNLOADING.
        for (long end = System.currentTimeMillis() + 10000; service.getItemStatus(uri) != CacheStatus.DOWNLOADING; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        // Delivers the CANCEL, which is recorded at once while the worker still waits for the
        // second part.
        host.startServices();
        // Lets the next read return; after that chunk is written, the loop sees the cancel.
        release.countDown();
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service.getItemStatus(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/a.mp3";
        host.send("DOWNLOAD FROM_URI=" + uri);
        String path = host.service.getItemPath(uri);
        host.send("DELETE FROM_URI=" + uri);
        Intent deleted = host.broadcast("DELETED");
        assertEquals(uri, deleted.getStringExtra("com.weltero.niska2019.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.weltero.niska2019.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting clears the flag and sets the status to READY.
        assertFalse(host.service.isCached(uri));
        assertEquals(CacheStatus.READY, host.service.getItemStatus(uri));
    }

    @Test
    public void fileThatCannotBeDeletedIsAnError() throws IOException {
        String uri = base + "/a.mp3";
        File folder = Files.createTempDirectory("undeletable").toFile();
        assertTrue(new File(folder, "inside").createNewFile());
        // The item's path is a folder with a file in it, which File.delete cannot remove.
        host.service.setItemPath(uri, folder.getPath());
        host.service.setItemFlag(uri, true);
        host.send("DELETE FROM_URI=" + uri);
        assertEquals(folder.getPath(), host.broadcast("ERROR").getStringExtra("com.weltero.niska2019.extra.FILE"));
        // The flag stays set when deletion fails.
        assertTrue(host.service.isCached(uri));
    }

}
