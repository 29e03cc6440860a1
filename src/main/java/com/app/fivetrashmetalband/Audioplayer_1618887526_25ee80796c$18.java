package com.app.fivetrashmetalband;

/**
 * Handle failure to retrieve track information.
 */
final class Audioplayer_1618887526_25ee80796c$18 implements Runnable
{
  final Audioplayer_1618887526_25ee80796c owner;
  final AudioItem item;
  
  Audioplayer_1618887526_25ee80796c$18(Audioplayer_1618887526_25ee80796c owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fills the same fields as the null-info path of the track-info callback, with no track
    // data, then shows dialog 2.
    owner.removeDialog(3);
    Audioplayer_1618887526_25ee80796c.access$5300(owner);    
    Audioplayer_1618887526_25ee80796c.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoAlbum = "";    // Set album.
    owner.trackInfoArtist = "";   // Set artist.
    owner.trackInfoGenre = "";   // Set genre.
    owner.trackInfoComposer = "";   // Set composer.
    owner.trackInfoLocation = item.path;
    Audioplayer_1618887526_25ee80796c.access$5100(owner);
    owner.trackInfoShown = true;
    owner.showDialog(2);
  }
}
