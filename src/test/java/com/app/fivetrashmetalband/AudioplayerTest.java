/*
 * Tests the player screens under Robolectric. Each test opens a screen, waits until its track list
 * shows three rows, then checks the titles, the playlist manager's .json file and broadcasts, or
 * the text of the info dialog that a long press on a track brings up. For the info tests, a
 * playlist file pointing at the local TrackServer is saved first. Tracks are then downloaded into
 * the bound AudioCacheService, and their tags are faked through ShadowMediaMetadataRetriever.
 * setUp clears the manager's static current playlist so that no screen inherits one from another
 * test, and tearDown destroys every opened screen, then the host and the server.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Host host = new Host(Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    private TrackServer server;
    private AudioCacheService cache;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        cache = host.bind(AudioCacheService.class);
        Audioplayer_1618813540_046f3a0f8a_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        screens.forEach(ActivityController::destroy);
        host.destroy();
        server.close();
    }

    /** Opens the screen and waits until it lists as many tracks as the arrays hold. */
    private <T extends AudioplayerActivity> T open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        // Three, because both the resource arrays and savePlaylist hold three tracks. The list
        // fills asynchronously, so the child count is waited on.
        host.await(() -> trackList(screen.get()).getChildCount() == 3);
        return screen.get();
    }

    private static RecyclerView trackList(AudioplayerActivity screen) {
        return screen.findViewById(R.id.tracks);
    }

    private static List<String> titles(AudioplayerActivity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList(screen).getChildCount(); i++) {
            // Each row is a TextView showing a track title.
            titles.add(((TextView) trackList(screen).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Saves the screen's playlist with tracks on the test server, as an earlier run would have. */
    private String[] savePlaylist(Class<?> type) throws Exception {
        // The three tracks are titled A, B and C, and their files point at the test server.
        String[] files = {server.url("/tracks/a.wav"), server.url("/tracks/b.wav"), server.url("/tracks/c.wav")};
        Playlist playlist = new Playlist.PlaylistExpander("id", "Test").expand(files, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"song", "song", "song"}).build();
        // Written under the screen class's simple name plus ".json", the file that the screen's
        // manager reads on opening.
        new Playlist.PlaylistLoader(playlist).save(host.app, type.getSimpleName() + ".json");
        return files;
    }

    /** Downloads the track into the screen's cache and gives its file these tags, or a failure to read them. */
    private void cacheTrack(String url, String... tags) {
        assertTrue(cache.downloadFile(url));
        host.await(() -> cache.isCached(url));
        String path = cache.getCachedFilePath(url);
        // With no tags given, reading the file's metadata throws, so the screen's info lookup for
        // this track fails.
        if (tags.length == 0) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        }
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
        // Tags fill the keys in order: title, artist, album, genre. Fewer tags set fewer keys.
        for (int i = 0; i < tags.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(path, keys[i], tags[i]);
        }
    }

    /** Long-presses the track and returns the text of the info dialog that follows, or null when there is none. */
    private String info(AudioplayerActivity screen, int track) {
        // Resetting first makes get(0) the dialog shown by this long press. That dialog must be a
        // ProgressDialog.
        ShadowDialog.reset();
        trackList(screen).getChildAt(track).performLongClick();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Blocks until the screen holds no dialog under that id. If the latest dialog is still the
        // ProgressDialog, no AlertDialog followed, and the method returns null.
        host.await(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void listsTheTracksExpandedFromTheArraysThenLoadedFromItsFile() {
        List<String> arrayTitles = Arrays.asList(host.app.getResources().getStringArray(R.array.titles));
        AudioplayerActivity screen = open(Audioplayer_1618813540_046f3a0f8a.class);
        // On a first run the titles come from R.array.titles, and the playlist id is the screen
        // class's simple name.
        assertEquals(arrayTitles, titles(screen));
        assertEquals("Audioplayer_1618813540_046f3a0f8a", screen.getManagerPlaylist().id);
        // The expanded playlist is saved to its .json file, and it was not loaded from one.
        host.await(() -> host.last(Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED") != null);
        assertTrue(host.app.getFileStreamPath("Audioplayer_1618813540_046f3a0f8a.json").exists());
        assertEquals(null, host.last(Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));

        // Reopening after clearing the current playlist makes the manager load the saved file,
        // shown by PLAYLIST_LOADED, with the same titles.
        screens.remove(0).destroy();
        Audioplayer_1618813540_046f3a0f8a_PlaylistManager.setCurrentPlaylist(null);
        screen = open(Audioplayer_1618813540_046f3a0f8a.class);
        assertEquals(arrayTitles, titles(screen));
        assertEquals("Audioplayer_1618813540_046f3a0f8a", screen.getManagerPlaylist().id);
        assertNotNull(host.last(Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void showsATracksInfoFromItsTagsOrItsTitleAndPathOrAToast() throws Exception {
        String[] files = savePlaylist(Audioplayer_1618813540_046f3a0f8a.class);
        AudioplayerActivity screen = open(Audioplayer_1618813540_046f3a0f8a.class);
        cacheTrack(files[0], "Riff", "The Band", "Live", "Metal");
        // Waits until the screen's cache file has been written before caching the next track.
        host.await(() -> host.app.getFileStreamPath("Audioplayer_1618813540_046f3a0f8a.cache").exists());
        cacheTrack(files[2]);

        // A cached track with tags shows the playlist title "A" rather than the tag title "Riff",
        // then artist, album and genre, then the URL.
        assertEquals("A\nThe Band\nLive\nMetal\n" + files[0], info(screen, 0));
        // A track that is not cached shows only its title and URL.
        assertEquals("B\n" + files[1], info(screen, 1));
        // A cached track whose tags can't be read shows no dialog, only the toast.
        assertEquals(null, info(screen, 2));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherScreensShowACachedTracksInfo() throws Exception {
        List<Class<? extends AudioplayerActivity>> others = Arrays.asList(Audioplayer_1618815601_76bb3b2099.class,
                Audioplayer_1618816398_64afb1258b.class, Audioplayer_1618887526_25ee80796c.class);
        // The first of these screens shows the tag title "Riff" after "A" and leaves out the
        // genre. The other two match the main screen's format.
        List<String> expected = Arrays.asList("A\nRiff\nThe Band\nLive\n", "A\nThe Band\nLive\nMetal\n", "A\nThe Band\nLive\nMetal\n");
        for (int i = 0; i < others.size(); i++) {
            String[] files = savePlaylist(others.get(i));
            AudioplayerActivity screen = open(others.get(i));
            cacheTrack(files[0], "Riff", "The Band", "Live", "Metal");
            String cacheFile = others.get(i).getSimpleName() + ".cache";
            host.await(() -> host.app.getFileStreamPath(cacheFile).exists());
            assertEquals(expected.get(i) + files[0], info(screen, 0));
            screens.remove(0).destroy();
        }
    }
}
