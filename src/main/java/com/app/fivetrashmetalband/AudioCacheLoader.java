/*
 * Turns a tab-separated cache file back into an AudioCacheMap and reports the outcome by local
 * broadcast. read fills a map of the default capacity line by line, and the first line it cannot
 * parse fails the whole file; AudioCacheUpdater reuses read. onHandleIntent reads the file from
 * the app's private files and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.app.fivetrashmetalband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME, as AudioCacheSaver writes it, into a map and registers that map
 * with AudioCacheService before it answers LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line ending in a tab, as one with
                // an empty path, still splits into five fields; the default split would give four
                // and fail.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache line: " + line);
                }
                CacheItem item = new CacheItem();
                // NumberFormatException is an IllegalArgumentException too, so this one catch
                // turns both an unknown status and a bad priority into an IOException.
                try {
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.priority = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not a cache line: " + line, e);
                }
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.path = fields[4];
                // put trims to capacity, so a file with more lines than that loses its
                // lowest-priority items, and their files are deleted if present.
                map.put(fields[0], item);
            }
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.app.fivetrashmetalband.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.app.fivetrashmetalband.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.app.fivetrashmetalband.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.app.fivetrashmetalband.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
