package com.weltero.niska2019;

import java.io.File;

/**
 * Ends the deletion of a cached file: the file is deleted when it is still there, the item's flag
 * cleared, its status set to READY, and DELETED sent. A file that cannot be deleted is an error.
 */
public class FileExistsCallback {

    private final AudioCacheService service;
    private final String from_uri;
    private final String path;

    public FileExistsCallback(AudioCacheService service, String from_uri, String path) {
        this.service = service;
        this.from_uri = from_uri;
        this.path = path;
    }

    void onFileExists(boolean exists) {
        // A file that is already gone counts as deleted: the flag is still cleared and DELETED
        // sent.
        if (exists && !new File(path).delete()) {
            // On failure the item keeps its flag and status, and the error's FILE is the path, not
            // the URI.
            service.broadcastErrorMessage(path, "Could not delete " + path);
            return;
        }
        // The flag is cleared before the status is set, so a listener woken by READY already sees
        // it.
        service.setItemFlag(from_uri, false);
        service.setItemStatus(from_uri, CacheStatus.READY);
        service.broadcastDeleted(from_uri, path);
    }

}
