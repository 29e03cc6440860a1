package com.app.fivetrashmetalband;

/**
 * Resolver callback bound to one player and one item. Results are passed to the player together
 * with that item.
 */
final class Audioplayer_1618815601_76bb3b2099$16 implements MediaResolver.MediaCallback{
    final Audioplayer_1618815601_76bb3b2099 player;
    final AudioItem item;
    Audioplayer_1618815601_76bb3b2099$16(Audioplayer_1618815601_76bb3b2099 player, AudioItem audioItem) {
        this.player =  player;
        this.item = audioItem;
    }
    @Override
    public final void onResult(MediaResult result) {
        Audioplayer_1618815601_76bb3b2099.access$3300(this.player, this.item, result);
    }

    @Override
    public final void onError(String msg, int mediaResultCode) {
        // Only codes -3 and -1 store the message on the player; other codes leave it untouched.
        switch(mediaResultCode) {
            case -3: {
                player.errorMessage = msg;
            }
            case -1: {
                player.errorMessage = msg;
            }
        }
    }
}
