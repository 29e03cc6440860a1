/*
 * Plays one file at a time as a started foreground service that refuses binding. Each PLAY builds
 * an ongoing notification from TITLE and the name of the static, shared playlist. It drops any
 * current player and prepares a new one asynchronously. The new player starts once ready, and the
 * service stops when playback completes or the source cannot be set.
 */
package com.app.fivetrashmetalband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service: PLAY plays the file PATH with MediaPlayer in the foreground, under a
 * notification that names the track (TITLE) and the playlist that a playlist manager last loaded
 * or expanded.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.app.fivetrashmetalband.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.app.fivetrashmetalband.extra.PATH";
    static final String EXTRA_TITLE = "com.app.fivetrashmetalband.extra.TITLE";

    /**
     * volatile, so an assignment made on another thread is seen by the next PLAY; whichever of the
     * two setters ran last wins.
     */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26; creating it in onCreate makes it exist
        // before any PLAY posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Read once, so the null check and the name come from the same playlist.
            Playlist current = playlist;
            Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(current != null ? current.name : "")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build();
            startForeground(R.id.audio_playback_notification, notification);
            // A new PLAY replaces the current track instead of playing beside it.
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // stopSelf(startId) stops the service only if no later start has arrived since
                    // this one.
                    stopSelf(startId);
                }
            });
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                stopSelf(startId);
            }
        }
        // If killed, the service is not restarted; a null intent is ignored in any case.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: clients receive no binder.
        return null;
    }
}
