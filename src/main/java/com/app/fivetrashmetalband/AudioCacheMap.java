package com.app.fivetrashmetalband;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, by key (the track's URL), in the order they were added. It holds at
 * most its capacity: past it, the item of lowest priority, the oldest among equals, is dropped and
 * its file deleted. Its methods are synchronized, as the cache file services read and write maps on
 * their own threads.
 */
public class AudioCacheMap {

    /**
     * Told of the outcome of deleting the file of a dropped item.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean isSuccess);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusChangeCallback statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory, in the app's folder of the shared storage.
     */
    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.app.fivetrashmetalband/cache/audio").getAbsolutePath();
    }

    /**
     * The file name for a key: a hash of the whole key, then the last segment of its path.
     */
    public final String buildPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or an empty item for a key the map lacks.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public final synchronized String getPartialPath(String key) {
        return getItem(key).path;
    }

    /**
     * The file of the key under getDirectory(), or an empty string when it has none.
     */
    public final synchronized String getPath(String key) {
        String path = getPartialPath(key);
        return path.length() > 0 ? new File(getDirectory(), path).getAbsolutePath() : "";
    }

    public final synchronized void setPath(String key, String path) {
        add(key).path = path;
        trim();
    }

    public final synchronized void setDownloaded(String key, boolean downloaded) {
        add(key).downloaded = downloaded;
        trim();
    }

    public final synchronized void setPriority(String key, int priority) {
        add(key).priority = priority;
        trim();
    }

    public final synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, add(key), status);
        trim();
    }

    public final synchronized void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        CacheItem item = add(key);
        item.priority = priority;
        changeStatus(key, item, status);
        trim();
    }

    /**
     * Takes the other map's items that this one lacks.
     */
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Copies of the items, in the order they were added.
     */
    final synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Puts an item read from a cache file, or one that merge takes from another cache.
     */
    final synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        trim();
    }

    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.setItemStatus(key, status);
            }
        }
    }

    private void trim() {
        while (items.size() > capacity) {
            String dropKey = null;
            CacheItem drop = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (drop == null || entry.getValue().priority < drop.priority) {
                    dropKey = entry.getKey();
                    drop = entry.getValue();
                }
            }
            final String path = getPath(dropKey);
            items.remove(dropKey);
            if (path.length() > 0 && new File(path).exists()) {
                final String key = dropKey;
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
