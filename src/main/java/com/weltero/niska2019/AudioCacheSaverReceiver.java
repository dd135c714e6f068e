/*
 * Handles results from the cache saver service and completes the save-then-load sequence started
 * by AudioCacheService.queueLoad. Only a broadcast whose filename matches savingFile is acted on.
 * Whatever the outcome (saved, cancelled or error), it is re-broadcast, the saving state is
 * cleared, and any queued file is then loaded.
 */
package com.weltero.niska2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.weltero.niska2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                // Example: with loadedFile "a.dat", queueLoad("b.dat") sets queuedFile to "b.dat"
                // and saves "a.dat". The SAVED broadcast for "a.dat" lands here and starts loading
                // "b.dat". The queue is cleared even if loadCache turns the name down because that
                // name is already loading.
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else if ("com.weltero.niska2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // A cancelled save still releases the queued load, so the queue does not stay
                // stuck waiting for a save that will never report success.
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else if ("com.weltero.niska2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                // A failed save likewise releases the queued load rather than leaving queuedFile
                // set indefinitely.
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        }
    }

}
