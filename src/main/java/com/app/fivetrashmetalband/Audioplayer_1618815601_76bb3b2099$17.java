package com.app.fivetrashmetalband;

/**
 * Fills the player's track fields for this item from the retrieved info, then shows dialog 2.
 */
final class Audioplayer_1618815601_76bb3b2099$17 implements TrackInfoCallback{
    final Audioplayer_1618815601_76bb3b2099 player;
    final AudioItem item;
    Audioplayer_1618815601_76bb3b2099$17(Audioplayer_1618815601_76bb3b2099  player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1618815601_76bb3b2099.access$5300(player);
        player.itemName = this.item.title;
        // A null result blanks title, artist and album so values from an earlier track do not
        // remain.
        if(trackInfo != null) {
            player.trackTitle = trackInfo.title;
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
        }

        else {
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
        }

        player.trackSubtitle = "";
        player.itemPath = this.item.path;
        Audioplayer_1618815601_76bb3b2099.access$5100(player);
        // infoReady is set only after every track field is assigned, before dialog 2 is shown.
        player.infoReady = true;
        Audioplayer_1618815601_76bb3b2099.access$5500(player);
        player.showDialog(2);
    }
}
