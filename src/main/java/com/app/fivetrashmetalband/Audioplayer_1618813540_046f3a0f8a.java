package com.app.fivetrashmetalband;

import android.content.Intent;

/**
 * A player screen with its own playlist manager, Audioplayer_1618813540_046f3a0f8a_PlaylistManager.
 */
public class Audioplayer_1618813540_046f3a0f8a extends AudioplayerActivity
{
    String lastError;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean infoReady;

    static void access$3300(Audioplayer_1618813540_046f3a0f8a activity, AudioItem item, MediaResult result)
    {
        activity.handleMediaResult(item, result);
    }

    static void access$5100(Audioplayer_1618813540_046f3a0f8a activity)
    {
        activity.buildTrackInfoText();
    }

    static void access$5300(Audioplayer_1618813540_046f3a0f8a activity)
    {
        activity.stopTrackInfoLookup();
    }

    static void access$5500(Audioplayer_1618813540_046f3a0f8a activity)
    {
        activity.prepareTrackInfoDialog();
    }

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
        return new Audioplayer_1618813540_046f3a0f8a$16(this, item);
    }

    @Override
    String getMediaError()
    {
        return lastError;
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1618813540_046f3a0f8a$17(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item)
    {
        return new Audioplayer_1618813540_046f3a0f8a$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailure()
    {
        return new Audioplayer_1618813540_046f3a0f8a$19(this);
    }

    @Override
    boolean isTrackInfoReady()
    {
        return infoReady;
    }

    @Override
    void buildTrackInfoText()
    {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
