/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and keeps the result in a static playlist shared with the rest of the app. Each request
 * moves a status through a stage such as LOADING, EXPANDING or SAVING to a final state. Every
 * status change is stored in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. Outcomes go out as local broadcasts carrying
 * the filename, the playlist id or the status name. A CANCEL request is acted on at once on the
 * main thread, which flags the running loader or expander.
 */
package com.app.fivetrashmetalband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618813540_046f3a0f8a_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is read and written through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced on each successful load or
     * expansion and is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes status, loader and expander while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so every later request this instance handles
     * sees it as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix of the action and broadcast names used below; the extra keys use a different prefix
     * and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.";
    }

    public Audioplayer_1618813540_046f3a0f8a_PlaylistManager() {
        super("Audioplayer_1618813540_046f3a0f8a_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i_load = new Intent(
                "com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1618813540_046f3a0f8a_PlaylistManager.class);
        i_load.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
        i_load.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i_load;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is reported through this manager; onCreate runs before onHandleIntent, so
        // it is set before any request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here rather than in onHandleIntent because the worker thread takes requests
            // one at a time, and a queued cancel would only run after the load or expansion it
            // should stop.
            if ("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Only a loader or expander already stored in its field is reached; the request on
                // the worker thread then sees the flags and reports a cancelled result.
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, so onHandleIntent receives it too and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so destruction does not interrupt a
        // save; any other pending or running load, and any pending or running expansion, is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Returns null when the loader was cancelled or failed after load, or when the file
     * is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL arriving on the main thread can reach it during load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // No playlist from a cancelled or failed loader; onHandleIntent reports the
                // cancelled one as a cancelled load.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                long lastModified = loader.timestamp;
                long delta = now - lastModified;

                // Any age is accepted when maxAgeMillisecs is 0 or less. Example: now 10000 and
                // timestamp 4000 give delta 6000, accepted with a maximum of 8000 and STALE with
                // 5000; a timestamp after now makes delta negative, which is also STALE.
                if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.playlistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException fnfe) {
                // No exception escapes; each failure becomes a status and a null result, which
                // onHandleIntent reports.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other components replace the shared playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all end in
        // ERROR_SAVING and an error broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a saving loader and, with status
            // SAVING, does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);

                return;
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager", ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is in place before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager", ContextWrapper.MODE_PRIVATE);

        // A missing key gives UNKNOWN; valueOf throws IllegalArgumentException for a string that
        // is not a PlaylistStatus name, and saveStatus only writes names taken from the enum.
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Keeps the in-memory copy used in broadcasts and the stored copy read by the static checks in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure happened, for example ERROR_SAVING
        // or CANCELLED_EXPANDING; the filename and playlist id are added only when non-null.
        intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as saving here, as it does as loading in isLoading.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename ends the request with ERROR_LOADING before any file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result: a playlist that did load is reported only as
                // CANCELLED_LOADING and never becomes current. The expander check also covers an
                // expander left in the field by an earlier EXPAND request.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);

                    return;
                }
                else if (playlist == null) {
                    // Sent for a stale, missing or unreadable file; the status extra says which
                    // one, and currentPlaylist keeps its old value.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

                if (playlist != null) {
                    Intent intent_broadcast = new Intent();
                    intent_broadcast.setAction("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Becomes the shared playlist before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see it.
                    currentPlaylist = playlist;

                    intent_broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
                    intent_broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent_broadcast);
                }
            }
            else if ("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; without one the request ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    // Each id must name a string array resource; an absent extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.app.fivetrashmetalband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checked before any resource reading, so a cancel that arrived earlier skips
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);

                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Stored in the field so onStartCommand can cancel it while expand
                            // runs; the current playlist's source, version, description and
                            // settings are copied onto it so the built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] sources = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.source = playlist.source;
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                expander.settings = playlist.settings;
                                expandedPlaylist = expander.expand(sources, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is reported as CANCELLED_EXPANDING even if a playlist
                    // was built, and that playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces
                        // currentPlaylist just after.
                        AudioService.playlistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent intent_broadcast = new Intent();
                            intent_broadcast.setAction("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            intent_broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent_broadcast);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVED or ERROR_SAVING, so
                            // EXPANDED is not what remains stored.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    }
                    else {
                        // Reached when resources were unavailable or expand built nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if ("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and does the work; a null current playlist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.app.fivetrashmetalband.Audioplayer_1618813540_046f3a0f8a.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

}
