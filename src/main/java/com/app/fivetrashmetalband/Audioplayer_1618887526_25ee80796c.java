package com.app.fivetrashmetalband;

import android.content.Intent;

/**
 * A player screen with its own playlist manager, Audioplayer_1618887526_25ee80796c_PlaylistManager.
 */
public class Audioplayer_1618887526_25ee80796c extends AudioplayerActivity
{
  String lastMediaError;
  String trackInfoTitle = "";
  String trackInfoArtist = "";
  String trackInfoAlbum = "";
  String trackInfoGenre = "";
  String trackInfoComposer = "";
  String trackInfoLocation = "";
  boolean trackInfoShown;

  static void access$3300(Audioplayer_1618887526_25ee80796c activity, AudioItem item, MediaResult result)
  {
    activity.handleMediaResult(item, result);
  }

  static void access$5100(Audioplayer_1618887526_25ee80796c activity)
  {
    activity.buildTrackInfoText();
  }

  static void access$5300(Audioplayer_1618887526_25ee80796c activity)
  {
    activity.stopTrackInfoLookup();
  }

  static void access$5500(Audioplayer_1618887526_25ee80796c activity)
  {
    activity.prepareTrackInfoDialog();
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1618887526_25ee80796c_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getManagerPrefix()
  {
    return Audioplayer_1618887526_25ee80796c_PlaylistManager.getNamePrefix();
  }

  @Override
  Playlist getManagerPlaylist()
  {
    return Audioplayer_1618887526_25ee80796c_PlaylistManager.getSharedPlaylist();
  }

  @Override
  void setManagerPlaylist(Playlist playlist)
  {
    Audioplayer_1618887526_25ee80796c_PlaylistManager.setSharedPlaylist(playlist);
  }

  @Override
  MediaResolver.MediaCallback newMediaCallback(AudioItem item)
  {
    return new Audioplayer_1618887526_25ee80796c$16(this, item);
  }

  @Override
  String getMediaError()
  {
    return lastMediaError;
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1618887526_25ee80796c$17(this, item);
  }

  @Override
  Runnable newNoTrackInfo(AudioItem item)
  {
    return new Audioplayer_1618887526_25ee80796c$18(this, item);
  }

  @Override
  Runnable newTrackInfoFailure()
  {
    return new Audioplayer_1618887526_25ee80796c$19(this);
  }

  @Override
  boolean isTrackInfoReady()
  {
    return trackInfoShown;
  }

  @Override
  void buildTrackInfoText()
  {
    setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComposer, trackInfoLocation);
  }
}
