package com.app.fivetrashmetalband;

/**
 * Fills the info fields with only the title and path, leaving the rest empty, then shows dialog 2.
 */
final class Audioplayer_1618813540_046f3a0f8a$18
    implements Runnable
{

    Audioplayer_1618813540_046f3a0f8a$18(Audioplayer_1618813540_046f3a0f8a audioplayer_1618813540_046f3a0f8a, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1618813540_046f3a0f8a;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_1618813540_046f3a0f8a.access$5300(this.this$0);
        // Unlike $17, access$5500 runs here before the info fields are filled.
        Audioplayer_1618813540_046f3a0f8a.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$audioItem.path;
        Audioplayer_1618813540_046f3a0f8a.access$5100(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }

    final Audioplayer_1618813540_046f3a0f8a this$0;
    final AudioItem val$audioItem;
}
