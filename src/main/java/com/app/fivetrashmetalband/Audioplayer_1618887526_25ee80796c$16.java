package com.app.fivetrashmetalband;

/**
 * Receives the result or the error for an audio item.
 */
final class Audioplayer_1618887526_25ee80796c$16 implements MediaResolver.MediaCallback
{
  final Audioplayer_1618887526_25ee80796c owner;
  final AudioItem item;
  
  Audioplayer_1618887526_25ee80796c$16(Audioplayer_1618887526_25ee80796c owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;    
  }

  @Override
  public final void onResult(MediaResult result)
  {
    // The result is forwarded together with the item it was requested for.
    Audioplayer_1618887526_25ee80796c.access$3300(owner, item, result);
  }

  @Override
  public final void onError(String message, int action)
  {
    // Only action codes -3 and -1 record the message. Errors with any other code are dropped.
    if (action == -3 || action == -1)
      owner.lastMediaError = message;
  }
}
