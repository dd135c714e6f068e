/*
 * Keeps one CacheItem per source URI and serves the AudioCacheStore calls on them. Every setter
 * goes through addItem, so writing any field of an unknown URI creates its item, named after the
 * URI's last path segment. Getters go through getItem and never add an item. Only the status
 * setters tell the listener. writeToParcel and the private Parcel constructor must write and read
 * the same fields in the same order, because that byte form is what goes to and from a file.
 */
package com.weltero.niska2019;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by URI, parcelled whole for AudioCacheSaver and AudioCacheLoader; the listener is
 * not parcelled. A setter adds the item when the map does not hold it yet.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the exact URI string, so URIs that differ only in their query are separate items.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        // Reads the count first, then that many records in the order writeToParcel wrote them; a
        // count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String from_uri = in.readString();
            CacheItem item = CacheItem.empty();
            item.name = in.readString();
            item.path = in.readString();
            // valueOf throws on a name that is not a CacheStatus constant, including null, so a
            // cut-off or foreign file fails here rather than yielding an item.
            item.status = CacheStatus.valueOf(in.readString());
            item.flag = in.readInt() != 0;
            item.priority = in.readInt();
            item.time = in.readInt();
            items.put(from_uri, item);
        }
    }

    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * The item for the URI, added with the URI's file name as its name when missing.
     */
    private CacheItem addItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = CacheItem.empty();
            item.name = fileName(from_uri);
            items.put(from_uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        // A missing URI gets a fresh empty item that is not stored, so changing that item does not
        // touch the map.
        if (item != null) return item;
        else return CacheItem.empty();
    }

    @Override
    public String getItemName(String from_uri) {
        return getItem(from_uri).name;
    }

    @Override
    public String getItemPath(String from_uri) {
        return getItem(from_uri).path;
    }

    /**
     * Android points java.io.tmpdir at the app's cache folder, which the app writes without a
     * permission.
     */
    @Override
    public String getCacheDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    @Override
    public boolean containsItem(String from_uri) {
        return items.containsKey(from_uri);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * A path in the cache directory that no file holds yet, with the extension of the URI's file.
     */
    @Override
    public String generateItemPath(String full_uri) {
        String name = fileName(full_uri);
        int dot = name.lastIndexOf('.');
        // The extension runs from the last dot, so a.mp3 gives .mp3, and a name without a dot
        // gives no extension.
        String extension = dot >= 0 ? name.substring(dot) : "";
        File file;
        // Draws random names until one is free; the file is not created, so the path stays free
        // only until something writes to it.
        do {
            file = new File(getCacheDirectory(), UUID.randomUUID() + extension);
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public void setItemPath(String from_uri, String path) {
        addItem(from_uri).path = path;
    }

    @Override
    public void setItemStatusAt(String from_uri, int time, CacheStatus status) {
        // The time is stored before the status call, so the listener sees the item already updated
        // and is told only once.
        addItem(from_uri).time = time;
        setItemStatus(from_uri, status);
    }

    @Override
    public void setItemStatus(String from_uri, CacheStatus status) {
        addItem(from_uri).status = status;
        // Runs on every status set, even when the status is unchanged; the listener is not
        // parcelled, so a map read from a parcel has none until setListener.
        if (listener != null) listener.onStatusChange(from_uri, status);
    }

    @Override
    public boolean isCached(String from_uri) {
        return getItem(from_uri).flag;
    }

    @Override
    public CacheStatus getItemStatus(String from_uri) {
        return getItem(from_uri).status;
    }

    @Override
    public void setItemFlag(String from_uri, boolean flag) {
        addItem(from_uri).flag = flag;
    }

    @Override
    public void setItemPriority(String from_uri, int priority) {
        addItem(from_uri).priority = priority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor field for field: key, name, path, status name, flag as
        // 0 or 1, priority, time.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.name);
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.flag ? 1 : 0);
            dest.writeInt(item.priority);
            dest.writeInt(item.time);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

}
