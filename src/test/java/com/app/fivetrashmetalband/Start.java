package com.app.fivetrashmetalband;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches each player screen through the manifest's launcher entries, with Robolectric
 * as Android, and prints its label and the tracks it lists. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launchThePlayerScreens() throws Exception {
        Host host = new Host();
        host.bind(AudioCacheService.class);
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
            screen.destroy();
        }
        host.destroy();
    }
}
