package com.app.fivetrashmetalband;

/**
 * Sets the status and priority of cache items.
 */
public interface CacheStatusListener extends StatusChangeCallback {
    void setItemPriority(String filepath, int priority);

    void setItemStatusWithPriority(String filepath, int priority, CacheItem.Status status);
}
