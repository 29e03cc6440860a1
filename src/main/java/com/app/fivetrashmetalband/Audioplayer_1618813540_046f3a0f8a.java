/*
 * Binds the shared player screen to one playlist manager and holds the state that its callbacks
 * fill. The manager hooks forward to static methods of the manager class, so the current playlist
 * lives there rather than in the activity. Each nested callback holds this activity and writes its
 * package-private fields. The info callbacks fill the info fields, build the text and show dialog
 * 2, while the media callback plays a result and keeps some error texts.
 */
package com.app.fivetrashmetalband;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen with its own playlist manager, Audioplayer_1618813540_046f3a0f8a_PlaylistManager.
 */
public class Audioplayer_1618813540_046f3a0f8a extends AudioplayerActivity
{
    /**
     * Null until the first kept error; the base class shows it after every error, so other codes
     * leave the previous text, or none, on screen.
     */
    String lastError;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * False until the first info callback, so a dialog 2 created earlier shows no text; it is
     * never set back to false here.
     */
    boolean infoReady;

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1618813540_046f3a0f8a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix()
    {
        return Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1618813540_046f3a0f8a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1618813540_046f3a0f8a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaResolver.MediaCallback newMediaCallback(AudioItem item)
    {
        // Each call makes a new callback bound to the given track, so a result plays under the
        // title of the track that was tapped.
        return new MediaResolveCallback(this, item);
    }

    @Override
    String getMediaError()
    {
        return lastError;
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item)
    {
        return new TrackInfoReceived(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item)
    {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoFailure()
    {
        return new TrackInfoFailure(this);
    }

    @Override
    boolean isTrackInfoReady()
    {
        return infoReady;
    }

    @Override
    void buildTrackInfoText()
    {
        // Order is fixed and null or empty fields are skipped: title Song with an empty artist,
        // album, genre and comment and path x.mp3 gives Song, a line break, x.mp3.
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /**
     * Forwards a resolved MediaResult for the captured audioItem and records selected error texts.
     */
    static final class MediaResolveCallback implements MediaResolver.MediaCallback
    {
        final Audioplayer_1618813540_046f3a0f8a activity;
        final AudioItem audioItem;

        MediaResolveCallback(Audioplayer_1618813540_046f3a0f8a activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(MediaResult mediaResult)
        {
            // Starts AudioService with PLAY for the resolved path and the captured track's title.
            this.activity.handleMediaResult(this.audioItem, mediaResult);
            return;
        }

        @Override
        public final void onError(String errorText, int statusCode)
        {
            // Only ERROR_NO_NETWORK and ERROR_DOWNLOAD update lastError. Other errors are dropped.
            if (statusCode == MediaResolver.ERROR_NO_NETWORK || statusCode == MediaResolver.ERROR_DOWNLOAD)
            {
                this.activity.lastError = errorText;
            }
            return;
        }
    }

    static final class TrackInfoReceived implements TrackInfoCallback
    {
        final Audioplayer_1618813540_046f3a0f8a activity;
        final AudioItem audioItem;

        TrackInfoReceived(Audioplayer_1618813540_046f3a0f8a activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * Dialog 3 is removed before dialog 2 is shown. infoReady is set before showDialog so the
         * dialog finds the fields filled.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this.activity.removeDialog(3);
            // Clears the current lookup, so no further result of it is applied.
            this.activity.stopTrackInfoLookup();
            // The title comes from the track, not from the file's tags; the retrieved title is
            // unused here.
            this.activity.infoTitle = audioItem.title;
            // With no track info, artist, album and genre become empty strings, never null.
            if (trackInfo != null)
            {
                // setTrackInfoText skips null as well as empty fields, so a missing tag adds no
                // line.
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else
            {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            // The track's own path field, not the location of the cached file.
            this.activity.infoPath = audioItem.path;
            this.activity.buildTrackInfoText();
            this.activity.infoReady = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fills the info fields with only the title and path, leaving the rest empty, then shows dialog 2.
     */
    static final class NoTrackInfo
        implements Runnable
    {

        NoTrackInfo(Audioplayer_1618813540_046f3a0f8a activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            // showTrackInfo runs this at once, right after showing dialog 3, for a track that is
            // not cached or when the cache service is not bound.
            this.activity.removeDialog(3);
            // Also drops an earlier lookup still running, so its late result cannot replace this
            // dialog.
            this.activity.stopTrackInfoLookup();
            // Unlike TrackInfoReceived, prepareTrackInfoDialog runs before the fields are filled.
            this.activity.prepareTrackInfoDialog();
            this.activity.infoTitle = this.audioItem.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.audioItem.path;
            this.activity.buildTrackInfoText();
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }

        final Audioplayer_1618813540_046f3a0f8a activity;
        final AudioItem audioItem;
    }

    static final class TrackInfoFailure
        implements Runnable
    {

        /**
         * Dismisses dialog 3 and shows a message instead of the info dialog.
         */
        TrackInfoFailure(Audioplayer_1618813540_046f3a0f8a activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Leaves the info fields and infoReady untouched, so they keep the values of the last
            // track shown.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1618813540_046f3a0f8a activity;
    }
}
