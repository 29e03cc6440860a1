/*
 * Tests the loader and expander of Playlist directly, outside any manager. A file that parses but
 * holds no playlist marks the loader failed. A loader set to cancelled gives no playlist, and a
 * missing file throws instead. A cancelled expander keeps the tracks it already has and still
 * builds with its name and settings.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader and expander rules that the managers' answers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void contentThatMakesNoPlaylistFailsAndACancelledLoadGivesNone() throws Exception {
        try (FileWriter writer = new FileWriter(context.getFileStreamPath("bad.json"))) {
            // The content is JSON that holds only an id. load returns normally, but hasFailed is
            // set and getPlaylist gives null.
            writer.write("{\"id\": \"x\"}");
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));

        new Playlist.PlaylistLoader(new Playlist("id", "Name")).save(context, "good.json");
        loader = new Playlist.PlaylistLoader();
        // Setting the mode before load is enough to make a good file load as cancelled.
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        loader.load(context, "good.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));

        // A missing file reaches the caller as a FileNotFoundException instead of setting
        // hasFailed.
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("a missing file loaded");
        } catch (FileNotFoundException expected) {
            // A missing file is told apart from one that can't be read.
        }
    }

    @Test
    public void aCancelledExpanderAddsNoMoreTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
        // Settings set on the expander are carried into the playlist that build returns.
        expander.settings = "loud";
        String[] one = {"a"};
        expander.expand(one, one, one, one);
        // The first expand already added track "a". After cancel the second expand adds nothing,
        // so there is exactly one track.
        expander.cancel();
        Playlist playlist = expander.expand(one, one, one, one).build();
        assertEquals(1, playlist.tracks.size());
        assertEquals("loud", playlist.settings);
        assertEquals("Name", playlist.name);
    }
}
