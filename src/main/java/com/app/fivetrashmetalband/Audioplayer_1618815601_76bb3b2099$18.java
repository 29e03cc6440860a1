package com.app.fivetrashmetalband;

/**
 * Fallback that shows dialog 2 with only the item name and path and every track field blank.
 * Unlike the info callback, it calls access$5500 before the fields are set.
 */
final class Audioplayer_1618815601_76bb3b2099$18 implements Runnable{
    final Audioplayer_1618815601_76bb3b2099 player;
    final AudioItem item;
    Audioplayer_1618815601_76bb3b2099$18(Audioplayer_1618815601_76bb3b2099  player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1618815601_76bb3b2099.access$5300(player);
        Audioplayer_1618815601_76bb3b2099.access$5500(player);
        player.itemName = this.item.title;
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackSubtitle = "";
        player.itemPath = this.item.path;
        Audioplayer_1618815601_76bb3b2099.access$5100(player);
        player.infoReady = true;
        player.showDialog(2);
    }
}
