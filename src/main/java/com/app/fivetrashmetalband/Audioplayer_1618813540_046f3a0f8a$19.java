package com.app.fivetrashmetalband;

import android.widget.Toast;

final class Audioplayer_1618813540_046f3a0f8a$19
    implements Runnable
{

    /**
     * Dismisses dialog 3 and shows a message instead of the info dialog.
     */
    Audioplayer_1618813540_046f3a0f8a$19(Audioplayer_1618813540_046f3a0f8a audioplayer_1618813540_046f3a0f8a)
    {
        this.this$0 = audioplayer_1618813540_046f3a0f8a;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1618813540_046f3a0f8a this$0;
}
