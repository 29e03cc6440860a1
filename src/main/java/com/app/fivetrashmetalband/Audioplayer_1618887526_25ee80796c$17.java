package com.app.fivetrashmetalband;

/**
 * Populate and display the track information dialog.
 */
final class Audioplayer_1618887526_25ee80796c$17 implements TrackInfoCallback
{
  final Audioplayer_1618887526_25ee80796c owner;
  final AudioItem item;
  
  Audioplayer_1618887526_25ee80796c$17(Audioplayer_1618887526_25ee80796c owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    owner.removeDialog(3);
    Audioplayer_1618887526_25ee80796c.access$5300(owner);
    owner.trackInfoTitle = item.title;

    // With no track info, album, artist and genre become empty strings. The composer is always
    // cleared.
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

    owner.trackInfoComposer = "";   // Set composer.
    owner.trackInfoLocation = item.path;
    Audioplayer_1618887526_25ee80796c.access$5100(owner);
    // The flag is set before the dialog is shown.
    owner.trackInfoShown = true;
    Audioplayer_1618887526_25ee80796c.access$5500(owner);
    owner.showDialog(2); 
  }
}
