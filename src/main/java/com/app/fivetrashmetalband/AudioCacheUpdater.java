/*
 * Applies one finished download to a cache that may not be loaded, then writes it back, on the
 * service's worker thread in the foreground. The registered map is taken when there is one, so
 * holders of it see the change; otherwise the file is read, or an empty map is started. The
 * broadcast always carries KEY: SAVED adds the path and autoplay extras, ERROR does not.
 */
package com.app.fivetrashmetalband;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the file) and
 * writes that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no broadcast.
        if (!"com.app.fivetrashmetalband.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.app.fivetrashmetalband.extra.KEY");
        String path = intent.getStringExtra("com.app.fivetrashmetalband.extra.PATH");
        // The action starts as ERROR and is switched to SAVED only after a successful write.
        Intent broadcastIntent = new Intent("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download into a new cache creates
                    // it at the write below.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the file name is stored, since getPath joins it to the cache directory: a PATH
            // of dir/abc_song.mp3 stores abc_song.mp3.
            map.setPath(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // If this write fails, a registered map still keeps the change in memory, though the
            // broadcast says ERROR.
            AudioCacheSaver.write(file, map);
            broadcastIntent.setAction("com.app.fivetrashmetalband.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.PATH", path);
            broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.app.fivetrashmetalband.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.app.fivetrashmetalband.extra.AUTOPLAY_INTENT");
            broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
