/*
 * Serializes a registered cache map to a private app file as a foreground intent service, and
 * reports SAVED or ERROR by local broadcast. write iterates a snapshot, so the map's lock is not
 * held during the write and other threads may change the map meanwhile. Each line carries the five
 * fields that AudioCacheLoader.read expects, and AudioCacheUpdater shares write and notification.
 */
package com.app.fivetrashmetalband;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, one item a line:
 * key, status, priority, downloaded flag and file name, separated by tabs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a service that writes a cache file in the foreground.
     */
    static Notification notification(Context context) {
        // The channel id audio_cache serves this service and AudioCacheUpdater, which builds its
        // notification here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void write(File file, AudioCacheMap map) throws IOException {
        // FileOutputStream replaces any earlier content of the file rather than appending to it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                // The flag prints as true or false, which Boolean.parseBoolean reads back; the
                // status is written by enum name for valueOf.
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.priority + "\t"
                        + item.downloaded + "\t" + item.path + "\n");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start enters the foreground under the same notification id before super queues the
        // intent for onHandleIntent.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Without a map registered under the name, nothing is written and the answer is ERROR.
        if (map != null) {
            try {
                write(getFileStreamPath(filename), map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.app.fivetrashmetalband.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
