/*
 * Keeps one current audio cache map and drives downloads, saves and loads of cache files by
 * starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services,
 * then follows their results through local broadcasts. Public methods and onStartCommand actions
 * send the requests. Four inner receivers registered in onCreate handle the replies, update
 * currentCache and re-broadcast AudioCache events. pendingDownloads and activeDownloadCount decide
 * when the foreground notification ends. pendingSaveName and pendingLoadName filter which save and
 * load results count, and lastChangeTime against lastSaveTime decides whether a save is needed. A
 * static registry shares maps by cache file name between the service and the result handlers.
 */
package com.app.fivetrashmetalband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as a bound and started service and as a CacheStatusListener whose item setters go to
 * currentCache. Nearly all state is touched from receiver callbacks and public methods alike, with
 * no locking in this class.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Capacity for each map this service creates itself, in switchCache and in onCreate.
     */
    private final static int DEFAULT_CAPACITY = 1024;
    /**
     * Name of the cache file that currentCache belongs to; empty until a cache is selected. The
     * downloader receiver compares each event's AUDIO_CACHE_FILENAME extra with it to decide
     * whether the event belongs to the current cache.
     */
    private String currentCacheName = "";
    private AudioCacheMap currentCache;
    /**
     * Stamped by statusListener and by successful load results. hasChangedSinceSave compares it
     * with lastSaveTime: a change at 1000 ms and a save at 900 ms means a save is due.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for the pending file name; both stamps start at 0, so
     * nothing counts as changed before the first status change.
     */
    private long lastSaveTime;
    /**
     * File name of the save in flight. startSaver skips a second request for the same name while
     * it is set, and every saver result for that name clears it.
     */
    private String pendingSaveName;
    /**
     * File name of the load in flight. loadCache skips a repeat for the same name, and CANCELLED,
     * FILE_NOT_FOUND, ERROR and the ordinary LOADED path clear it.
     */
    private String pendingLoadName;
    /**
     * A load that the saver receiver starts once the pending save ends; loadCache and the loader
     * receiver clear it when they handle the same name.
     */
    private String queuedLoadName = "";
    /**
     * Keys handed to the downloader or reported as DOWNLOADING. It is created on first add and set
     * back to null once its last key is removed, so null means empty everywhere.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started through startForegroundNotification. Each finish handler lowers it
     * and clamps it at zero, so extra finish events cannot push it negative.
     */
    private int activeDownloadCount;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Gets every status change after the local broadcast, when it is non-null.
     */
    private StatusChangeCallback externalListener;
    /**
     * Static registry of maps keyed by cache file name, created on first registration; it outlives
     * any single service instance, which is why onDestroy detaches listeners from its maps.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate before any receiver is registered; every incoming result and outgoing event
     * goes through it, so they stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to every map this service makes current. Deletions done by a map come out as a
     * DELETED broadcast, or as an ERROR broadcast that carries a formatted message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * so the next saveCacheIfChanged writes the map. It then broadcasts STATUS_CHANGE with the
     * status enum name and the file key.
     */
    private StatusChangeCallback statusListener = new StatusChangeCallback() {
        @Override
        public final void setItemStatus(String filepath, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.app.fivetrashmetalband.extra.STATUS", status.name());
            intent.putExtra("com.app.fivetrashmetalband.extra.FILE", filepath);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.setItemStatus(filepath, status);
            }
        }
    };

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Called once per started download, right before the downloader service is started.
     */
    private void startForegroundNotification(Notification notification) {
        // Every download handed to the downloader raises this count. The finish handlers lower it,
        // and the foreground notification is removed only when the count reaches zero.
        ++activeDownloadCount;
        // Every call uses the same notification id, so concurrent downloads share one notification
        // that the progress handler keeps updating.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one. The FileDownloaderReceiver hands those over. Only SAVED produces
     * a DOWNLOADED broadcast; CANCELLED and ERROR only do the pending bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.app.fivetrashmetalband.extra.PATH");
                    // The autoplay PendingIntent is fired from here as well, because a download
                    // for another cache file reaches its listeners only through this path.
                    if (intent.getBooleanExtra("com.app.fivetrashmetalband.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.fivetrashmetalband.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored: the autoplay target no longer accepts the intent.
                            }
                        }
                    }
                    // Only keys this service is still tracking lower the download count. An
                    // unknown key is still announced as downloaded but leaves the count and the
                    // notification alone.
                    if (isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filepath);
                        --activeDownloadCount;
                        // When the last tracked download ends, the cache is saved if it changed,
                        // and the foreground notification is dropped; passing true to
                        // stopForeground also removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.KEY");
                    if (key != null && key.length() > 0 && isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * An event counts for currentCache when it is tagged with currentCacheName or when the current
     * map already tracks its key. A DOWNLOADED event for another cache file is also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentCache;
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.app.fivetrashmetalband.extra.AUDIO_CACHE_FILENAME");
            // With "a" as the current cache name, an event tagged "a" is current; one tagged "b",
            // or untagged, is not current but can still update currentCache if that map contains
            // the key.
            if (cacheName != null && cacheName.equals(currentCacheName)) {
                isCurrentCache = true;
            } else {
                isCurrentCache = false;
            }
            if ("com.app.fivetrashmetalband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    String filepath = intent.getStringExtra("com.app.fivetrashmetalband.extra.TO_PATH");
                    // The key is marked DOWNLOADING and added to pendingDownloads, so its later
                    // finish event lowers the count; the downloader's paths are then re-broadcast
                    // as an AudioCache DOWNLOADING event.
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.app.fivetrashmetalband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Decides whether this event lowers activeDownloadCount; it is set only when
                    // the event is current or the key is still pending.
                    boolean shouldDecrement = false;
                    if (isCurrentCache || currentCache.contains(key)) {
                        String filepath = intent.getStringExtra("com.app.fivetrashmetalband.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED status are both set, so isCached
                        // and getStatus agree, and statusListener stamps the change for the next
                        // save.
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.app.fivetrashmetalband.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.fivetrashmetalband.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored: the autoplay target no longer accepts the intent.
                                }
                            }
                        }
                        // A key that the current map tracks but that was downloaded for another
                        // cache file and is not pending updates the map but leaves the count
                        // alone; for example, tagged "b" with current "a" and not pending means no
                        // decrement.
                        if (isCurrentCache || isPendingDownload(key)) {
                            shouldDecrement = true;
                        }
                        // The key leaves pendingDownloads whether or not it lowered the count, so
                        // a later download of the same key is not mistaken for a duplicate in
                        // download().
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filepath);
                        if(shouldDecrement) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch also runs after the block above when the current map tracks the
                    // key, so both the current map and the other cache file record the download.
                    if (!isCurrentCache) {
                        String toPath =intent.getStringExtra("com.app.fivetrashmetalband.extra.TO_PATH");
                        // The download belongs to another cache file; let the updater record it there.
                        if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // All the downloader's extras, autoplay ones included, are copied
                            // first; the cache name, key and path are then set under the updater's
                            // own extra names.
                            Intent updaterIntent = new Intent("com.app.fivetrashmetalband.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.app.fivetrashmetalband.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.app.fivetrashmetalband.extra.KEY", key);
                            updaterIntent.putExtra("com.app.fivetrashmetalband.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // Android O and later and startService before it.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.app.fivetrashmetalband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for events that concern the current cache; events for
                // other cache files update nothing.
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                    if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                        long progressBytes = intent.getLongExtra("com.app.fivetrashmetalband.extra.PROGRESS_BYTES", 0L);
                        long totalBytes =  intent.getLongExtra("com.app.fivetrashmetalband.extra.TOTAL_BYTES", 0L);
                        String filepath =  intent.getStringExtra("com.app.fivetrashmetalband.extra.TO_PATH");
                        // Only the file name is shown. For example, "/music/a/song.mp3" becomes
                        // "song.mp3"; a backslash is searched only when there is no slash, and a
                        // path with neither separator is shown whole.
                        String file = "";
                        if (filepath != null) {
                            file = filepath;
                            int pos = file.lastIndexOf('/');
                            if (pos < 0) {
                                pos = file.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                file = file.substring(pos+1);
                            }
                        }
                        // Byte counts are cast to int for setProgress; missing extras default to 0
                        // for both.
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so the shown notification is
                        // replaced in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.app.fivetrashmetalband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // CANCELLED status is set before the count check, so listeners see it even for
                    // downloads this service did not count.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.app.fivetrashmetalband.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty message from the downloader is passed on with the failed key.
                    // Otherwise the ERROR broadcast carries an empty FILE extra.
                    String errorMessage = intent.getStringExtra("com.app.fivetrashmetalband.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Same finish rule as CANCELLED: an event that is current or a key that is
                    // pending is removed and lowers the count, and the last one saves and stops
                    // the foreground state.
                    if (isCurrentCache || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for pendingSaveName are acted on; any other
     * file name is ignored. Every outcome clears pendingSaveName, so the same name can be saved
     * again, and starts queuedLoadName if it is set, so a load never overlaps the save that came
     * before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.fivetrashmetalband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveName)) {
                    // Only a successful save stamps lastSaveTime, so hasChangedSinceSave stays
                    // true after a cancelled or failed save and the next check tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    pendingSaveName = "";
                    // Loading after the save keeps the saver from writing a file while the loader
                    // reads it.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a LOADED file is merged into
     * the current cache and then deleted and marked as not found. Without it, LOADED is acted on
     * only when the file is the current cache, and failures count only for pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap map;
            String filename = null;
            String action = intent.getAction();
            if ("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean result = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.app.fivetrashmetalband.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean checkStatus = true;
                        // A merge-and-delete of the current cache itself is refused, since it
                        // would delete the file the current map is saved to.
                        if(filename == null || filename.length() <= 0 ||
                                filename.equals(currentCacheName)) {
                            checkStatus = false;
                        }
                        // Needs a map registered under the loaded file name; without one, result
                        // stays false and the event is dropped with no broadcast.
                        if (checkStatus && (map = AudioCacheService.getCache(filename)) != null) {
                            if(map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // merge is called on the loaded map with the current one, and the
                                // loaded map then becomes current under currentCacheName with both
                                // listeners attached.
                                if (map != currentCache && currentCache != null) {
                                    map.merge(currentCache);
                                }
                                currentCache = map;
                                AudioCacheService.registerCache(currentCacheName, currentCache);
                            }
                            // The merged file is deleted in the background and its result is not
                            // used. It is marked as not found and its registry entry removed, so
                            // mergeAndDeleteCache will not load it again.
                            File outputFile = getFileStreamPath(filename);
                            String outputPath = outputFile.getAbsolutePath();
                            if (outputFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        //No operation
                                    }
                                }).execute(outputPath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            AudioCacheService.registerCache(filename, null);
                            result = true;
                        }
                    }
                    // A successful merge stamps a change, so the merged map is saved at the next
                    // saveCacheIfChanged, and LOADED is broadcast with the merged file's name.
                    if (result) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (!mergeAndDelete) {
                        // switchCache with saveOld looks up the map registered under the name and,
                        // when it is not currentCache, merges the current map's entries into it
                        // before it becomes current.
                        if (filename.equals(currentCacheName)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if(filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.app.fivetrashmetalband.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            } else if ("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.app.fivetrashmetalband.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete load errors are dropped and not recorded, so a later
                // mergeAndDeleteCache call will try the same file again.
                if (mergeAndDelete) {
                    return;
                } else if(filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry; a null or empty file name is ignored, so no map is ever stored
     * under an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if(filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Writes "notfound_" plus the file name as true into preferences named after this class;
     * apply() writes to disk in the background. mergeAndDeleteCache reads the same key to skip
     * such files.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, which lets code that
     * looks it up by name find it. Only one pending name is kept: a save for another name replaces
     * it, and the saver receiver then ignores results for the earlier one.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(pendingSaveName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                saverIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
                pendingSaveName = filename;
                // ContextCompat.startForegroundService is used so the saver can run as a
                // foreground service on Android O and later.
                android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * A repeat request for the load already pending is ignored. The loader is started with plain
     * startService, and the result arrives at AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if (!filename.equals(pendingLoadName)) {
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
                pendingLoadName = filename;
                startService(cacheLoaderIntent);
                // A load started directly counts as the queued one, so it is not started a second
                // time after the next save.
                if (filename.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * The three CacheStatusListener setters write to currentCache and do nothing while no map is
     * current, for example after onDestroy.
     */
    @Override
    public final void setItemPriority(String filepath, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(filepath, priority);
        }
    }

    @Override
    public final void setItemStatusWithPriority(String filepath, int priority, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setPriorityAndStatus(filepath, priority, status);
        }
    }

    @Override
    public final void setItemStatus(String filepath, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(filepath, status);
        }
    }

    /**
     * If nothing is registered under the name, a new empty map is made current, registered, and a
     * load is started; the LOADED result later calls this again with saveOld set. If a map is
     * registered, it gets this service's listeners and, when saveOld is set, the old current map's
     * entries are merged into it.
     */
    private void switchCache(String filename, boolean saveOld) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (saveOld && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // The name is updated in both branches, so events tagged with the new name count as
        // current from here on, even while its load is still running.
        currentCacheName = filename;
    }

    /**
     * Saves the current map under currentCacheName only when a change is newer than the last
     * successful save.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    /**
     * The broadcast helpers that follow all send on the local manager with the DEFAULT category;
     * this one reports a finished download with its source key and local path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when download() finds the item cached and its file present, so no download is started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used when no message is available; the FILE extra is an empty string rather than a key.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike broadcastError, it names the failed key and carries a readable message.
     */
    final void broadcastErrorWithMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save does not
     * count as unsaved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android O and later; it
     * is ongoing and alerts only once, so progress updates make no repeated sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * filename must be non-null, since its length is read at once, and an empty name does nothing.
     * Reselecting the current name is a no-op. When no name was selected yet, the unnamed map's
     * entries are merged into the new cache. Otherwise the old map is registered and saved under
     * its own name before switching without a merge.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (this.currentCache != null) {
                if (filename.equals(this.currentCacheName)) {
                    return;
                } else {
                    if (this.currentCacheName == null || this.currentCacheName.length() <= 0) {
                        switchCache(filename, true);
                        return;
                    } else {
                        // Registering before the save keeps the old map reachable by name after
                        // currentCache points to the new one.
                        AudioCacheService.registerCache(this.currentCacheName, this.currentCache);
                        saveCache(this.currentCacheName);
                    }
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Saves currentCache under the given name, whatever cache that name belongs to.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * A null key or a null set counts as not pending.
     */
    final boolean isPendingDownload(String filename) {
        if(pendingDownloads != null) {
            if(filename != null && pendingDownloads.contains(filename)) {
                return true;
            }
        }
        return false;
    }

    private void addPendingDownload(String filename) {
        if(pendingDownloads == null) {
            // ArraySet keeps keys unique, so adding a key that is already pending changes nothing.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Returns true when the key is already pending, when the file is already cached on disk, or
     * when a download was started. It returns false with no current map, with a null or empty key,
     * or without network. With overwrite false, a cached entry whose file exists is marked READY
     * and reported as already in cache; if the file is gone, it is downloaded again.
     */
    public final boolean download(String filepath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPendingDownload(filepath)) {
            return true;
        }
        if (this.currentCache != null && (filepath != null && filepath.length() > 0)) {
            if(!overwrite && this.currentCache.isCached(filepath)) {
                String file = this.currentCache.getPath(filepath);
                if (new File(file).exists()) {
                    this.currentCache.setStatus(filepath, CacheItem.Status.READY);
                    broadcastAlreadyInCache(filepath, file);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // QUEUED is set first so cancelDownload can cancel the request before the
                // downloader reports DOWNLOADING.
                this.currentCache.setStatus(filepath, CacheItem.Status.QUEUED);
                String dir = this.currentCache.getDirectory();
                // The directory is created before the path is built; the result of mkdirs is not
                // checked, and a failure shows up as a downloader error.
                new File(dir).mkdirs();
                // The path from buildPath is stored on the item, so the TO_PATH extra read back
                // from getPath is the place the downloader writes to.
                String partialPath = this.currentCache.buildPath(filepath);
                this.currentCache.setPath(filepath, partialPath);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.FROM_URI", filepath);
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.TO_PATH", this.currentCache.getPath(filepath));
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.AUTOPLAY", autoplay);
                // Tagging the request with the current cache name is what lets
                // FileDownloaderReceiver tell current events from those of a cache selected since.
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cache check above is skipped.
                fileDownloaderIntent.putExtra("com.app.fivetrashmetalband.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is rejected so that an error page served in place of audio is not
                // saved as a track.
                unacceptableMimeTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.app.fivetrashmetalband.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The count goes up and the service enters the foreground before the downloader
                // starts, so a finish event cannot arrive before its increment.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(fileDownloaderIntent);
                addPendingDownload(filepath);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(String filepath) {
        return this.download(filepath, false, false, null);
    }

    /**
     * Returns an empty string when no map is current.
     */
    public final String getCachePath() {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getDirectory();
        }
        return path;
    }

    /**
     * Reports whether the current map has an entry for the key, downloaded or not; isCached below
     * asks the map whether the file is cached.
     */
    public final boolean isTracked(String filepath) {
        boolean result = false;
        if(currentCache != null) {
            result = currentCache.contains(filepath);
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the result returns as a downloader
     * CANCELLED broadcast, which updates the status and the count.
     */
    public final void cancelDownload(String filepath) {
        if(currentCache != null && filepath != null && filepath.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(filepath);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.app.fivetrashmetalband.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.app.fivetrashmetalband.extra.FROM_URI", filepath);
                cancelIntent.putExtra("com.app.fivetrashmetalband.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.app.fivetrashmetalband.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                startService(cancelIntent);
            }
        }

    }

    /**
     * filepath must be non-null. Files marked as not found and the current cache file are skipped;
     * otherwise the loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the
     * merge and deletion.
     */
    public final void mergeAndDeleteCache(String filepath) {
        boolean markedNotFound = false;
        if (filepath.length() > 0) {

            if (filepath.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean("notfound_" + filepath, false);
                }
            }
            if (!markedNotFound && !filepath.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filepath);
                intent.putExtra("com.app.fivetrashmetalband.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void setItemFlag(String filepath, boolean isDownloaded) {
        if(currentCache != null) {
            currentCache.setDownloaded(filepath, isDownloaded);
        }
    }

    public final boolean isCached(String filepath) {
        boolean result = false;
        if(currentCache != null) {
            result = currentCache.isCached(filepath);
        }
        return result;
    }

    /**
     * With no current map, an empty item from CacheItem.empty() is returned.
     */
    public final CacheItem getCacheItem(String filepath) {
        if(currentCache != null) {
            return currentCache.getItem(filepath);
        }
        return CacheItem.empty();
    }

    /**
     * As coded, a delete needs network and a cached entry. It returns true once those hold, even
     * while the file is still being deleted in the background or when the stored path is empty. On
     * success the item goes back to READY and not downloaded.
     */
    public final boolean deleteCache(String filepath) {
        if(currentCache != null && filepath != null && filepath.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (currentCache.isCached(filepath)) {
                    final String key = filepath;
                    final String path = currentCache.getPath(key);
                    if(path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        currentCache.setDownloaded(key, false);
                                        currentCache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already missing from disk only resets the item's flags, and
                            // no DELETED broadcast is sent.
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The next two getters return an empty string when no map is current.
     */
    public final String getCachedFilePath(String filepath) {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getPath(filepath);
        }
        return result;
    }

    public final String getPartialPath(String filepath) {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getPartialPath(filepath);
        }
        return result;
    }

    /**
     * Order matters here. The broadcast manager must exist before receivers are registered,
     * NetworkUtils needs its context before download() checks the network, and on Android O and
     * later the channel must exist before any notification is posted. A map is made current at
     * once so calls before any selectCache have something to work on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(getApplicationContext());
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        this.currentCache.statusListener = statusListener;

        // Each receiver is registered only once per instance; the pending save and load names are
        // reset together with their receivers.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.app.fivetrashmetalband.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.app.fivetrashmetalband.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.app.fivetrashmetalband.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.app.fivetrashmetalband.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.app.fivetrashmetalband.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.app.fivetrashmetalband.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.app.fivetrashmetalband.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.app.fivetrashmetalband.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                pendingLoadName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Assumes a non-null intent with a non-null action, since the action is read and compared at
     * once. START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to the current
     * cache name when none is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when
     * hasChangedSinceSave holds. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.app.fivetrashmetalband.AudioCache.action.START")) {
            if (action.equals("com.app.fivetrashmetalband.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        filename = currentCacheName;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.app.fivetrashmetalband.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.app.fivetrashmetalband.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        filename = currentCacheName;
                    }
                }
                loadCache(filename);
            } else if (action.equals("com.app.fivetrashmetalband.AudioCache.action.SET_ITEM")) {
                // Accepted but not handled.
            } else if(action.equals("com.app.fivetrashmetalband.AudioCache.action.DOWNLOAD")) {
                // DOWNLOAD passes the intent's extras to download(); its boolean result is not
                // used here.
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                boolean isOverwrite = intent.getBooleanExtra("com.app.fivetrashmetalband.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.app.fivetrashmetalband.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.fivetrashmetalband.extra.AUTOPLAY_INTENT");
                download(filename, isOverwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.app.fivetrashmetalband.AudioCache.action.DELETE")) {
                String file = intent.getStringExtra("com.app.fivetrashmetalband.extra.FROM_URI");
                deleteCache(file);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no more results change state. A final save is started
     * if needed, and then listeners are detached from every registered map this service had
     * attached, as well as from currentCache.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.pendingSaveName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.pendingLoadName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // Listeners are detached because the maps can stay in the static registry after this
        // service is gone.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
