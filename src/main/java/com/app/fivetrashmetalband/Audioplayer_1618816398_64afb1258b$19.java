package com.app.fivetrashmetalband;

import android.widget.Toast;

final class Audioplayer_1618816398_64afb1258b$19 implements Runnable {
  final Audioplayer_1618816398_64afb1258b this$0;

  Audioplayer_1618816398_64afb1258b$19(final Audioplayer_1618816398_64afb1258b activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
