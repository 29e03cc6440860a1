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

/**
 * This service loads, expands and saves playlists on demand; requests are queued.
 */
public class Audioplayer_1618887526_25ee80796c_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	// The status is kept locally as well as in the preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * so both fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Cache loaded playlist here.
	 */
	private static Playlist sharedPlaylist;
	
	public static final String ACTION_LOAD =
		"com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.action.CANCEL";
    
	public static final String
	    BROADCAST_ERROR = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.broadcast.ERROR",
	    BROADCAST_PLAYLIST_LOADED = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.broadcast.PLAYLIST_LOADED",
	    BROADCAST_PLAYLIST_NOT_LOADED = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	    BROADCAST_PLAYLIST_EXPANDED = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	    BROADCAST_PLAYLIST_SAVED = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager.broadcast.PLAYLIST_SAVED",
	    EXTRA_STATUS = "com.app.fivetrashmetalband.PlaylistManager.extra.STATUS",
	    EXTRA_FILENAME = "com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME",
	    EXTRA_PLAYLIST_ID = "com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID",
	    EXTRA_FILES_RES_ID = "com.app.fivetrashmetalband.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.app.fivetrashmetalband.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.app.fivetrashmetalband.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		
		// Types of tracks for the playlist.
		EXTRA_TRACK_TYPES_RES_ID = "com.app.fivetrashmetalband.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    
		/**
		 * Max age of a playlist to accept it when seeding from storage.
		 */
		EXTRA_MAX_AGE_MILLISECS = "com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS",
    
		/**
		 * Whether to save a playlist after expanding it.
		 */
		EXTRA_SAVE_AFTER_EXPANDING = "com.app.fivetrashmetalband.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

		PREFS_TAG = "com.app.fivetrashmetalband.Audioplayer_1618887526_25ee80796c.PlaylistManager",
		PREFKEY_STATUS = "STATUS";
	
	public Audioplayer_1618887526_25ee80796c_PlaylistManager()
	{
		super("Audioplayer_1618887526_25ee80796c_PlaylistManager");
	}
	
	/**
	 * Reads the status from the preferences, so it reflects the last status any instance
	 * committed.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Get the playlist that was shared from an earlier operation.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * Retrieve the current status of the service.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		// A default type for the status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Retrieve the status.
		SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1618887526_25ee80796c_PlaylistManager.PREFS_TAG,
			MODE_PRIVATE);
		// The stored string must be a PlaylistStatus name; Enum.valueOf throws
		// IllegalArgumentException for any other value.
		if (prefs != null && prefs.contains(Audioplayer_1618887526_25ee80796c_PlaylistManager.PREFKEY_STATUS))
			// Not an obligatory setting in preferences, but if it's present, give it correct type.
			status = PlaylistStatus.valueOf(prefs.getString(
				Audioplayer_1618887526_25ee80796c_PlaylistManager.PREFKEY_STATUS,
				PlaylistStatus.UNKNOWN.name()
			));
		
		return status;
	}
	
	/**
	 * Has loading of a playlist not completed yet?
	 * @param context Used to access preferences.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as both loading and saving, since an expand request can end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Has saving of a playlist not completed yet?
	 * @param context Used to access preferences.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// See isLoading: EXPANDING is reported here too.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Set the shared playlist.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist,
		         filesPlaylist;
		Intent broadcast;
		String action, // Constant.

			filename, // Misc.

			// Resources for the playlist files.
			fileRefs[], fileTitles[], fileDescs[], trackTypeDefs[];
	
		
		// A null intent has no action, so there is nothing to handle.
		if (intent == null) return;
		
		action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) // Load the playlist.
		{
			// The status is committed before the work starts, so isLoading sees it from other
			// components meanwhile.
			this.setStatus(PlaylistStatus.LOADING);
			
			// Without EXTRA_MAX_AGE_MILLISECS the limit below defaults to 86400000 ms = 24 × 60 ×
			// 60 × 1000, one day; createLoadIntent passes 0, which means no limit.
			filename = intent.getStringExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_FILENAME);

			// Get number of milliseconds used to determine when a playlist is not to be accepted anymore.
			long maxAgeInMS = intent.getLongExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			
			// Null and empty filenames are rejected; broadcastError then leaves the filename extra
			// out.
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else // Seed the playlist from storage.
			{
				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING),
				// which the NOT_LOADED broadcast reports.
				playlist = this.loadPlaylist(filename, maxAgeInMS);
				
				// Abort if the service, the loader or the expander was cancelled while seeding.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				    (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// A cancel takes priority even if a playlist was loaded; it is then neither
					// shared nor broadcast.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) // If the playlist was loaded, broadcast it.
				{
					if (playlist != null)
					{
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Shared before broadcasting, so receivers can fetch it with
						// getSharedPlaylist.
						sharedPlaylist = playlist;
						
						// Attach the filename the playlist was loaded from.
						broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_FILENAME, filename);
						
						// Attach the ID of the loaded playlist.
						broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						
						// Broadcast the playlist back to the activity.
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else // Broadcast if there was no playlist in storage or it has expired.
				{
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_STATUS, status.name());
					broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_FILENAME, filename);
					
					// Broadcast the status of fetching the saved playlist. Ignore whether it was sent or not.
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) // Expand a playlist.
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Keep the playlist that will be expanded locally.
			// The expanded playlist will be stored in the static shared playlist field.
			playlist = sharedPlaylist;
			
			if (playlist == null) // No shared playlist.
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Inform the app of the the error.
				this.broadcastError(null, null);
			}
			else
			{
				// The ID is captured now so the error broadcasts below can carry it.
				String playlistID = playlist.id,
				       filenameToSave;
				// The expanded playlist, if expanding succeeds.
				filesPlaylist = null;
				
				// Retrieve the resources identifying the files, titles and descriptions.
				int fileRefsID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titleRefsID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descRefsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypeDefsID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Filename to save the expanded playlist to.
				filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; if saving is also requested, savePlaylist then
				// rejects it and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filenameToSave);
				// Also only save if the caller has requested it.
				saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Check if the expansion hasn't been cancelled.
				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Inform the UI of the cancelled expansion.
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					// Each resource ID defaults to 0 when its extra is missing;
					// Resources.getStringArray throws Resources.NotFoundException for an ID that
					// does not exist.
					Resources resources = this.getResources();
					
					if (resources != null)
					{
						// Kept in the field before building, so onStartCommand and onDestroy can
						// cancel it while it runs.
						this.playlistExpander = new Playlist.PlaylistExpander(
							// The same playlist ID.
							playlist.id,
							playlist.name
						);
						if (this.playlistExpander != null)
						{
							// Get the text resources.
							fileRefs = resources.getStringArray(fileRefsID);
							fileTitles = resources.getStringArray(titleRefsID);
							fileDescs = resources.getStringArray(descRefsID);
							// Also the types of the tracks in the playlist.
							trackTypeDefs = resources.getStringArray(trackTypeDefsID);
							
							// Setup the playlist expander from the source playlist.
							this.playlistExpander.source = playlist.source;
							this.playlistExpander.version = playlist.version;
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.settings = playlist.settings;
							
							// Create a playlist based on the provided files.
							filesPlaylist = this.playlistExpander.expand(
								fileRefs, fileTitles, fileDescs, trackTypeDefs
							).build();
						}
					}
				}
		
				// Check if the thread wasn't cancelled, so we may store the results.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					// Cancellation is checked after building, so a cancelled expansion discards
					// its result even if one was built.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Inform the UI of the cancelled expansion.
					this.broadcastError(null, playlistID);
				}
				else if (filesPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know the expanded playlist.
					AudioService.playlistExpanded(filesPlaylist);
					
					if (filesPlaylist != null) // Track the successfully expanded playlist.
					{
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as the shared one; a later
						// ACTION_SAVE writes this one.
						sharedPlaylist = filesPlaylist;
						// Provide the next activity with the ID of the expanded playlist.
						broadcast.putExtra(EXTRA_PLAYLIST_ID, filesPlaylist.id);
						// Broadcast the expanded playlist back to the activity.
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// If saving after expanding was asked, save the expanded playlist to the given file.
					if (saveAfterExpanding)
					{
						// savePlaylist moves the status on from EXPANDED to SAVING, then SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						savePlaylist(filesPlaylist, filenameToSave);
					}
				}
				else
				{
					// An error occurred while expanding the playlist.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistID);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) // Save.
		{
			this.setStatus(PlaylistStatus.SAVING);
			// If nothing is shared yet, savePlaylist receives null and broadcasts ERROR_SAVING.
			this.savePlaylist(
				// Save the locally stored playlist.
				Audioplayer_1618887526_25ee80796c_PlaylistManager.sharedPlaylist,
				intent.getStringExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_FILENAME)
			);
		}
		else if (ACTION_CANCEL.equals(action)) // Cancel.
		{
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// cancel reaches a job that is already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			// Stop a running loader or expander as well.
			if (this.playlistLoader != null)
				this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			
			// Stopping the service runs onDestroy, which cancels a loader or expander that is
			// still running or pending.
			this.stopSelf();
		}
		
		// The super call queues every intent, CANCEL included; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Only cancel the service if it wasn't saving.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null)
		{
			// Only a loader that is still running or pending is marked cancelled.
			if (this.playlistLoader.isRunning() || this.playlistLoader.isPending())
			{
				this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Create an intent so a load request is queued with the playlist manager.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent names this class explicitly, so the request goes to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618887526_25ee80796c_PlaylistManager.class);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
		);
		// A max age of 0 accepts seeded playlists of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the playlist from storage.
	 */
	private Playlist loadPlaylist(String filenameToLoad, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load starts, so the time spent loading does not count toward the
				// playlist's age.
				long milliSecsOnLoad = System.currentTimeMillis(),
					 milliSecsOnSeed,
					 diff;
				
				playlistLoader.load(this, filenameToLoad);
				
				// Get the creation time of the playlist to see if it isn't stale.
				milliSecsOnSeed = playlistLoader.timestamp;
				// Example with maxAge 86400000: saved 90000000 ms ago gives diff > maxAge, so
				// STALE. A negative diff (timestamp in the future) is STALE too. With maxAge 0
				// nothing is stale.
				diff = milliSecsOnLoad - milliSecsOnSeed;

				// Check age of the playlist to determine its relevance.
				// Max age > 0 because if it's 0, there is no age limit.
				boolean isStale = (diff < 0 || diff > maxAgeMilliSecs) && maxAgeMilliSecs > 0;
				if (playlistLoader.isCancelled())
				{
					// Cancelled: no playlist is returned.
				}
				else if (playlistLoader.hasFailed())
				{
					// Loading failed: no playlist is returned.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (isStale)
				{
					// Don't seed the playlist if it's older than the safe age limit.
					setStatus(PlaylistStatus.STALE);
				}
				else // Return the loaded playlist.
				{
					// FRESH is set only after the playlist has been obtained from the loader.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is an IOException subclass, so this catch must come before
				// the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save the playlist to storage.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (playlistToSave != null &&
			filenameToSave != null && !("".equals(filenameToSave)))
		{
			// Save the playlist.
			setStatus(PlaylistStatus.SAVING);
			
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filenameToSave);
					setStatus(PlaylistStatus.SAVED);
					
					// The saved broadcast is sent only after SAVED has been committed.
					broadcastPlaylistSaved(filenameToSave);
					
					// Nothing else to do.
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		// Reached for invalid arguments and when save throws; only success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSave, null);
	}
	
	/**
	 * Broadcast an error event. Extras given as null are left out.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audioplayer_1618887526_25ee80796c_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so setStatus must run before calling this.
		broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Audioplayer_1618887526_25ee80796c_PlaylistManager.EXTRA_FILENAME, filename);
		
		// Broadcast the saved playlist's filename. Ignore whether it was sent or not.
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Persisted because the static isLoading, isSaving and isExpanding read the preferences,
		// not this field.
		saveStatus(PREFKEY_STATUS, status);
	}
	
    public static String getNamePrefix()
    {
        // Example: PREFS_TAG followed by "." as a namespace for keys.
        return PREFS_TAG + ".";
    }

	/**
	 * Save the status in the preferences.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1618887526_25ee80796c_PlaylistManager.PREFS_TAG, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Save the status.
				editor.putString(key, status.name());
				
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}
}
