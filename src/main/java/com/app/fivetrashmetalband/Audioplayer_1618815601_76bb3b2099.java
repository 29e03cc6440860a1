/*
 * Completes one player screen on top of AudioplayerActivity. Playlist calls go to the static
 * methods of this screen's own playlist manager, and the screen keeps the last media error and the
 * fields of dialog 2. A media callback hands a resolved file to handleMediaResult or records some
 * error messages. The track-info callback and the no-info fallback fill the fields, build the
 * text, mark it ready and recreate dialog 2, while the failure runnable only dismisses dialog 3
 * and shows a toast.
 */
package com.app.fivetrashmetalband;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen with its own playlist manager, Audioplayer_1618815601_76bb3b2099_PlaylistManager.
 */
public class Audioplayer_1618815601_76bb3b2099 extends AudioplayerActivity {
    /**
     * Null until an error with one of the two recorded codes arrives. The base class shows
     * getMediaError after every error, so for any other code the previous message stays on screen.
     */
    String errorMessage;
    /**
     * The six fields of dialog 2, in the order buildTrackInfoText passes them; a null or empty
     * field adds no line to the text.
     */
    String itemName = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    /**
     * Each callback in this screen sets it to an empty string, so it adds no line.
     */
    String trackSubtitle = "";
    String itemPath = "";
    /**
     * False until a callback first fills the fields, and nothing here sets it back. While it is
     * false, onCreateDialog gives dialog 2 an empty message.
     */
    boolean infoReady;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618815601_76bb3b2099_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        // The prefix names the three playlist broadcasts the base class listens for and the EXPAND
        // action it sends, so it must match what the manager uses.
        return Audioplayer_1618815601_76bb3b2099_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call, so the playlist is held by the manager class. The base class reads it on
        // a loaded or expanded broadcast and seeds it with an empty playlist on a not-loaded one.
        return Audioplayer_1618815601_76bb3b2099_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1618815601_76bb3b2099_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaResolver.MediaCallback newMediaCallback(AudioItem item) {
        return new MediaResolveCallback(this, item);
    }

    @Override
    String getMediaError() {
        return errorMessage;
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoReceived(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }

    @Override
    void buildTrackInfoText() {
        // Example: item title "Intro", tag title "Intro", artist null, album "Demo", path
        // "intro.mp3" gives "Intro\nIntro\nDemo\nintro.mp3".
        setTrackInfoText(itemName, trackTitle, trackArtist, trackAlbum, trackSubtitle, itemPath);
    }

    static final class MediaResolveCallback implements MediaResolver.MediaCallback{
        final Audioplayer_1618815601_76bb3b2099 player;
        final AudioItem item;
        MediaResolveCallback(Audioplayer_1618815601_76bb3b2099 player, AudioItem audioItem) {
            this.player =  player;
            this.item = audioItem;
        }
        @Override
        public final void onResult(MediaResult result) {
            // The base class starts AudioService with the resolved path and the item's title.
            this.player.handleMediaResult(this.item, result);
        }

        @Override
        public final void onError(String msg, int mediaResultCode) {
            // Only ERROR_NO_NETWORK and ERROR_DOWNLOAD store the message on the player; other codes
            // leave it untouched.
            switch(mediaResultCode) {
                case MediaResolver.ERROR_NO_NETWORK: {
                    player.errorMessage = msg;
                }
                case MediaResolver.ERROR_DOWNLOAD: {
                    player.errorMessage = msg;
                }
            }
        }
    }

    static final class TrackInfoReceived implements TrackInfoCallback{
        final Audioplayer_1618815601_76bb3b2099 player;
        final AudioItem item;
        TrackInfoReceived(Audioplayer_1618815601_76bb3b2099  player, AudioItem audioItem) {
            this.player = player;
            this.item = audioItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dismisses the progress dialog and clears the lookup handle, so the screen no longer
            // counts this thread as running.
            player.removeDialog(3);
            player.stopTrackInfoLookup();
            player.itemName = this.item.title;
            // Null means the file had none of the four tags read. The fields are then blanked
            // rather than left with an earlier track's values. The genre tag is read but not shown
            // by this screen.
            if(trackInfo != null) {
                player.trackTitle = trackInfo.title;
                player.trackArtist = trackInfo.artist;
                player.trackAlbum = trackInfo.album;
            }

            else {
                player.trackTitle = "";
                player.trackArtist = "";
                player.trackAlbum = "";
            }

            player.trackSubtitle = "";
            player.itemPath = this.item.path;
            // The text is built and marked ready before prepareTrackInfoDialog discards the old
            // dialog, so the following showDialog(2) creates it anew from this text.
            player.buildTrackInfoText();
            player.infoReady = true;
            player.prepareTrackInfoDialog();
            player.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item name and path and every track field blank.
     * Unlike the info callback, it calls prepareTrackInfoDialog before the fields are set.
     */
    static final class NoTrackInfo implements Runnable{
        final Audioplayer_1618815601_76bb3b2099 player;
        final AudioItem item;
        NoTrackInfo(Audioplayer_1618815601_76bb3b2099  player, AudioItem audioItem) {
            this.player = player;
            this.item = audioItem;
        }
        @Override
        public final void run() {
            player.removeDialog(3);
            player.stopTrackInfoLookup();
            player.prepareTrackInfoDialog();
            player.itemName = this.item.title;
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackSubtitle = "";
            player.itemPath = this.item.path;
            player.buildTrackInfoText();
            player.infoReady = true;
            player.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable{
        final Audioplayer_1618815601_76bb3b2099 player;
        TrackInfoFailure(Audioplayer_1618815601_76bb3b2099  player) {
            this.player = player;
        }
        @Override
        public final void run() {
            // The fields and the last dialog 2 text are left as they were; only the progress
            // dialog goes, and a toast reports the failure.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
