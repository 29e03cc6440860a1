/*
 * Plays tracks end to end. Each test saves a playlist of TrackServer URLs, opens a player screen
 * on it and taps a row. It then waits through Host until AudioService's player is playing. The
 * played source must be AudioCacheService's cached copy, and the foreground notification carries
 * the track and playlist names. Failures must show up as text in the screen's error view instead
 * of a player.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Only the downloader's DOWNLOADING broadcasts are recorded, so an empty list after a tap
     * shows that no download took place.
     */
    private final Host host = new Host("com.app.fivetrashmetalband.FileDownloader.broadcast.DOWNLOADING");
    private TrackServer server;
    private AudioCacheService cache;
    private ActivityController<? extends AudioplayerActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        // The bound instance is the same one the screen binds, so getCachedFilePath and isCached
        // here answer from the same cache the tap filled.
        cache = host.bind(AudioCacheService.class);
        // A device's media player plays whatever file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // This is null when a test already destroyed its own screen, as the loop in
        // theOtherScreensPlayATappedTrack does, so each screen is destroyed once.
        if (screen != null) {
            screen.destroy();
        }
        host.destroy();
        server.close();
    }

    /** Opens the screen on a saved playlist of these tracks of the test server. */
    private RecyclerView open(Class<? extends AudioplayerActivity> type, String... paths) throws Exception {
        // Each track's URL comes from the server, its title is the path itself, and its
        // description and type are empty strings. For example, "/tracks/one.wav" becomes the title
        // the notification shows.
        String[] files = new String[paths.length];
        String[] empty = new String[paths.length];
        Arrays.fill(empty, "");
        for (int i = 0; i < paths.length; i++) {
            files[i] = server.url(paths[i]);
        }
        Playlist playlist = new Playlist.PlaylistExpander("id", "Live at the test").expand(files, paths, empty, empty).build();
        // The file is named after the screen class, for example
        // "Audioplayer_1618813540_046f3a0f8a.json". The track-count wait below only ends if the
        // screen reads it.
        new Playlist.PlaylistLoader(playlist).save(host.app, type.getSimpleName() + ".json");
        screen = Robolectric.buildActivity(type).setup();
        RecyclerView tracks = screen.get().findViewById(R.id.tracks);
        // Rows appear only after the playlist loads, so wait for one row per path.
        host.await(() -> tracks.getChildCount() == paths.length);
        return tracks;
    }

    /** Taps the track and waits until AudioService plays a file; returns that file. */
    private DataSource tap(RecyclerView tracks, int track) {
        AudioService player = host.controller(AudioService.class).get();
        // Clearing the field makes the wait below end only on a player this tap created, not one
        // left from an earlier tap.
        player.player = null;
        tracks.getChildAt(track).performClick();
        host.await(() -> player.player != null && player.player.isPlaying());
        // The data source is what the player was given to play: a cached file path or a URL.
        return shadowOf(player.player).getDataSource();
    }

    private String error() {
        return ((TextView) screen.get().findViewById(R.id.error)).getText().toString();
    }

    @Test
    public void aTapDownloadsTheTrackAndPlaysItThenPlaysTheCachedFile() throws Exception {
        RecyclerView tracks = open(Audioplayer_1618813540_046f3a0f8a.class, "/tracks/one.wav");
        String url = server.url("/tracks/one.wav");
        DataSource file = tap(tracks, 0);
        // The player gets the cache's local path for the URL, not the URL, so the track was
        // downloaded before playing.
        assertEquals(DataSource.toDataSource(cache.getCachedFilePath(url)), file);
        assertTrue(cache.isCached(url));
        Notification notification = shadowOf(host.controller(AudioService.class).get()).getLastForegroundNotification();
        // The title is the path that open() used as the track title; the text is the playlist's
        // name.
        assertEquals("/tracks/one.wav", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live at the test", notification.extras.getString(Notification.EXTRA_TEXT));

        // The second tap on the same track must play the same file without any DOWNLOADING
        // broadcast, that is, straight from the cache.
        host.broadcasts.clear();
        assertEquals(file, tap(tracks, 0));
        assertTrue(host.broadcasts.isEmpty());
        assertEquals("", error());
    }

    @Test
    public void aTapShowsWhyTheTrackCannotBeHad() throws Exception {
        // "/missing.wav" is outside /tracks/, so TrackServer answers it with 404.
        RecyclerView tracks = open(Audioplayer_1618813540_046f3a0f8a.class, "/missing.wav", "/tracks/two.wav");
        tracks.getChildAt(0).performClick();
        host.await(() -> error().length() > 0);
        assertEquals("The server answered 404 Not Found", error());

        // With no active network info the app sees no network, so the second track fails before
        // any request is made, and no player is ever created in this test.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tracks.getChildAt(1).performClick();
        host.await(() -> error().equals(host.app.getString(R.string.no_network)));
        assertNull(host.controller(AudioService.class).get().player);
    }

    @Test
    public void theOtherScreensPlayATappedTrack() throws Exception {
        for (Class<? extends AudioplayerActivity> type : Arrays.asList(Audioplayer_1618815601_76bb3b2099.class,
                Audioplayer_1618816398_64afb1258b.class, Audioplayer_1618887526_25ee80796c.class)) {
            // Each screen gets its own path, so each one downloads to a separate cache entry.
            String path = "/tracks/" + type.getSimpleName() + ".wav";
            RecyclerView tracks = open(type, path);
            DataSource file = tap(tracks, 0);
            assertEquals(DataSource.toDataSource(cache.getCachedFilePath(server.url(path))), file);
            screen.destroy();
            // Clearing the field keeps tearDown from destroying this screen a second time.
            screen = null;
        }
    }
}
