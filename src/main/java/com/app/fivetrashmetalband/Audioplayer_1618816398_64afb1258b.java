/*
 * Connects the shared player activity to one playlist manager and holds the text shown in
 * track-info dialog 2. The base class calls the hooks below. Each factory method returns a
 * callback that keeps this activity and writes directly into its fields. Media errors go into
 * lastMessage, which getMediaError reads back. Both info paths fill the six info fields, rebuild
 * the text and set showTrackInfo before showing dialog 2. The failure path only removes dialog 3
 * and shows a toast.
 */
package com.app.fivetrashmetalband;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen with its own playlist manager, Audioplayer_1618816398_64afb1258b_PlaylistManager.
 */
public class Audioplayer_1618816398_64afb1258b extends AudioplayerActivity {
  /**
   * Null until the resolver reports a download or no-network error. Nothing in this file clears
   * it, so it keeps the latest such message even after later successful results.
   */
  String lastMessage;
  /**
   * The info fields start empty and are overwritten together by either info path. infoTitle always
   * takes the item's own title.
   */
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoPath = "";
  /**
   * Returned by isTrackInfoReady. Both info paths in this file set it to true, and nothing here
   * sets it back to false.
   */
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
    return new MediaResolveCallback(this, item);
  }

  @Override
  String getMediaError() {
    return lastMessage;
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
    return new TrackInfoReceived(this, item);
  }

  @Override
  Runnable newNoTrackInfo(final AudioItem item) {
    return new NoTrackInfo(this, item);
  }

  @Override
  Runnable newTrackInfoFailure() {
    return new TrackInfoFailure(this);
  }

  @Override
  boolean isTrackInfoReady() {
    return showTrackInfo;
  }

  @Override
  void buildTrackInfoText() {
    // The six fields go to setTrackInfoText in this fixed order, so reordering them changes which
    // value fills which slot.
    setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
  }

  static final class MediaResolveCallback implements MediaResolver.MediaCallback {
    final Audioplayer_1618816398_64afb1258b activity;
    final AudioItem item;

    /**
     * Each callback is bound to one item, so handleMediaResult always receives the item the
     * callback was created for, even if other items were requested since.
     */
    MediaResolveCallback(final Audioplayer_1618816398_64afb1258b activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(final MediaResult result) {
      activity.handleMediaResult(item, result);
    }

    @Override
    public final void onError(final String message, int code) {
      // Only ERROR_DOWNLOAD and ERROR_NO_NETWORK update lastMessage. Every other code is dropped.
      switch (code) {
        default:
          return;
        case MediaResolver.ERROR_DOWNLOAD:
        case MediaResolver.ERROR_NO_NETWORK:
          break;
      }
      activity.lastMessage = message;
    }
  }

  static final class TrackInfoReceived implements TrackInfoCallback {
    final Audioplayer_1618816398_64afb1258b activity;
    final AudioItem item;

    TrackInfoReceived(final Audioplayer_1618816398_64afb1258b activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      // Dialog 3 is removed and the lookup stopped before the info fields are filled and dialog 2 is
      // shown.
      activity.removeDialog(3);
      activity.stopTrackInfoLookup();
      // TrackInfo.title is never read. The item's title is used even when track info is present.
      activity.infoTitle = item.title;

      // With no track info the fields are blanked, so values from an earlier track never carry over.
      if (trackInfo != null) {
        activity.infoArtist = trackInfo.artist;
        activity.infoAlbum = trackInfo.album;
        activity.infoGenre = trackInfo.genre;
      } else {
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
      }

      // The comment is always cleared, whether or not track info arrived.
      activity.infoComment = "";
      activity.infoPath = item.path;
      activity.buildTrackInfoText();
      activity.showTrackInfo = true;
      // Here the dialog is prepared after every field and the text are set. NoTrackInfo prepares
      // it before filling them.
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
    }
  }

  static final class NoTrackInfo implements Runnable {
    final Audioplayer_1618816398_64afb1258b activity;
    final AudioItem item;

    NoTrackInfo(final Audioplayer_1618816398_64afb1258b activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    /**
     * Shows the info dialog with only title and path. Artist, album, genre and comment are blanked
     * so older values are not shown.
     */
    @Override
    public final void run() {
      activity.removeDialog(3);
      activity.stopTrackInfoLookup();
      // This runs before any field is written, so at this point the fields still hold whatever the
      // previous info path left there.
      activity.prepareTrackInfoDialog();
      activity.infoTitle = item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
      activity.infoComment = "";
      activity.infoPath = item.path;
      activity.buildTrackInfoText();
      activity.showTrackInfo = true;
      activity.showDialog(2);
    }
  }

  static final class TrackInfoFailure implements Runnable {
    final Audioplayer_1618816398_64afb1258b activity;

    TrackInfoFailure(final Audioplayer_1618816398_64afb1258b activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);
      // Neither the info fields nor showTrackInfo are touched, so earlier text and the flag stay
      // as they were.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
