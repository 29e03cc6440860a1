package com.app.fivetrashmetalband;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service.
 */
public class AudioService extends Service {
    /**
     * The playlist that a playlist manager last loaded or expanded.
     */
    private static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
