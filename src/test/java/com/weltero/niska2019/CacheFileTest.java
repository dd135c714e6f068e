/*
 * Saves and loads the service's cache through the saver and loader services that AudioCacheHost
 * delivers. setUp makes two items that differ in every checked field: A is cached and DOWNLOADED,
 * B is uncached with ERROR. assertItems then tells one saved state from another by A's path. Each
 * test changes an item after saving, to show that what comes back is the file's content.
 */
package com.weltero.niska2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Jobs 7, 8, 9 and 11: save, load, switch cache files, and the save-back on stop. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.ogg";
    private final AudioCacheHost host = new AudioCacheHost();

    @Before
    public void setUp() {
        host.start();
        host.service.setItemPath(A, "/cache/a.mp3");
        host.service.setItemFlag(A, true);
        host.service.setItemStatus(A, CacheStatus.DOWNLOADED);
        host.service.setItemPath(B, "/cache/b.ogg");
        host.service.setItemStatus(B, CacheStatus.ERROR);
    }

    private static void assertItems(AudioCacheService service, String pathOfA) {
        assertEquals(pathOfA, service.getItemPath(A));
        assertTrue(service.isCached(A));
        assertEquals(CacheStatus.DOWNLOADED, service.getItemStatus(A));
        assertEquals("/cache/b.ogg", service.getItemPath(B));
        assertFalse(service.isCached(B));
        assertEquals(CacheStatus.ERROR, service.getItemStatus(B));
    }

    private String filename(String word) {
        return host.broadcast(word).getStringExtra("com.weltero.niska2019.extra.FILENAME");
    }

    @Test
    public void saveWritesTheDefaultFile() {
        host.send("SAVE_CACHE");
        // Without FILENAME, the default name is used.
        assertEquals("com.weltero.niska2019_cache.dat", filename("SAVED"));
        assertTrue(new File(host.service.getFilesDir(), "com.weltero.niska2019_cache.dat").length() > 0);
    }

    @Test
    public void loadMakesTheSavedCacheLive() {
        host.send("SAVE_CACHE FILENAME=two.dat");
        AudioCacheStore saved = host.service.cache;
        // The flag is cleared after the save, so a cached A after loading can only come from
        // two.dat.
        host.service.setItemFlag(A, false);
        host.send("LOAD_CACHE FILENAME=two.dat");
        assertEquals("two.dat", filename("LOADED"));
        assertNotSame(saved, host.service.cache);
        assertItems(host.service, "/cache/a.mp3");
        host.service.setItemStatus(B, CacheStatus.READY);
        // The loaded map still reports status changes as broadcasts.
        assertEquals("READY", host.broadcast("STATUS_CHANGE").getStringExtra("com.weltero.niska2019.extra.STATUS"));
    }

    @Test
    public void missingOrUnreadableFileIsAnError() throws IOException {
        // A cut-off cache: it counts one item and holds none.
        Parcel parcel = Parcel.obtain();
        // Only the count is written, so reading the first item runs out of data.
        parcel.writeInt(1);
        Files.write(new File(host.service.getFilesDir(), "bad.dat").toPath(), parcel.marshall());
        for (String name : new String[] {"none.dat", "bad.dat"}) {
            int errors = host.broadcasts().size();
            host.send("LOAD_CACHE FILENAME=" + name);
            // Each failed load sends exactly one broadcast, the ERROR with an empty FILE.
            assertEquals(errors + 1, host.broadcasts().size());
            assertEquals("", host.broadcast("ERROR").getStringExtra("com.weltero.niska2019.extra.FILE"));
        }
        // A failed load leaves the live cache as it was.
        assertItems(host.service, "/cache/a.mp3");
    }

    @Test
    public void queueLoadSavesTheCurrentCacheBeforeLoading() {
        host.send("SAVE_CACHE FILENAME=one.dat");
        host.service.setItemPath(A, "/cache/other.mp3");
        host.send("SAVE_CACHE FILENAME=two.dat");
        host.send("LOAD_CACHE FILENAME=two.dat");
        host.service.setItemPriority(A, 7);
        // one.dat holds a.mp3 and two.dat holds other.mp3; loading one.dat first saves the live
        // cache, priority 7 included, back into two.dat.
        host.service.queueLoad("one.dat");
        host.settle();
        assertEquals("one.dat", host.service.loadedFile);
        assertItems(host.service, "/cache/a.mp3");
        host.service.queueLoad("two.dat");
        host.settle();
        assertItems(host.service, "/cache/other.mp3");
        // Priority 7 was set only in memory, so finding it after reloading two.dat proves the
        // save-back.
        assertEquals(7, host.service.getItem(A).priority);
    }

    @Test
    public void stopSavesBackToTheLoadedFile() {
        host.send("SAVE_CACHE FILENAME=one.dat");
        host.send("LOAD_CACHE FILENAME=one.dat");
        host.service.setItemPriority(A, 7);
        // Destroying the service saves the cache to one.dat, the file it last loaded, and a fresh
        // host reads it back.
        host.stop();
        AudioCacheHost next = new AudioCacheHost();
        next.start();
        next.send("LOAD_CACHE FILENAME=one.dat");
        assertEquals(7, next.service.getItem(A).priority);
    }

}
