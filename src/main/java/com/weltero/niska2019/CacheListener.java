package com.weltero.niska2019;

/**
 * Told of each status change of a cache item.
 */
public interface CacheListener {

    /**
     * AudioCacheMap calls this after storing the status, even when it is unchanged.
     */
    void onStatusChange(String from_uri, CacheStatus status);

}
