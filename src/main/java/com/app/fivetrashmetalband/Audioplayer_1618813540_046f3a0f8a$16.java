package com.app.fivetrashmetalband;

/**
 * Forwards a resolved MediaResult for the captured audioItem and records selected error texts.
 */
final class Audioplayer_1618813540_046f3a0f8a$16 implements MediaResolver.MediaCallback
{
    final Audioplayer_1618813540_046f3a0f8a this$0;
    final AudioItem val$audioItem;

    Audioplayer_1618813540_046f3a0f8a$16(Audioplayer_1618813540_046f3a0f8a audioplayer_1618813540_046f3a0f8a, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1618813540_046f3a0f8a;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(MediaResult mediaResult)
    {
        Audioplayer_1618813540_046f3a0f8a.access$3300(this.this$0, this.val$audioItem, mediaResult);
        return;
    }

    @Override
    public final void onError(java.lang.String errorText, int statusCode)
    {
        // Only these two status codes update lastError. Other errors are dropped with no effect.
        if (statusCode == -3 || statusCode == -1)
        {
            this.this$0.lastError = errorText;
        }
        return;
    }
}
