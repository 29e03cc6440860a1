package com.app.fivetrashmetalband;

/**
 * One track in an audio cache: its status, priority, whether its file is downloaded, and the name
 * of that file in the cache directory.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    Status status = Status.READY;
    int priority;
    boolean downloaded;
    String path = "";

    /**
     * An item that no cache holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.priority = priority;
        item.downloaded = downloaded;
        item.path = path;
        return item;
    }
}
