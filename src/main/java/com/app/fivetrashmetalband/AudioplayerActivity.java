package com.app.fivetrashmetalband;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens share. A screen gets its playlist through its own playlist manager:
 * it loads its playlist file, or else seeds the manager with an empty playlist and expands it from
 * the track arrays, saving it to that file. It lists the tracks on a grid and binds the audio cache,
 * selecting its own cache file. A tap on a track plays it; a long press shows the track's info:
 * dialog 3 while its tags are read, then dialog 2.
 */
public abstract class AudioplayerActivity extends Activity {
    private static final String EXTRA = "com.app.fivetrashmetalband.PlaylistManager.extra.";

    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private AudioCacheService cacheService;
    private volatile Thread trackInfoLookup;
    private String trackInfoText = "";

    /** The LOAD intent of this screen's playlist manager. */
    abstract Intent createLoadIntent(String filename);

    /** The action prefix of this screen's playlist manager. */
    abstract String getManagerPrefix();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /** Shows the info of a track that has no file to read tags from. */
    abstract Runnable newNoTrackInfo(AudioItem item);

    abstract Runnable newTrackInfoFailure();

    abstract MediaResolver.MediaCallback newMediaCallback(AudioItem item);

    /** The message of the last error in getting a track to play. */
    abstract String getMediaError();

    /** Whether the info fields that dialog 2 shows are filled. */
    abstract boolean isTrackInfoReady();

    /** Builds the text of dialog 2 from the info fields, through setTrackInfoText. */
    abstract void buildTrackInfoText();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                setManagerPlaylist(new Playlist(AudioplayerActivity.this.getClass().getSimpleName(), getTitle().toString()));
                startService(createLoadIntent(getPlaylistFilename()).setAction(getManagerPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (getManagerPlaylist() != null) {
                tracks.clear();
                tracks.addAll(getManagerPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectCache(AudioplayerActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private String getPlaylistFilename() {
        return getClass().getSimpleName() + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        play(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showTrackInfo(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        stopTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Resolves the track to a file through the audio cache and plays it; an error that the track's
     * callback keeps is shown above the tracks.
     */
    final void play(AudioItem item) {
        if (cacheService == null) {
            return;
        }
        final MediaResolver.MediaCallback callback = newMediaCallback(item);
        MediaResolver.resolve(this, cacheService, item, new MediaResolver.MediaCallback() {
            @Override
            public void onResult(MediaResult result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String message, int code) {
                callback.onError(message, code);
                ((TextView) findViewById(R.id.error)).setText(getMediaError());
            }
        });
    }

    /**
     * Hands the resolved file of the track to AudioService to play.
     */
    final void handleMediaResult(AudioItem item, MediaResult result) {
        startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PATH, result.path)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Reads the track's tags from its cached file off the main thread, showing dialog 3 meanwhile.
     */
    final void showTrackInfo(final AudioItem item) {
        showDialog(3);
        if (cacheService == null || !cacheService.isCached(item.path)) {
            newNoTrackInfo(item).run();
            return;
        }
        final String path = cacheService.getCachedFilePath(item.path);
        final TrackInfoCallback callback = newTrackInfoCallback(item);
        final Runnable failure = newTrackInfoFailure();
        trackInfoLookup = new Thread() {
            @Override
            public void run() {
                Runnable answer = failure;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    final TrackInfo info = title == null && artist == null && album == null && genre == null
                            ? null : new TrackInfo(title, artist, album, genre);
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    };
                } catch (RuntimeException e) {
                    // The retriever could not read the file: the failure answers.
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // Nothing is left to release.
                    }
                }
                final Runnable result = answer;
                final Thread lookup = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trackInfoLookup == lookup) {
                            result.run();
                        }
                    }
                });
            }
        };
        trackInfoLookup.start();
    }

    /**
     * Ends the running lookup: a result it has not yet given is dropped.
     */
    final void stopTrackInfoLookup() {
        trackInfoLookup = null;
    }

    /**
     * Makes dialog 2 show the text built next rather than the one it was created with.
     */
    final void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Sets the text of dialog 2: the given fields that are not empty, a line each.
     */
    final void setTrackInfoText(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(isTrackInfoReady() ? trackInfoText : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
