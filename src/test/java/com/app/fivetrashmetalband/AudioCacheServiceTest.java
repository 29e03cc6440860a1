/*
 * Drives AudioCacheService end to end under Robolectric, against a local TrackServer. Each test
 * gets a fresh server and a new service, created by the host's controller and reached in-process
 * through ServiceBinder.getService. The host records the listed broadcasts, so a test starts work
 * through a method call or a start command, waits with host.await on host.last or on the service's
 * own state, and then checks the extras, files and item statuses. The tests cover single and
 * repeated downloads, no network, cancels, failures, deletes, cache files kept across restarts,
 * merges, and eviction past capacity.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.app.fivetrashmetalband.extra.";
    private static final String CACHE = "com.app.fivetrashmetalband.AudioCache.";

    /**
     * The listened-for actions include FileDownloader's PROGRESS, which carries the byte count of
     * a download.
     */
    private final Host host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.STATUS_CHANGE",
            "com.app.fivetrashmetalband.FileDownloader.broadcast.PROGRESS");
    private TrackServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        controller = host.controller(AudioCacheService.class);
        service = bind(controller);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a ServiceBinder, whose getService hands back the service object itself.
        // The cast is unchecked.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /**
     * Asserts that the request is accepted, then blocks until the service reports the URL cached.
     * Tests that need a track already downloaded call this.
     */
    private void download(String url) {
        assertTrue(service.downloadFile(url));
        host.await(() -> service.isCached(url));
    }

    @Test
    public void downloadsATrackIntoTheCacheOnce() throws Exception {
        String url = server.url("/tracks/one.wav");
        // An immutable pending broadcast with the action "autoplay". The test expects it to be the
        // first broadcast sent through the app once the download ends with AUTOPLAY set.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Starts through the DOWNLOAD action intent rather than downloadFile, so the command path
        // and its extras are covered.
        controller.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        host.await(() -> host.last(CACHE + "broadcast.DOWNLOADED") != null);

        assertEquals(url, host.last(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent progress = host.last("com.app.fivetrashmetalband.FileDownloader.broadcast.PROGRESS");
        // The last PROGRESS reports the full track length in bytes.
        assertEquals(TrackServer.TRACK.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        String path = service.getCachedFilePath(url);
        assertEquals(path, host.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The cached file lies under the service's cache path.
        assertTrue(path.startsWith(service.getCachePath()));
        assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL is still accepted. It is answered with
        // ALREADY_IN_CACHE, with no service started and no foreground notification.
        assertTrue(service.downloadFile(url));
        host.await(() -> host.last(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With no active network, downloadFile returns false and shows no notification.
        // MediaResolver turns this false into ERROR_NO_NETWORK.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(server.url("/tracks/two.wav")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelsARunningDownloadLeavingNoFile() {
        String url = server.url("/slow.wav");
        assertTrue(service.downloadFile(url));
        // Waiting for DOWNLOADING makes sure the cancel reaches a download that is running, while
        // the server still holds the body back.
        host.await(() -> host.last(CACHE + "broadcast.DOWNLOADING") != null);
        service.cancelDownload(url);
        host.await(() -> true);
        // Only after release can the download notice the cancel and end.
        server.release();
        host.await(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        // The STATUS_CHANGE carries the status by name, the same string MediaResolver compares
        // with Status.CANCELLED.name().
        assertEquals("CANCELLED", host.last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertFalse(service.isCached(url));
        String path = service.getCachedFilePath(url);
        assertFalse(new File(path).exists());
        // Neither the cached file nor its ".part" file stays after a cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void failedDownloadsAnswerErrorWithTheirMessage() {
        String missing = server.url("/missing.wav");
        assertTrue(service.downloadFile(missing));
        host.await(() -> host.last(CACHE + "broadcast.ERROR") != null);
        // A 404 becomes this ERROR message, and the FILE extra names the requested URL.
        assertEquals("The server answered 404 Not Found", host.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(missing, host.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));

        // Clearing the recorded broadcasts makes the next wait see only the ERROR of the second
        // request.
        host.broadcasts.clear();
        String page = server.url("/page.html");
        assertTrue(service.downloadFile(page));
        host.await(() -> host.last(CACHE + "broadcast.ERROR") != null);
        // A page sent as text/html is refused as a track. The item is left in ERROR status, and no
        // file is kept.
        assertEquals("The server sent text/html instead of a track", host.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getCachedFilePath(page)).exists());
    }

    @Test
    public void deletesACachedFile() {
        String url = server.url("/tracks/one.wav");
        download(url);
        String path = service.getCachedFilePath(url);
        // The DELETE action runs as start command 2. The DELETED broadcast names the removed path
        // in TO_PATH, and afterwards the file is gone and the URL is no longer cached.
        controller.withIntent(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        host.await(() -> host.last(CACHE + "broadcast.DELETED") != null);
        assertEquals(path, host.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void aSelectedCacheSurvivesARestartOfTheService() {
        String url = server.url("/tracks/one.wav");
        // Selecting a cache file before the download makes the service save the item into that
        // file, shown by the SAVED broadcast.
        service.selectCache("restart.cache");
        download(url);
        host.await(() -> host.last(CACHE + "broadcast.SAVED") != null);
        host.destroy();
        host.broadcasts.clear();
        // After the service is destroyed, registering null under the name means selecting it again
        // has to load from the file.
        AudioCacheService.registerCache("restart.cache", null);

        service = bind(host.controller(AudioCacheService.class));
        // The new service doesn't know the URL until the selected file has been read, which the
        // LOADED broadcast signals.
        assertFalse(service.isCached(url));
        service.selectCache("restart.cache");
        host.await(() -> host.last(CACHE + "broadcast.LOADED") != null);
        assertTrue(service.isCached(url));
        assertTrue(new File(service.getCachedFilePath(url)).exists());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() {
        String url = server.url("/tracks/other.wav");
        service.selectCache("other.cache");
        download(url);
        // Switching to another file saves the first one. The current cache then lacks the URL,
        // while other.cache stays on disk.
        service.selectCache("current.cache");
        host.await(() -> host.last(CACHE + "broadcast.SAVED") != null);
        assertFalse(service.isCached(url));
        assertTrue(host.app.getFileStreamPath("other.cache").exists());

        // The merge loads other.cache into the current cache, deletes the file and unregisters its
        // name. The current name stays registered as an AudioCacheMap.
        service.mergeAndDeleteCache("other.cache");
        host.await(() -> host.last(CACHE + "broadcast.LOADED") != null);
        host.await(() -> !host.app.getFileStreamPath("other.cache").exists());
        assertTrue(service.isCached(url));
        assertEquals(AudioCacheMap.class, AudioCacheService.getCache("current.cache").getClass());
        assertNull(AudioCacheService.getCache("other.cache"));

        // A second merge finds no file and starts no service.
        service.mergeAndDeleteCache("other.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void recordsADownloadOfAnotherCacheFileInThatFile() {
        String url = server.url("/tracks/later.wav");
        service.selectCache("first.cache");
        // Holding the downloader keeps the download from finishing until the selection has moved
        // to second.cache.
        host.hold(FileDownloader.class);
        assertTrue(service.downloadFile(url));
        service.selectCache("second.cache");
        host.await(() -> host.last(CACHE + "broadcast.SAVED") != null);
        host.release(FileDownloader.class);
        host.await(() -> host.last(CACHE + "broadcast.DOWNLOADED") != null);
        // The finished download is not recorded in second.cache, the file selected now.
        assertFalse(service.isCached(url));

        // Clearing first.cache in memory and selecting it again shows the download was written
        // into the file that was selected when it was requested.
        AudioCacheService.registerCache("first.cache", null);
        service.selectCache("first.cache");
        host.await(() -> service.isCached(url));
        assertTrue(new File(service.getCachedFilePath(url)).exists());
    }

    @Test
    public void pastItsCapacityTheCacheDropsItsLowestPriorityItemAndItsFile() {
        String url = server.url("/tracks/one.wav");
        download(url);
        String path = service.getCachedFilePath(url);
        // Adding as many items at priority 1 as the default capacity, on top of the downloaded
        // track, puts the cache one item past capacity. The downloaded track is the one expected
        // to go.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatusWithPriority("key" + i, 1, CacheItem.Status.READY);
        }
        host.await(() -> host.last(CACHE + "broadcast.DELETED") != null);
        // Eviction deletes the track's file and stops tracking it, announced with its URL in
        // FROM_URI. The new items stay.
        assertEquals(url, host.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isTracked(url));
        assertTrue(service.isTracked("key0"));
    }
}
