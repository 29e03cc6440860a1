/*
 * Runs the cache's parts on their own under Robolectric. Each test starts a map, downloader or
 * loader directly, then uses host.await to block until a broadcast recorded by the host, or some
 * other condition, shows up before asserting. host.last returns the latest recorded broadcast of
 * an action, and tearDown destroys the host after each test.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the cache jobs rest on: which item the map drops, what merge takes, and the downloader's and loader's edge cases. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    private static final String EXTRA = "com.app.fivetrashmetalband.extra.";
    private static final String DOWNLOADER = "com.app.fivetrashmetalband.FileDownloader.";
    private final Host host = new Host(DOWNLOADER + "broadcast.DOWNLOADING", DOWNLOADER + "broadcast.DOWNLOADED",
            DOWNLOADER + "broadcast.CANCELLED", "com.app.fivetrashmetalband.AudioCacheLoader.broadcast.ERROR");

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void pastCapacityTheOldestOfTheLowestPriorityGoesAndMergeTakesOnlyMissingItems() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of capacity 2 whose callback records each dropped key joined to its success flag.
        // Deleting "a" and its file therefore shows up as "atrue".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, isSuccess) -> deleted.add(key + isSuccess));
        // Only "a" gets a built path and a real file, so its removal has a file to delete.
        map.setPath("a", map.buildPath("http://h/a.wav"));
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getPath("a")).createNewFile());
        // Adding "b" and "c" takes the map to three items, one past capacity. "a", which has no
        // priority set, is expected to be dropped.
        map.setPriority("b", 0);
        map.setPriority("c", 1);
        assertFalse(map.contains("a"));
        // The deletion is waited for rather than asserted at once.
        host.await(() -> !deleted.isEmpty());
        assertEquals("[atrue]", deleted.toString());

        // The merged map holds an ERROR status for "c" and a new item "d".
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("c", CacheItem.Status.ERROR);
        other.setPriority("d", 5);
        map.merge(other);
        // The item "c" that the map already holds keeps its READY status, because merge adds only
        // missing items. Adding "d" takes the map past capacity again, so "b", at priority 0, is
        // dropped.
        assertEquals(CacheItem.Status.READY, map.getStatus("c"));
        assertTrue(map.contains("d"));
        assertFalse(map.contains("b"));
    }

    /**
     * The timestamp extra gives each request an order. The cancel below carries 2, later than the
     * requests' 1.
     */
    private Intent request(String uri, File to, long timestamp) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", to.getPath()).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    @Test
    public void aQueuedDownloadIsCancelledAndAnExistingFileIsNotFetchedAgain() throws Exception {
        try (TrackServer server = new TrackServer()) {
            File slow = new File(host.app.getCacheDir(), "slow.wav");
            File queued = new File(host.app.getCacheDir(), "queued.wav");
            // The first request is for the slow path, which the server holds until release, so the
            // second request is still queued when the cancel arrives.
            host.start(request(server.url("/slow.wav"), slow, 1));
            host.start(request(server.url("/tracks/queued.wav"), queued, 1));
            host.await(() -> host.last(DOWNLOADER + "broadcast.DOWNLOADING") != null);
            host.start(new Intent(DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", server.url("/tracks/queued.wav")).putExtra(EXTRA + "TIMESTAMP", 2L));
            server.release();
            host.await(() -> host.last(DOWNLOADER + "broadcast.CANCELLED") != null);
            // The slow download still completes, but the cancelled queued one never writes its
            // file.
            assertTrue(slow.exists());
            assertFalse(queued.exists());

            File kept = new File(host.app.getCacheDir(), "kept.wav");
            // The target file already exists and holds one byte.
            Files.write(kept.toPath(), new byte[] {1});
            // Clearing the recorded broadcasts keeps the earlier DOWNLOADING from satisfying the
            // null check below.
            host.broadcasts.clear();
            // The URL points at a missing track, yet the test expects DOWNLOADED with no
            // DOWNLOADING and the byte untouched. So a target that already exists is not fetched
            // again.
            host.start(request(server.url("/missing.wav"), kept, 3));
            host.await(() -> host.last(DOWNLOADER + "broadcast.DOWNLOADED") != null);
            assertEquals(1, kept.length());
            assertEquals(null, host.last(DOWNLOADER + "broadcast.DOWNLOADING"));
        }
    }

    @Test
    public void aCacheFileThatIsNotOneAnswersError() throws Exception {
        // A file whose content is not a cache should make the loader broadcast ERROR and register
        // no cache under that name.
        try (FileWriter writer = new FileWriter(host.app.getFileStreamPath("bad.cache"))) {
            writer.write("not a cache\n");
        }
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "bad.cache"));
        host.await(() -> host.last("com.app.fivetrashmetalband.AudioCacheLoader.broadcast.ERROR") != null);
        assertEquals(null, AudioCacheService.getCache("bad.cache"));
    }
}
