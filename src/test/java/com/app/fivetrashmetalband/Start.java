package com.app.fivetrashmetalband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: launches each player screen through the manifest's launcher entries, with Robolectric
 * as Android, prints its label and the tracks it lists, then taps its first track and prints what
 * plays, or the error the screen shows. Playing needs the stand-in media server of stubs/ running.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launchThePlayerScreens() throws Exception {
        Host host = new Host();
        host.bind(AudioCacheService.class);
        // A device's media player plays whatever file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            ActivityController<?> screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(AudioplayerActivity.class), intent).setup();
            RecyclerView tracks = screen.get().findViewById(R.id.tracks);
            host.await(() -> tracks.getChildCount() > 0);
            System.out.println(entry.loadLabel(host.app.getPackageManager()) + " (" + entry.activityInfo.name + ")");
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
            }
            AudioService audio = host.controller(AudioService.class).get();
            TextView error = screen.get().findViewById(R.id.error);
            audio.player = null;
            error.setText("");
            tracks.getChildAt(0).performClick();
            host.await(() -> (audio.player != null && audio.player.isPlaying()) || error.length() > 0);
            System.out.println(error.length() > 0 ? "  error: " + error.getText()
                    : "  playing: " + shadowOf(audio).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            screen.destroy();
        }
        host.destroy();
    }
}
