package com.app.fivetrashmetalband;

final class Audioplayer_1618816398_64afb1258b$16 implements MediaResolver.MediaCallback {
  final Audioplayer_1618816398_64afb1258b this$0;
  final AudioItem item;

  Audioplayer_1618816398_64afb1258b$16(final Audioplayer_1618816398_64afb1258b activity, final AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onResult(final MediaResult result) {
    this$0.handleMediaResult(item, result);
  }

  @Override
  public final void onError(final String message, int code) {
    // Only codes -1 and -3 update lastMessage. Every other code is dropped.
    switch (code) {
      default:
        return;
      case -1:
      case -3:
        break;
    }
    this$0.lastMessage = message;
  }
}
