/*
 * Completes one player screen on top of AudioplayerActivity, sending playlist calls to the static
 * methods of its own playlist manager. It keeps the last recorded media error and six fields for
 * dialog 2. Unlike the sibling screen, the first field holds the item's title rather than the
 * title tag, and genre and location are shown. The track-info callback and the no-info fallback
 * fill the fields, build the text, set the ready flag and recreate dialog 2; the failure runnable
 * only drops the progress dialog and shows a toast.
 */
package com.app.fivetrashmetalband;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen with its own playlist manager, Audioplayer_1618887526_25ee80796c_PlaylistManager.
 */
public class Audioplayer_1618887526_25ee80796c extends AudioplayerActivity
{
  /**
   * Null until a network or download error arrives. The base class shows this value after any
   * error, so another code leaves the older message visible.
   */
  String lastMediaError;
  /**
   * Despite its name, it holds the item's title; the title tag is never read into it.
   */
  String trackInfoTitle = "";
  String trackInfoArtist = "";
  String trackInfoAlbum = "";
  String trackInfoGenre = "";
  String trackInfoComposer = "";
  /**
   * The item's path, last in the dialog text.
   */
  String trackInfoLocation = "";
  /**
   * Once true it stays true here; before that, onCreateDialog gives dialog 2 an empty message.
   */
  boolean trackInfoShown;

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1618887526_25ee80796c_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getManagerPrefix()
  {
    // Names the playlist broadcasts the base class filters on and the EXPAND action it sends.
    return Audioplayer_1618887526_25ee80796c_PlaylistManager.getNamePrefix();
  }

  @Override
  Playlist getManagerPlaylist()
  {
    // Read by the base class on a loaded or expanded broadcast; set to an empty playlist before
    // expanding.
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
    return new MediaResolveCallback(this, item);
  }

  @Override
  String getMediaError()
  {
    return lastMediaError;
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
    return trackInfoShown;
  }

  @Override
  void buildTrackInfoText()
  {
    // Null or empty fields are skipped. Example: title "Outro", artist "Band", album null, genre
    // "Metal", composer "", path "outro.mp3" gives "Outro\nBand\nMetal\noutro.mp3".
    setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComposer, trackInfoLocation);
  }

  /**
   * Receives the result or the error for an audio item.
   */
  static final class MediaResolveCallback implements MediaResolver.MediaCallback
  {
    final Audioplayer_1618887526_25ee80796c owner;
    final AudioItem item;

    MediaResolveCallback(Audioplayer_1618887526_25ee80796c owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;    
    }

    @Override
    public final void onResult(MediaResult result)
    {
      // Hands the resolved file to the base class, which starts AudioService with it.
      owner.handleMediaResult(item, result);
    }

    @Override
    public final void onError(String message, int action)
    {
      // Only ERROR_NO_NETWORK and ERROR_DOWNLOAD record the message. Other errors are dropped.
      if (action == MediaResolver.ERROR_NO_NETWORK || action == MediaResolver.ERROR_DOWNLOAD)
        owner.lastMediaError = message;
    }
  }

  /**
   * Populate and display the track information dialog.
   */
  static final class TrackInfoReceived implements TrackInfoCallback
  {
    final Audioplayer_1618887526_25ee80796c owner;
    final AudioItem item;

    TrackInfoReceived(Audioplayer_1618887526_25ee80796c owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
      owner.removeDialog(3);
      owner.stopTrackInfoLookup();
      // Closes the progress dialog and clears the lookup handle before the fields are filled.
      owner.trackInfoTitle = item.title;

      // A null info means none of the four tags were found; the fields are then blanked so no
      // earlier track's values remain.
      if (ti != null)
      {
        owner.trackInfoAlbum = ti.album;    // Set album.
        owner.trackInfoArtist = ti.artist;   // Set artist.
        owner.trackInfoGenre = ti.genre;   // Set genre.
      }
      else
      {
        owner.trackInfoAlbum = "";    // Set album.
        owner.trackInfoArtist = "";   // Set artist.
        owner.trackInfoGenre = "";   // Set genre.
      }

      // Composer is never filled, so it adds no line.
      owner.trackInfoComposer = "";   // Set composer.
      owner.trackInfoLocation = item.path;
      owner.buildTrackInfoText();
      owner.trackInfoShown = true;
      // The text was built just before, so the dialog that showDialog(2) now creates shows it.
      owner.prepareTrackInfoDialog();
      owner.showDialog(2); 
    }
  }

  /**
   * Show the title and path alone when there is no track information to read.
   */
  static final class NoTrackInfo implements Runnable
  {
    final Audioplayer_1618887526_25ee80796c owner;
    final AudioItem item;

    NoTrackInfo(Audioplayer_1618887526_25ee80796c owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      owner.stopTrackInfoLookup();    
      owner.prepareTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoAlbum = "";    // Set album.
      owner.trackInfoArtist = "";   // Set artist.
      owner.trackInfoGenre = "";   // Set genre.
      owner.trackInfoComposer = "";   // Set composer.
      owner.trackInfoLocation = item.path;
      owner.buildTrackInfoText();
      owner.trackInfoShown = true;
      owner.showDialog(2);
    }
  }

  /**
   * Handle failure to retrieve track information.
   */
  static final class TrackInfoFailure implements Runnable
  {
    final Audioplayer_1618887526_25ee80796c owner;

    TrackInfoFailure(Audioplayer_1618887526_25ee80796c owner)
    {
      this.owner = owner;
    }

    @Override
    public final void run()
    {
      // Leaves the fields and the ready flag unchanged.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
