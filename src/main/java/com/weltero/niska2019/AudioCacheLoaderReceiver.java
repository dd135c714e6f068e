/*
 * Handles results from the cache loader service for the owning AudioCacheService. A broadcast is
 * acted on only when its filename matches the service's loadingFile. On LOADED, the parcelled
 * cache replaces the service's cache, gets a LoadedCacheListener and is announced. On CANCELLED or
 * ERROR, the outcome is re-broadcast. Every accepted result then clears the loading state, so
 * loadCache will accept a new request for the same name.
 */
package com.weltero.niska2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.weltero.niska2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            // Results for any other name, such as a load that has since been replaced by another,
            // are ignored.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                service.cache = intent.getParcelableExtra("com.weltero.niska2019.extra.AUDIO_CACHE");
                // loadCache already clears a matching queuedFile when it starts. This repeats the
                // clear in case the same name was queued again while the load ran.
                if (filename.equals(service.queuedFile)) service.queuedFile = "";
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.weltero.niska2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.weltero.niska2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
       }
    }

}
