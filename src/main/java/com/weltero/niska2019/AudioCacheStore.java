/*
 * Declares the calls that AudioCacheMap implements: lookups of an item's fields by source URI,
 * setters for those fields, a status listener, and fresh file paths in the cache directory.
 */
package com.weltero.niska2019;

/**
 * Cache items by URI: what AudioCacheService relays to its current cache.
 */
public interface AudioCacheStore {

    CacheItem getItem(String from_uri);

    String getItemName(String from_uri);

    String getItemPath(String from_uri);

    String getCacheDirectory();

    boolean containsItem(String from_uri);

    void setListener(CacheListener listener);

    String generateItemPath(String full_uri);

    void setItemPath(String from_uri, String path);

    void setItemStatusAt(String from_uri, int time, CacheStatus status);

    void setItemStatus(String from_uri, CacheStatus status);

    boolean isCached(String from_uri);

    CacheStatus getItemStatus(String from_uri);

    void setItemFlag(String from_uri, boolean flag);

    void setItemPriority(String from_uri, int priority);

}
