package com.weltero.niska2019;

/**
 * Where one cache item stands; AudioCacheService broadcasts its name() with STATUS_CHANGE.
 */
public enum CacheStatus {
    /**
     * Names are written into saved caches, so renaming a constant stops older files from loading.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
