package com.app.fivetrashmetalband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1618816398_64afb1258b_PlaylistManager extends IntentService
{

  /**
   * Creates the service and names its worker thread.
   */
  public Audioplayer_1618816398_64afb1258b_PlaylistManager()
  {
    // The name given here becomes the worker thread's name. Intents are handled one at a time on
    // that thread, in the order they were queued.
    super("Audioplayer_1618816398_64afb1258b_PlaylistManager");
  }

  /**
   * The status is persisted in this preferences file so that the static isLoadingOrExpanding-style
   * checks can read it from any context, even with no service instance alive.
   */
  private static final String PREFS_NAME = "com.app.fivetrashmetalband.Audioplayer_1618816398_64afb1258b.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";
  /**
   * Every action and broadcast constant below is this prefix plus a suffix, and getActionPrefix
   * returns it unchanged.
   */
  public static final String ACTION_PLAYLIST = "com.app.fivetrashmetalband.Audioplayer_1618816398_64afb1258b.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PLAYLIST + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PLAYLIST + "action.CANCEL";
  public static final String BROADCAST = ACTION_PLAYLIST + "broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPAND = ACTION_PLAYLIST + "action.EXPAND";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
  private static final String ACTION_SAVE = ACTION_PLAYLIST + "action.SAVE";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

  /**
   * Extras use a separate prefix from actions. Sender and receiver must use these exact keys.
   */
  public static final String EXTRA_PLAYLIST = "com.app.fivetrashmetalband.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_PLAYLIST + "FILENAME";
  public static final String EXTRA_STATUS = EXTRA_PLAYLIST + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST + "PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PLAYLIST + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLIST + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLIST + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLIST + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLIST + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PLAYLIST + "SAVE_AFTER_EXPANDING";

  /**
   * This is static so a loaded playlist outlives the service instance, which IntentService stops
   * once its queue is empty.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This is set in onCreate. Every broadcast helper dereferences it, so no intent may be handled
   * before onCreate has run.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster = null;
  
  /**
   * Creates an intent that asks this service to load the given playlist file
   * without an age limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618816398_64afb1258b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero disables the staleness check, because loadPlaylist tests the age only when
    // the limit is positive.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Processes the playlist loading action.
   *
   * @param filename
   *   the name of the playlist file to load.
   *
   * @param maxAgeMillisecs
   *   an age limit in milliseconds; when positive, an older file is treated as stale
   *   and no playlist is returned.
   *
   * @return the loaded playlist, or null if it could not be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      // Every path through the body ends in break, so the read is attempted exactly once.
      for (;;)
      {
        try
        {
          // The time is taken before reading so that the read's own duration is not counted as
          // file age.
          long now = System.currentTimeMillis();
          loader.load(this, filename);

          // If the loader was cancelled or failed without throwing, null is returned. A failure
          // sets ERROR_LOADING; on cancel the status stays LOADING.
          if (!loader.isCancelled() && !loader.hasFailed())
          {
            // For example, with a 24-hour limit of 86,400,000 ms, an age of 90,000,000 ms is
            // stale. A negative age (a timestamp later than now) is stale too.
            long age = now - loader.timestamp;

            if (maxAgeMillisecs > 0)
              if (age < 0 || age > maxAgeMillisecs)
              {
                // The playlist stays null, so the caller broadcasts NOT_LOADED carrying STALE.
                setStatus(PlaylistStatus.STALE);
                break;
              }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent makes it current and
            // broadcasts it.
            AudioService.playlistLoaded(playlist);
          }
          else if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);

          break;
        }
        catch (FileNotFoundException e)
        {
          // FileNotFoundException is an IOException, so it must be caught first. This lets
          // receivers tell NOT_FOUND apart from ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
          break;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
          break;
        }
      }
    }

    return playlist;
  }

  /**
   * Retrieve the action prefix for the {@link Audioplayer_1618816398_64afb1258b_PlaylistManager} that is used to prefix all broadcast actions.
   *
   * @return a String containing the standard action prefix for this {@link Audioplayer_1618816398_64afb1258b_PlaylistManager}
   */
  public static String getActionPrefix()
  {
    return ACTION_PLAYLIST;
  }

  /**
   * Assign the current playlist.
   *
   * @param playlist
   *   a reference to the playlist.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Process the save playlist action.
   *
   * @param playlist
   *   the {@link Playlist} to save.
   *
   * @param filename
   *   the name of the playlist file.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null or empty filename, or no playlist, is reported as ERROR_SAVING without attempting a
    // write.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field. While the status is SAVING, onDestroy leaves this loader
      // alone.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);        
        }
      }
    }
  }

  /**
   * Set the processing status for this playlist manager, and store it in shared preferences.
   *
   * @param status
   *   the {@link PlaylistStatus} to assign.
   */
  private void setStatus(PlaylistStatus status)
  {
    // The field feeds this instance's broadcasts, while the persisted copy is what the static
    // checks read.
    this.status = status;
    saveStatus(PREFS_KEY_STATUS, status);
  }

  /**
   * Broadcast intent when a playlist has been saved.
   *
   * @param filename
   *   the name of the playlist file.
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Save the status in the {@link ContextWrapper} using shared preferences.
   *
   * @param key
   *   the preference key under which the status is saved
   *
   * @param status
   *   the value of the status to save
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if(editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call right after this sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error intent with playlist data.
   *
   * @param filename
   *   the name of a playlist file.
   *
   * @param playlistID
   *   the ID of the current playlist.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which operation failed and why.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Check whether the playlist manager is currently expanding a playlist.
   *
   * @param context
   *   the owning {@link ContextWrapper}.
   *
   * @return true if the playlist manager is currently expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Get the current playlist.
   *
   * @return a reference to the current playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Check whether the playlist manager is loading or expanding a playlist.
   *
   * @param context
   *   the owning {@link ContextWrapper}.
   *
   * @return true if the playlist manager is loading or expanding a playlist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Check whether the playlist manager is saving or expanding a playlist.
   *
   * @param context
   *   the owning {@link ContextWrapper}.
   *
   * @return true if the playlist manager is saving or expanding the playlist.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Read the playlist status from the {@link ContextWrapper}'s preferences.
   *
   * @param context
   *   the owning {@link ContextWrapper}.
   *
   * @return the current {@link PlaylistStatus}.
   */
  private static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // This must run before onHandleIntent, since every broadcast goes through it.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader used for saving is not cancelled. Only loading and expansion are stopped when the
    // service is destroyed.
    if (status != PlaylistStatus.SAVING && loader != null)
      if (loader.isPending() || loader.isRunning())
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    
    if (expander != null)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86,400,000 ms (24 hours) applies only when the extra is absent.
        // createLoadIntent always passes 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

        else
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          
          // Cancellation wins over a loaded result: the playlist is neither made current nor
          // broadcast as loaded.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }

          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is made current before broadcasting, so receivers calling
              // getCurrentPlaylist see it.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        Playlist playlist = currentPlaylist;
        String playlistID = null;

        if(playlist != null)
        {
          playlistID = playlist.id;
          // A missing resource id extra reads as 0.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          
          // Only an empty filename turns saving off. A null filename still reads the flag, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }

          else
          {
            if (playlist != null)
            {
              Resources res = getResources();
              
              if (res != null)
              {
                // The expander gets the id and title here. The other metadata is copied below so
                // the expanded playlist keeps them.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                if (expander != null)
                {
                  String[] filenames = res.getStringArray(filesResID);
                  String[] titles = res.getStringArray(titlesResID);
                  String[] descriptions = res.getStringArray(descriptionsResID);
                  String[] trackTypes = res.getStringArray(trackTypesResID);
                  expander.source = playlist.source;
                  expander.version = playlist.version;
                  expander.description = playlist.description;
                  expander.settings = playlist.settings;
                  expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                }

              }
            }
          }

          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }

          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which becomes current just after.
            AudioService.playlistExpanded(expandedPlaylist);
            playlist = expandedPlaylist;

            if(playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
            // ERROR.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }

          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }

        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      }

      else if (ACTION_SAVE.equals(action))
      {
        // SAVING is set before the work starts, so onDestroy will not cancel the loader during the
        // write.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
        ;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        // onStartCommand runs on the main thread before the intent is queued, so a load or
        // expansion already running on the worker thread sees the cancel at once.
        cancelled = true;

        if (loader != null)
          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

        if (expander != null)
          expander.cancel();

        // Stopping also triggers onDestroy, which repeats the cancellation for any pending or
        // running work.
        stopSelf();
      }
    }
    
    // The super call queues the intent. A CANCEL intent later reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
