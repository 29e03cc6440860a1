package com.app.fivetrashmetalband;

final class Audioplayer_1618816398_64afb1258b$18 implements Runnable {
  final Audioplayer_1618816398_64afb1258b this$0;
  final AudioItem item;

  Audioplayer_1618816398_64afb1258b$18(final Audioplayer_1618816398_64afb1258b activity, final AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  /**
   * Shows the info dialog with only title and path. Artist, album, genre and comment are blanked
   * so older values are not shown.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.prepareTrackInfoDialog();
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoPath = item.path;
    this$0.buildTrackInfoText();
    this$0.showTrackInfo = true;
    this$0.showDialog(2);
  }
}
