/*
 * Runs playlist work on a background queue: loading a playlist from a file, expanding the
 * in-memory playlist with track data from string-array resources, and saving it back to a file.
 * Each step records a PlaylistStatus in both a field and SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can poll progress from outside the service. Results
 * go out as local broadcasts whose actions start with getPrefix(). LOAD stores its result in the
 * static loadedPlaylist, which EXPAND reads and replaces and SAVE writes to disk, so EXPAND and
 * SAVE depend on an earlier successful LOAD in the same process. CANCEL is acted on in
 * onStartCommand, because onHandleIntent handles intents one at a time.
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

public class Audioplayer_1618810024_4166492e01_PlaylistManager extends IntentService
{
	/*
Playlist management service.
*/
public Audioplayer_1618810024_4166492e01_PlaylistManager()
	{
	// The name passed to IntentService names its worker thread, on which onHandleIntent runs.
	super("Audioplayer_1618810024_4166492e01_PlaylistManager");
	}

/**
 * Set when a cancel request has been received.
 */
private volatile boolean cancelled;
/**
 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
 * sendError copies its name into every error broadcast.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Set in onCreate, which runs before any intent is handled, so each send method can use it without
 * a null check.
 */
private LocalBroadcastManager broadcaster;

/*
In memory only; not saved to disk or passed around in Intents.
*/
private static Playlist loadedPlaylist;

/**
 * Creates an Intent to load a new playlist from the specified path
 * @param context The Activity or Service from which to load the playlist.
 * @param fileNamePath The path to load the playlist from.
 * @return The Intent ready to be passed to startService().
 */
static Intent createLoadIntent(Context context, String fileNamePath)
	{
	// The action is getPrefix() plus "action.LOAD", the string onHandleIntent matches.
	Intent loadIntent = new Intent("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager.action.LOAD", null, context, Audioplayer_1618810024_4166492e01_PlaylistManager.class);
	/*
	Extra to hold path to the playlist to load.
	*/
	loadIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", fileNamePath);
	/*
	Extra to hold the maximum age of the cached playlist after which it is
	considered stale; 0 means no limit.
	*/
	loadIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return loadIntent;
	}

/**
 * Broadcast actions are built as this prefix plus "broadcast." plus a name, for example the prefix
 * followed by "broadcast.PLAYLIST_SAVED".
 */
public static String getPrefix()
	{
	return "com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01" + "." + "PlaylistManager" + ".";
	}

/**
 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
 * cancel a running load; savePlaylist also reuses this field for saving.
 */
private volatile Playlist.PlaylistLoader playlistLoader;

/**
 * Same sharing as playlistLoader; holds the expander of the most recent EXPAND so CANCEL can stop
 * it mid-run.
 */
private volatile Playlist.PlaylistExpander playlistExpander;

/**
 * Reads the last status committed by setStatus, returning UNKNOWN if nothing has been stored yet;
 * the stored string must exactly match a PlaylistStatus constant name for valueOf to accept it.
 */
private static PlaylistStatus readStatus(final ContextWrapper activity)
	{
	PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPreferences = activity.getSharedPreferences("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager", MODE_PRIVATE);
	if (sharedPreferences != null)
		{
		if (sharedPreferences.contains("STATUS"))
			{
			String enumName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnValue = PlaylistStatus.valueOf(enumName);
			}
		}

	return returnValue;
	}

/**
 * Returns null on cancel, failure, stale age or exception. A failure without an exception sets
 * ERROR_LOADING; on cancel the status is left as the caller set it, usually LOADING.
 */
private Playlist loadPlaylist(final String filePath, final long maxAge)
	{
	Playlist returnValue = null;
	try
		{
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
			{
			// The time is taken before the load, so the age measures how old the file's timestamp
			// was when loading began.
			long timeNow = System.currentTimeMillis();
			this.playlistLoader.load(this, filePath);
			boolean canceled = playlistLoader.isCancelled();
			boolean failed = playlistLoader.hasFailed();
			if ((canceled == false) && (failed == false))
				{
				long playlistCreationTime = playlistLoader.timestamp;
				long age = timeNow - playlistCreationTime;
				// A maxAge of zero or below accepts any age. Example: maxAge 86400000 and a
				// timestamp 5000 ms before timeNow gives age 5000, which is accepted; a timestamp
				// after timeNow gives a negative age, which is treated as stale.
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
					// AudioService is told about the playlist here, before onHandleIntent decides
					// whether to broadcast it, so it is notified even if a cancel arrives
					// afterwards.
					returnValue = playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(returnValue);
					}
				else
					{
					this.setStatus(PlaylistStatus.STALE);
					}
				}
			else if (failed)
				{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
	catch (FileNotFoundException e)
		{
		this.setStatus(PlaylistStatus.NOT_FOUND);
		}

	catch (IOException e)
		{
		e.printStackTrace();

		this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

	return returnValue;
	}

private void sendPlaylistSaved(final String filePath)
	{
	/*
	Send broadcast
	*/
	Intent intent = new Intent();
	intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	/*
	Include extras in broadcast
	*/
	intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filePath);
	this.broadcaster.sendBroadcast(intent);
	return;
	}

/**
 * Callers set the status first, because the STATUS extra carries the current status name as the
 * reason for the error.
 */
private void sendError(final String filePath, final String playlistId)
	{
	/*
	Send broadcast
	*/
	Intent intent = new Intent();
	intent.setAction(getPrefix() + "broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	/*
	Include extras in broadcast
	*/
	intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.STATUS", this.status.name());
	if (filePath != null)
		{
		intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", filePath);
		}

	if (playlistId != null)
		{
		intent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

	this.broadcaster.sendBroadcast(intent);
	return;
	}

private void saveStatus(final String key, final PlaylistStatus status)
	{
	SharedPreferences sharedPreferences = this.getSharedPreferences("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager", MODE_PRIVATE);
	if (sharedPreferences != null)
		{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor != null)
			{
			editor.putString(key, status.name());
			// commit writes synchronously, so a readStatus call made right after sees the new
			// value.
			editor.commit();
			}
		}

	return;
	}

private void setStatus(final PlaylistStatus status)
	{
	this.status = status;
	this.saveStatus("STATUS", status);
	}

/**
 * Reports true only for EXPANDING; isSaving and isLoading also count EXPANDING as busy.
 */
static boolean isExpanding(final ContextWrapper activity)
	{
	boolean returnValue = false;
	if (readStatus(activity) == PlaylistStatus.EXPANDING)
		{
		returnValue = true;
		}
	return returnValue;
	}

static boolean isSaving(final ContextWrapper activity)
	{
	PlaylistStatus lastSavedStatus = readStatus(activity);
	boolean returnValue = false;
	// EXPANDING counts as saving because an expansion can end with a save when
	// SAVE_AFTER_EXPANDING is set.
	if ((lastSavedStatus == PlaylistStatus.SAVING) || (lastSavedStatus == PlaylistStatus.EXPANDING))
		{
		returnValue = true;
		}
	return returnValue;
	}

static boolean isLoading(final ContextWrapper activity)
	{
	PlaylistStatus lastSavedStatus = readStatus(activity);
	boolean returnValue = false;
	if ((lastSavedStatus == PlaylistStatus.LOADING) || (lastSavedStatus == PlaylistStatus.EXPANDING))
		{
		returnValue = true;
		}
	return returnValue;
	}

/**
 * Replaces the shared playlist that the next EXPAND or SAVE intent will use.
 */
static void setLoadedPlaylist(final Playlist p)
	{
	Audioplayer_1618810024_4166492e01_PlaylistManager.loadedPlaylist = p;
	}

static Playlist getLoadedPlaylist()
	{
	return Audioplayer_1618810024_4166492e01_PlaylistManager.loadedPlaylist;
	}

@Override public void onCreate()
	{
	super.onCreate();
	this.broadcaster = LocalBroadcastManager.getInstance(this);
	return;
	}

@Override public void onDestroy()
	{
	// While saving, playlistLoader holds the save wrapper, so it is left untouched and a save in
	// progress is not marked cancelled.
	if (this.status != PlaylistStatus.SAVING)
		{
		if (playlistLoader != null)
			{
			if ((playlistLoader.isRunning()) || (playlistLoader.isPending()))
				{
				playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}

		}
	if (playlistExpander != null)
		{
		if ((playlistExpander.isRunning()) || (playlistExpander.isPending()))
			{
			playlistExpander.cancel();
			}
		}

	super.onDestroy();
	return;
	}

@Override protected void onHandleIntent(final Intent intent)
	{
	if (intent != null)
		{
		final String action = intent.getAction();
		if ("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager.action.LOAD".equals(action))
			{
			// Setting LOADING first lets isLoading report true during the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			/*
			Assign local variable to hold file path
			*/
			final String fileNamePath = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
			/*
			Figure out maximum age from Extra
			*/
			final long maxAge = intent.getLongExtra("com.app.fivetrashmetalband.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A null or empty path skips loading and reports ERROR_LOADING.
			if ((fileNamePath != null) && ("".equals(fileNamePath) == false))
				{
				Playlist playlist = this.loadPlaylist(fileNamePath, maxAge);
				// Any of the three cancel signals, whether set by CANCEL or by onDestroy, turns
				// the result into CANCELLED_LOADING, even if a playlist was loaded.
				if ((this.cancelled == false) && ((playlistLoader == null) || (playlistLoader.isCancelled() == false)) && ((this.playlistExpander == null) || (this.playlistExpander.isCancelled() == false)))
					{
					/*
					Send broadcast
					*/
					if (playlist != null)
						{
						Intent returnIntent = null;
						if (playlist != null)
							{
							returnIntent = new Intent();
							// The playlist is stored in loadedPlaylist before the broadcast is
							// sent, so receivers can call getLoadedPlaylist as soon as they get
							// PLAYLIST_LOADED.
							returnIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							/*
							Save loaded playlist in memory for immediate access and expanding
							*/
							Audioplayer_1618810024_4166492e01_PlaylistManager.loadedPlaylist = playlist;
							/*
							Include extras in broadcast
							*/
							returnIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", fileNamePath);
							returnIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							/*
							Send broadcast
							*/
							this.broadcaster.sendBroadcast(returnIntent);
							}

						return;
						}

					/*
					Send broadcast
					*/
					Intent returnIntent = new Intent();
					// The status extra explains why: NOT_FOUND, STALE or ERROR_LOADING.
					returnIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					/*
					Include extras in broadcast
					*/
					returnIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.STATUS", this.status.name());
					returnIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME", fileNamePath);
					/*
					Send broadcast
					*/
					this.broadcaster.sendBroadcast(returnIntent);
					return;
					}
				else
					{
					// On cancel no playlist is broadcast and loadedPlaylist keeps its previous
					// value.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.sendError(fileNamePath, null);
					}

				}
			else
				{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendError(fileNamePath, null);
				}

			}
		else if ("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager.action.EXPAND".equals(action))
			{
			// EXPANDING also makes isLoading and isSaving return true until a final status is set.
			this.setStatus(PlaylistStatus.EXPANDING);
			/*
			Get loaded playlist from in-memory store
			*/
			final Playlist inputPlaylist = Audioplayer_1618810024_4166492e01_PlaylistManager.loadedPlaylist;
			// With no loaded playlist, ERROR_EXPANDING is sent with neither a file name nor an ID.
			if (inputPlaylist != null)
				{
				/*
				Playlist ID used in error broadcasts
				*/
				final String playlistId = inputPlaylist.id;
				/*
				Resource IDs of the arrays used to expand the playlist
				*/
				int filesResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILES_RES_ID", 0);
				// Each extra defaults to 0 when absent; the four IDs must name string arrays,
				// which are read as parallel lists of track data.
				int titlesResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.app.fivetrashmetalband.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileNamePath = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
				boolean savePlaylist = false;
				// A null path still passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				if ("".equals(fileNamePath) == false)
					{
					savePlaylist = intent.getBooleanExtra("com.app.fivetrashmetalband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
		/*
		Expanded playlist
		*/
				Playlist outputPlaylist = null;
				// A CANCEL that arrived before this point stops the expansion before any resources
				// are read.
				if (this.cancelled)
					{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendError(null, inputPlaylist.id);
					return;
					}
				else if (inputPlaylist != null)
					{
					Resources resources = this.getResources();
					if (resources != null)
						{
						// The expander keeps the input's ID and name, so the broadcast ID matches
						// the loaded playlist.
						this.playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (this.playlistExpander != null)
							{
							/*
							Parallel arrays of track data
							*/
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							/*
							Copy settings from the input playlist
							*/
							playlistExpander.source = inputPlaylist.source;
							playlistExpander.version = inputPlaylist.version;
							playlistExpander.description = inputPlaylist.description;
							playlistExpander.settings = inputPlaylist.settings;
							// build() produces the new playlist; the input playlist object is not
							// modified here.
							outputPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}

						}

					}

				// Checked after expand returns, so a cancel during expansion discards even a
				// finished playlist.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendError(null, playlistId);
					}
				else
					{
					if (outputPlaylist != null)
						{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before loadedPlaylist is replaced and before
						// the PLAYLIST_EXPANDED broadcast.
						AudioService.playlistExpanded(outputPlaylist);
						Intent returnIntent = null;
						if (outputPlaylist != null)
							{
							returnIntent = new Intent();
							returnIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							/*
							Save expanded playlist in memory for immediate access
							*/
							Audioplayer_1618810024_4166492e01_PlaylistManager.loadedPlaylist = outputPlaylist;
							/*
							Include extras in broadcast
							*/
							returnIntent.putExtra("com.app.fivetrashmetalband.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
							/*
							Send broadcast
							*/
							this.broadcaster.sendBroadcast(returnIntent);
							}

						// Saving runs on this same worker thread, moving the status from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (savePlaylist)
							{
							this.savePlaylist(outputPlaylist, fileNamePath);
							}

						}
					else
						{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, playlistId);
						}

					}

				}
			else
				{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendError(null, null);
				}

			}
		else if ("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager.action.SAVE".equals(action))
			{
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever LOAD or EXPAND last stored; if nothing is stored, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = Audioplayer_1618810024_4166492e01_PlaylistManager.loadedPlaylist;
			String filePath = intent.getStringExtra("com.app.fivetrashmetalband.PlaylistManager.extra.FILENAME");
			this.savePlaylist(playlist, filePath);
			return;
			}
		else if ("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager.action.CANCEL".equals(action))
			{
			/*
			Handled in onStartCommand()
			*/
			}

		}

	return;
	}

@Override public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
	if (intent != null)
		{
		String action = intent.getAction();
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load or expansion already running on the worker thread.
		if ("com.app.fivetrashmetalband.Audioplayer_1618810024_4166492e01.PlaylistManager.action.CANCEL".equals(action))
			{
			// Nothing shown resets this flag, so it affects every later intent handled by this
			// service instance.
			this.cancelled = true;
			/*
			Stop any running load and expansion
			*/
			if (playlistLoader != null)
				{
				playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}

			if (this.playlistExpander != null)
				{
				this.playlistExpander.cancel();
				}

			// Stopping the service leads to onDestroy, which also cancels a running load or
			// expansion.
			this.stopSelf();
			}

		}

	// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
	}

private void savePlaylist(final Playlist playlist, final String filePath)
	{
	// A null playlist or a null or empty path skips the save and falls through to ERROR_SAVING.
	if ((playlist != null) && (filePath != null) && ("".equals(filePath) == false))
		{
		this.setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in a new loader replaces the field, so a later CANCEL or onDestroy
		// acts on this save wrapper.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			{
			return;
			}
		try
			{
			playlistLoader.save(this, filePath);
			// SAVED is committed before the PLAYLIST_SAVED broadcast, so receivers polling
			// isSaving get false.
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filePath);
			return;
			}

		catch (final IOException e)
			{
			e.printStackTrace();
			}

		}

	// Reached after an IOException as well as after rejected input; the error broadcast carries
	// the path whenever it is non-null.
	this.setStatus(PlaylistStatus.ERROR_SAVING);
	sendError(filePath, null);
	return;
	}

}
