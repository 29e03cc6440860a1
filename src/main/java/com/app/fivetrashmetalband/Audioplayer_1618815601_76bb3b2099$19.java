package com.app.fivetrashmetalband;

import android.widget.Toast;

final class Audioplayer_1618815601_76bb3b2099$19 implements Runnable{
    final Audioplayer_1618815601_76bb3b2099 player;
    Audioplayer_1618815601_76bb3b2099$19(Audioplayer_1618815601_76bb3b2099  player) {
        this.player = player;
    }
    @Override
    public final void run() {
        player.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
