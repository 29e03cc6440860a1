package com.app.fivetrashmetalband;

import android.content.Intent;

/**
 * A player screen with its own playlist manager, Audioplayer_1618816398_64afb1258b_PlaylistManager.
 */
public class Audioplayer_1618816398_64afb1258b extends AudioplayerActivity {
  String lastMessage;
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoPath = "";
  boolean showTrackInfo;

  @Override
  Intent createLoadIntent(final String filename) {
    return Audioplayer_1618816398_64afb1258b_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getManagerPrefix() {
    return Audioplayer_1618816398_64afb1258b_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getManagerPlaylist() {
    return Audioplayer_1618816398_64afb1258b_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setManagerPlaylist(final Playlist playlist) {
    Audioplayer_1618816398_64afb1258b_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  MediaResolver.MediaCallback newMediaCallback(final AudioItem item) {
    return new Audioplayer_1618816398_64afb1258b$16(this, item);
  }

  @Override
  String getMediaError() {
    return lastMessage;
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
    return new Audioplayer_1618816398_64afb1258b$17(this, item);
  }

  @Override
  Runnable newNoTrackInfo(final AudioItem item) {
    return new Audioplayer_1618816398_64afb1258b$18(this, item);
  }

  @Override
  Runnable newTrackInfoFailure() {
    return new Audioplayer_1618816398_64afb1258b$19(this);
  }

  @Override
  boolean isTrackInfoReady() {
    return showTrackInfo;
  }

  @Override
  void buildTrackInfoText() {
    setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
  }
}
