/*
 * Drives AudioCacheService through AudioCacheHost. The first test goes through the START intent
 * and the bound binder; the second makes direct store calls with a listener set. The second test
 * checks that only the status setter reaches both the listener and the STATUS_CHANGE broadcast. It
 * also checks that new item paths are free files in the cache directory.
 */
package com.weltero.niska2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1 (start and bind) and 10 (store calls and status changes). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The query shows that item names come from the path alone: this URI is named a.mp3.
     */
    private static final String URI = "http://127.0.0.1/audio/a.mp3?x=1";
    private final AudioCacheHost host = new AudioCacheHost();

    @Before
    public void setUp() {
        host.start();
    }

    @Test
    public void startRegistersTheReceiversAndBindHandsOutTheService() {
        host.send("START");
        // Three receivers are registered after START, and all of them are gone once the service is
        // destroyed.
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertSame(host.service, ((LocalBinder) host.service.onBind(new Intent())).getService());
        host.stop();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void storeCallsSetItemsAndStatusChangesReachTheListener() {
        AudioCacheService service = ((LocalBinder) host.service.onBind(new Intent())).getService();
        List<String> changes = new ArrayList<>();
        service.setListener((from_uri, status) -> changes.add(from_uri + " " + status));
        assertFalse(service.containsItem(URI));
        service.setItemPath(URI, "/cache/a.mp3");
        service.setItemFlag(URI, true);
        service.setItemPriority(URI, 3);
        service.setItemStatusAt(URI, 42, CacheStatus.READY);
        assertTrue(service.containsItem(URI));
        assertTrue(service.isCached(URI));
        assertEquals("a.mp3", service.getItemName(URI));
        assertEquals("/cache/a.mp3", service.getItemPath(URI));
        assertEquals(3, service.getItem(URI).priority);
        assertEquals(42, service.getItem(URI).time);
        assertEquals(CacheStatus.READY, service.getItemStatus(URI));
        // The path, flag and priority setters notify nobody, so the single status set gives
        // exactly one change.
        assertEquals(List.of(URI + " READY"), changes);
        Intent change = host.broadcast("STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra("com.weltero.niska2019.extra.STATUS"));
        assertEquals(URI, change.getStringExtra("com.weltero.niska2019.extra.FILE"));

        String path = service.generateItemPath(URI);
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertTrue(path.endsWith(".mp3"));
        // generateItemPath picks a free name without creating the file.
        assertFalse(new File(path).exists());
    }

}
