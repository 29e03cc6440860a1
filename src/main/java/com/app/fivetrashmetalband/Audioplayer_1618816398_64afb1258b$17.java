package com.app.fivetrashmetalband;

final class Audioplayer_1618816398_64afb1258b$17 implements TrackInfoCallback {
  final Audioplayer_1618816398_64afb1258b this$0;
  final AudioItem item;

  Audioplayer_1618816398_64afb1258b$17(final Audioplayer_1618816398_64afb1258b activity, final AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed and the lookup stopped before the info fields are filled and dialog 2 is
    // shown.
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.infoTitle = item.title;

    // With no track info the fields are blanked, so values from an earlier track never carry over.
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }

    // The comment is always cleared, whether or not track info arrived.
    this$0.infoComment = "";
    this$0.infoPath = item.path;
    this$0.buildTrackInfoText();
    this$0.showTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
