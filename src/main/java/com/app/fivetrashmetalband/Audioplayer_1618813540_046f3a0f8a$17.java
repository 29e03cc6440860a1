package com.app.fivetrashmetalband;

final class Audioplayer_1618813540_046f3a0f8a$17 implements TrackInfoCallback
{
    final Audioplayer_1618813540_046f3a0f8a this$0;
    final AudioItem val$audioItem;

    Audioplayer_1618813540_046f3a0f8a$17(Audioplayer_1618813540_046f3a0f8a audioplayer_1618813540_046f3a0f8a, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1618813540_046f3a0f8a;
        this.val$audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. infoReady is set before showDialog so the
     * dialog finds the fields filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Audioplayer_1618813540_046f3a0f8a.access$5300(this.this$0);
        this.this$0.infoTitle = val$audioItem.title;
        // With no track info, artist, album and genre become empty strings, never null.
        if (trackInfo != null)
        {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = val$audioItem.path;
        Audioplayer_1618813540_046f3a0f8a.access$5100(this.this$0);
        this.this$0.infoReady = true;
        Audioplayer_1618813540_046f3a0f8a.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
