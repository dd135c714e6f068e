/*
 * Maps FileDownloader result broadcasts onto cache item status and re-announces them as AudioCache
 * broadcasts through the service. Every branch ignores URIs that are empty or not in the service's
 * cache. The service unregisters this receiver in onDestroy before it nulls its cache, so
 * service.cache is set whenever this runs.
 */
package com.weltero.niska2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // DOWNLOADING only updates the status and forwards the target path; the item's flag is not
        // touched here.
        if ("com.weltero.niska2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String from_uri = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
            if (from_uri != null && from_uri.length()>0 && service.cache.containsItem(from_uri)) {
                final String to_path = intent.getStringExtra("com.weltero.niska2019.extra.TO_PATH");
                service.cache.setItemStatus(from_uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(from_uri, to_path);
            }
        }
        // A plain if rather than else-if; since each broadcast carries exactly one action, at most
        // one branch still runs.
        if ("com.weltero.niska2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String from_uri = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
            if (from_uri != null && from_uri.length()>0 && service.cache.containsItem(from_uri)) {
                final String to_path = intent.getStringExtra("com.weltero.niska2019.extra.TO_PATH");
                // Marks the item as held in the cache before its status becomes DOWNLOADED, then
                // forwards the autoplay choice carried with the download.
                service.cache.setItemFlag(from_uri, true);
                service.cache.setItemStatus(from_uri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.weltero.niska2019.extra.AUTOPLAY", false);
                service.broadcastDownloaded(from_uri, to_path, autoplay);
            }
        } else if ("com.weltero.niska2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String from_uri = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
            if (from_uri != null && from_uri.length()>0 && service.cache.containsItem(from_uri)) {
                // A cancelled download changes the status only; no AudioCache broadcast is sent.
                service.cache.setItemStatus(from_uri, CacheStatus.CANCELLED);
            }
        } else if ("com.weltero.niska2019.FileDownloader.broadcast.ERROR".equals(action)) {
            final String from_uri = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
            if (from_uri != null && from_uri.length()>0 && service.cache.containsItem(from_uri)) {
                service.cache.setItemStatus(from_uri, CacheStatus.ERROR);
                final String error_message = intent.getStringExtra("com.weltero.niska2019.extra.ERROR_MESSAGE");
                if (error_message != null && error_message.length()>0) {
                    // Sends the error message, with the URI as the FILE extra of the error broadcast.
                    service.broadcastErrorMessage(from_uri, error_message);
                } else {
                    // Without a message, the generic error broadcast is used, and its FILE extra
                    // is empty instead of the URI.
                    service.broadcastError();
                }
            }
        }
    }

}
