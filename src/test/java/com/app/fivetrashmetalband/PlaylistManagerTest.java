/*
 * Runs each of the five playlist managers through the same jobs: LOAD, SAVE, EXPAND and CANCEL,
 * plus the status checks. Every job starts an intent through Host and waits for the local
 * broadcast the manager answers with. Each Manager row supplies what differs: its service class,
 * action prefix, accessors for its static playlist and three status predicates. The static
 * playlist is shared state, so setUp and the helpers clear it to null. That way a later LOAD shows
 * the playlist came from the file.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The five playlist managers, each through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys take this fixed prefix for every manager, while actions and broadcasts take the
     * manager's own prefix.
     */
    private static final String EXTRA = "com.app.fivetrashmetalband.PlaylistManager.extra.";

    /** What differs between the managers: their class, action prefix, static playlist and status checks. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        /**
         * The checks are in constructor order: loading, saving, expanding. The columns of the
         * expected table in statusChecksFollowTheStoredStatus match this order.
         */
        final List<Predicate<ContextWrapper>> checks;

        /**
         * Arrays.asList wraps the varargs array itself, so the three predicates keep the order
         * they were passed in.
         */
        @SafeVarargs
        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> get, Consumer<Playlist> set,
                Predicate<ContextWrapper>... loadingSavingExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.get = get;
            this.set = set;
            this.checks = Arrays.asList(loadingSavingExpanding);
        }

        /**
         * The "{0}" test name uses this, so each run is named after its manager class.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each row is one manager. The runner builds a test instance per row and runs every test
     * method on it.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {new Manager(Audioplayer_1618810024_4166492e01_PlaylistManager.class, Audioplayer_1618810024_4166492e01_PlaylistManager.getPrefix(),
                    Audioplayer_1618810024_4166492e01_PlaylistManager::getLoadedPlaylist, Audioplayer_1618810024_4166492e01_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1618810024_4166492e01_PlaylistManager::isLoading, Audioplayer_1618810024_4166492e01_PlaylistManager::isSaving,
                    Audioplayer_1618810024_4166492e01_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1618813540_046f3a0f8a_PlaylistManager.class, Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix(),
                    Audioplayer_1618813540_046f3a0f8a_PlaylistManager::getCurrentPlaylist, Audioplayer_1618813540_046f3a0f8a_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1618813540_046f3a0f8a_PlaylistManager::isLoading, Audioplayer_1618813540_046f3a0f8a_PlaylistManager::isSaving,
                    Audioplayer_1618813540_046f3a0f8a_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1618815601_76bb3b2099_PlaylistManager.class, Audioplayer_1618815601_76bb3b2099_PlaylistManager.getActionPrefix(),
                    Audioplayer_1618815601_76bb3b2099_PlaylistManager::getCurrentPlaylist, Audioplayer_1618815601_76bb3b2099_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1618815601_76bb3b2099_PlaylistManager::getIsLoading, Audioplayer_1618815601_76bb3b2099_PlaylistManager::getIsSaving,
                    Audioplayer_1618815601_76bb3b2099_PlaylistManager::getIsExpanding)},
            {new Manager(Audioplayer_1618816398_64afb1258b_PlaylistManager.class, Audioplayer_1618816398_64afb1258b_PlaylistManager.getActionPrefix(),
                    Audioplayer_1618816398_64afb1258b_PlaylistManager::getCurrentPlaylist, Audioplayer_1618816398_64afb1258b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1618816398_64afb1258b_PlaylistManager::isLoadingOrExpanding, Audioplayer_1618816398_64afb1258b_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1618816398_64afb1258b_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1618887526_25ee80796c_PlaylistManager.class, Audioplayer_1618887526_25ee80796c_PlaylistManager.getNamePrefix(),
                    Audioplayer_1618887526_25ee80796c_PlaylistManager::getSharedPlaylist, Audioplayer_1618887526_25ee80796c_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1618887526_25ee80796c_PlaylistManager::isLoading, Audioplayer_1618887526_25ee80796c_PlaylistManager::isSaving,
                    Audioplayer_1618887526_25ee80796c_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private final Host host;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
        // The five answer actions are built from the prefix: prefix P gives "P" +
        // "broadcast.PLAYLIST_LOADED" and so on. answer() relies on these being recorded.
        this.host = new Host(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED", manager.prefix + "broadcast.ERROR");
    }

    @Before
    public void setUp() {
        // The playlist is static, so it is cleared to null so that a playlist left by an earlier
        // test or manager is not seen.
        manager.set.accept(null);
        // Creating the service up front means every later start reuses this one instance.
        host.controller(manager.type);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private Intent action(String name) {
        // The explicit component lets Host.start find the class. The non-null action keeps Host
        // from skipping the intent as a bind.
        return new Intent(manager.prefix + "action." + name, null, host.app, manager.type);
    }

    /** Sends the intent and returns the manager's answer. */
    private Intent answer(Intent intent) {
        // Clearing first makes the wait below end on this intent's answer. Only the first
        // broadcast is returned; a second answer is ignored here.
        host.broadcasts.clear();
        host.start(intent);
        host.await(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    private void assertAnswer(String action, String status, Intent answer) {
        assertEquals(manager.prefix + "broadcast." + action, answer.getAction());
        // Successful answers carry no status, so callers pass null, as saved() does for
        // PLAYLIST_SAVED.
        assertEquals(status, answer.getStringExtra(EXTRA + "STATUS"));
    }

    private void saved(String filename) {
        manager.set.accept(new Playlist("id-1", "Live"));
        assertAnswer("PLAYLIST_SAVED", null, answer(action("SAVE").putExtra(EXTRA + "FILENAME", filename)));
        // The playlist is cleared after saving, so a following LOAD can only get it from the file.
        manager.set.accept(null);
    }

    @Test
    public void loadsASavedPlaylistUnlessStaleMissingOrUnnamed() throws Exception {
        saved("live.json");
        Intent loaded = answer(action("LOAD").putExtra(EXTRA + "FILENAME", "live.json"));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("live.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Live", manager.get.get().name);

        // The file is at least 20 ms old by now, older than the 10 ms maximum age, so the LOAD
        // below answers STALE.
        Thread.sleep(20);
        assertAnswer("PLAYLIST_NOT_LOADED", "STALE", answer(action("LOAD").putExtra(EXTRA + "FILENAME", "live.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertAnswer("PLAYLIST_NOT_LOADED", "NOT_FOUND", answer(action("LOAD").putExtra(EXTRA + "FILENAME", "none.json")));
        // An empty file name gets an ERROR answer, not the PLAYLIST_NOT_LOADED a missing file
        // gets.
        assertAnswer("ERROR", "ERROR_LOADING", answer(action("LOAD").putExtra(EXTRA + "FILENAME", "")));

        try (OutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that exists but is not a playlist is answered PLAYLIST_NOT_LOADED like a missing
        // one. The ERROR_LOADING status tells the two apart.
        assertAnswer("PLAYLIST_NOT_LOADED", "ERROR_LOADING", answer(action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json")));
    }

    @Test
    public void expandsFromTheArraysAndSavesTheResult() {
        // setUp left no playlist and no arrays are given, so expanding fails.
        assertAnswer("ERROR", "ERROR_EXPANDING", answer(action("EXPAND")));

        manager.set.accept(new Playlist("id-2", "Demo"));
        host.broadcasts.clear();
        // With SAVE_AFTER_EXPANDING the manager answers twice, EXPANDED then SAVED, so this waits
        // for two broadcasts instead of using answer().
        host.start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.files).putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "demo.json"));
        host.await(() -> host.broadcasts.size() == 2);
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(0).getAction());
        assertEquals("id-2", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", host.broadcasts.get(1).getAction());
        // The manager hands this very playlist object to AudioService, not a copy.
        assertSame(manager.get.get(), AudioService.playlist);

        // The playlist is cleared and demo.json reloaded, to check that the expanded tracks
        // survived saving.
        manager.set.accept(null);
        answer(action("LOAD").putExtra(EXTRA + "FILENAME", "demo.json"));
        List<String> titles = new ArrayList<>();
        for (AudioItem track : manager.get.get().tracks) {
            titles.add(track.title);
        }
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.titles)), titles);
        // The third track's path must be the third entry of the files array, so that array needs
        // at least three entries.
        assertEquals(host.app.getResources().getStringArray(R.array.files)[2], manager.get.get().tracks.get(2).path);
    }

    @Test
    public void savesTheCurrentPlaylistOrAnswersErrorWithNone() {
        saved("saved.json");
        // saved() left the playlist null, so a second SAVE has nothing to write and answers
        // ERROR_SAVING.
        assertAnswer("ERROR", "ERROR_SAVING", answer(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
    }

    @Test
    public void aLoadQueuedBehindACancelIsCancelled() {
        saved("live.json");
        // host.start does not wait, so the LOAD below is queued behind this CANCEL and handled
        // after it.
        host.start(action("CANCEL"));
        assertAnswer("ERROR", "CANCELLED_LOADING", answer(action("LOAD").putExtra(EXTRA + "FILENAME", "live.json")));
        // The cancelled load must not set a playlist.
        assertSame(null, manager.get.get());
    }

    @Test
    public void statusChecksFollowTheStoredStatus() {
        // The preferences name is the prefix without its last character.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        String[] statuses = {"LOADING", "SAVING", "EXPANDING", "FRESH"};
        // Rows follow the statuses and columns follow the checks. EXPANDING makes all three checks
        // true; FRESH makes all three false.
        boolean[][] expected = {{true, false, false}, {false, true, false}, {true, true, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the checks below read the new status at once.
            host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", statuses[i]).commit();
            for (int check = 0; check < 3; check++) {
                assertEquals(statuses[i] + " check " + check, expected[i][check], manager.checks.get(check).test(host.app));
            }
        }
    }
}
