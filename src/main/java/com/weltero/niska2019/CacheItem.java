package com.weltero.niska2019;

/**
 * One cache entry; flag is set while its file is cached, and time is the one given to
 * setItemStatusAt.
 */
public class CacheItem {

    public String name = "";
    public String path = "";
    /**
     * Defaults are an empty name and path, NONE, false, and 0.
     */
    public CacheStatus status = CacheStatus.NONE;
    public boolean flag;
    public int priority;
    public int time;

    /**
     * Each call gives a new item, so callers may change it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

}
