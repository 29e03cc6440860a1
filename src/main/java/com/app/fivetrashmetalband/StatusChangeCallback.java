package com.app.fivetrashmetalband;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusChangeCallback {
    void setItemStatus(String filepath, CacheItem.Status status);
}
