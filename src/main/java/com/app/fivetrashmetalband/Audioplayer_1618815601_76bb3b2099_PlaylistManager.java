/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, driven
 * by intents whose action strings all start with getActionPrefix(). Each job records its progress
 * through setStatus, which keeps the status in a field and also commits it to private
 * SharedPreferences, so the static getIs... helpers can read it from any ContextWrapper without a
 * service instance. Results go out as local broadcasts. A successful load or expand first stores
 * the playlist in the static currentPlaylist, which a later EXPAND or SAVE takes as its input. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it sets the flag and
 * cancels the live loader and expander.
 */
package com.app.fivetrashmetalband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618815601_76bb3b2099_PlaylistManager extends IntentService {
  public static String getActionPrefix() {
    return "com.app.fivetrashmetalband.Audioplayer_1618815601_76bb3b2099.PlaylistManager.";
  }

  /**
   * Builds a LOAD request whose maximum age of 0 makes loadPlaylist accept the saved playlist
   * however old it is, while an intent without this extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1618815601_76bb3b2099_PlaylistManager.class);
    intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    return intent;
  }

  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist;
   * it is replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
   * hence volatile; a save reuses this same field for its loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Mirror of the last value passed to setStatus; broadcasts copy its name into the STATUS extra,
   * so setStatus must run before any broadcast that should report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after a
   * LOAD sees whatever playlist that LOAD stored.
   */
  @Override protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
        // An extra of 0 or less means any age; without the extra the limit is
        // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
        final long maxAgeMillisecs =
                intent.getLongExtra("com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

        Playlist playlist = null;
        // A null or empty name fails at once with ERROR_LOADING; for null, broadcastError leaves
        // the FILENAME extra out.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation wins over any result, even a loaded playlist, and is detected three ways:
          // the flag set by CANCEL, the loader's own state, or an expander left from an earlier
          // EXPAND on this instance.
          if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander !=null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // Reached when the loader failed, the file was missing or the saved copy was too old;
            // loadPlaylist has already set ERROR_LOADING, NOT_FOUND or STALE, which this broadcast
            // reports.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        // Builds a new playlist from the current one's id, name, source, version, description and
        // settings plus four string-array resources (paths, titles, descriptions, track types)
        // named by resource ids in the extras.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        Playlist fromPlaylist = getCurrentPlaylist();
        String playlistId = null;

        if (fromPlaylist != null) {
          playlistId = fromPlaylist.id;
          final int files =
              intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titles =
              intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptions =
              intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypes =
              intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
          // A save follows only when the SAVE_AFTER_EXPANDING extra is true and the filename is
          // not empty; a null filename passes this test and savePlaylist then reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
              "com.app.fivetrashmetalband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // An earlier CANCEL stops the job here, before any resources are read, and returns
          // without the status handling below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlaylist.id);
            return;
          } else if (fromPlaylist != null) {
            final Resources rs = getResources();

            if (rs != null) {
              expander =
                  new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);

              if (expander != null) {
                final String[] filePaths = rs.getStringArray(files);
                final String[] fileTitles = rs.getStringArray(titles);
                final String[] fileDescriptions =
                    rs.getStringArray(descriptions);
                final String[] fileTrackTypes =
                    rs.getStringArray(trackTypes);

                expander.source = fromPlaylist.source;
                expander.version = fromPlaylist.version;
                expander.description = fromPlaylist.description;
                expander.settings = fromPlaylist.settings;

                playlist = expander.expand(filePaths, fileTitles,
                    fileDescriptions, fileTrackTypes).build();
              }
            }
          }

          // The expander may be cancelled from the main thread while expand runs; that outcome is
          // reported instead of the built playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told first; broadcastPlaylistExpanded then makes the result the
              // current playlist.
              AudioService.playlistExpanded(playlist);
              broadcastPlaylistExpanded(playlist);

              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither a
          // filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // Saves whatever currentPlaylist holds now; a null playlist or a missing filename ends in
        // ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Reads the persisted status rather than the field, so it works from any component; an expand
   * counts as loading.
   */
  static boolean getIsLoading(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);

    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean getIsExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as saving, since the expand job may finish with a save.
   */
  static boolean getIsSaving(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);

    return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the saved copy is
   * young enough; every other path returns null, with status set to STALE, ERROR_LOADING or
   * NOT_FOUND, or left at LOADING when the loader was cancelled.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The clock is read before load, so time spent loading does not add to the age. Example:
        // with a one-day limit (86,400,000) and a timestamp 3,600,000 ms before nowMillis, the age
        // is 3,600,000, which passes and gives FRESH; with a positive limit, a timestamp after
        // nowMillis gives a negative age and STALE.
        final long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);

        if ( (! loader.isCancelled()) && ( ! loader.hasFailed())) {
          final long ageMillis =  nowMillis - loader.timestamp;

          // A non-positive maximum age accepts a playlist of any age.
          if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast; the
   * loader field is reused for the save, and onDestroy leaves it alone while status is SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Both copies are updated together: the field feeds this instance's broadcasts, the preference
   * is what the static readers see.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences sp = getSharedPreferences(
        "com.app.fivetrashmetalband.Audioplayer_1618815601_76bb3b2099.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is on disk before the job moves on.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(final String filename,
                                       final Playlist playlist) {
    if (playlist != null) {
      final Intent broadcast = new Intent();

      broadcast.setAction(
          getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current before the broadcast is sent, so a receiver calling
      // getCurrentPlaylist gets it.
      setCurrentPlaylist(playlist);
      broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
      broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcaster.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent broadcast = new Intent();

    broadcast.setAction(
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.STATUS", status.name());
    broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      final Intent broadcast = new Intent();

      broadcast.setAction(
          getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      setCurrentPlaylist(expandedPlaylist);
      broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      broadcaster.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent broadcast = new Intent();

    broadcast.setAction(
        getActionPrefix()
        + "broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Used for every failure and for cancellation; STATUS tells them apart, and FILENAME or
   * PLAYLIST_ID is added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcast = new Intent();

    broadcast.setAction(
        getActionPrefix()
        + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      broadcast.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcaster.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN until a status has been stored; the stored values are enum names written by
   * saveStatus, which valueOf turns back into constants.
   */
  private static PlaylistStatus readStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = cw.getSharedPreferences(
        "com.app.fivetrashmetalband.Audioplayer_1618815601_76bb3b2099.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
              sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  private LocalBroadcastManager broadcaster;
  private volatile boolean cancelled;

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
   * while a job is still running; the CANCEL intent is still passed on and later ignored by
   * onHandleIntent.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A loader that is still pending or running is cancelled unless a save is under way, so a save
   * is not cut off; a live expander is always cancelled.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
      loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1618815601_76bb3b2099_PlaylistManager() {
    super("Audioplayer_1618815601_76bb3b2099_PlaylistManager");
  }
}
