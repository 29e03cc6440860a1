package com.app.fivetrashmetalband;

import android.content.Intent;

/**
 * A player screen with its own playlist manager, Audioplayer_1618815601_76bb3b2099_PlaylistManager.
 */
public class Audioplayer_1618815601_76bb3b2099 extends AudioplayerActivity {
    String errorMessage;
    String itemName = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackSubtitle = "";
    String itemPath = "";
    boolean infoReady;

    static void access$3300(Audioplayer_1618815601_76bb3b2099 activity, AudioItem item, MediaResult result) {
        activity.handleMediaResult(item, result);
    }

    static void access$5100(Audioplayer_1618815601_76bb3b2099 activity) {
        activity.buildTrackInfoText();
    }

    static void access$5300(Audioplayer_1618815601_76bb3b2099 activity) {
        activity.stopTrackInfoLookup();
    }

    static void access$5500(Audioplayer_1618815601_76bb3b2099 activity) {
        activity.prepareTrackInfoDialog();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618815601_76bb3b2099_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1618815601_76bb3b2099_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1618815601_76bb3b2099_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1618815601_76bb3b2099_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaResolver.MediaCallback newMediaCallback(AudioItem item) {
        return new Audioplayer_1618815601_76bb3b2099$16(this, item);
    }

    @Override
    String getMediaError() {
        return errorMessage;
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1618815601_76bb3b2099$17(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item) {
        return new Audioplayer_1618815601_76bb3b2099$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1618815601_76bb3b2099$19(this);
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }

    @Override
    void buildTrackInfoText() {
        setTrackInfoText(itemName, trackTitle, trackArtist, trackAlbum, trackSubtitle, itemPath);
    }
}
