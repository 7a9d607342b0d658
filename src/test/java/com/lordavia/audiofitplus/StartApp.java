/*
 * Runs the app's real launch path once on the JVM so its first screen can be inspected. DeviceHost
 * fakes the media library, player durations and encoder, and the optional music folder is scanned
 * in name order. The launcher activity is looked up through the package manager instead of being
 * named in the code, and native graphics mode makes the PNG hold drawn pixels.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lordavia.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start on this host: mvn -q test -Dtest=StartApp -Dmusic=&lt;folder of WAV files&gt;.
 * It puts the folder's audio files into the media library, starts the launcher activity of the
 * manifest, writes the window to target/screen.png and prints the screen's main texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceHost.install();
        String music = System.getProperty("music");
        // A missing or empty property, or a path that is not a readable directory (listFiles gives
        // null), skips scanning, and the app starts with an empty library.
        File[] files = music == null || music.isEmpty() ? null : new File(music).listFiles();
        if (files != null) {
            // Sorting fixes the insertion order, and with it the row ids, from run to run, since
            // listFiles returns files in no guaranteed order.
            Arrays.sort(files);
            for (File file : files) {
                DeviceHost.scan(file);
            }
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the manifest's launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted during setup, so the screen is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The decor view's size comes from the w800dp-h480dp-land qualifiers; a size of 0 would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int id : new int[]{R.id.tvTitleA, R.id.timeA, R.id.syncTopA, R.id.tvTitleB, R.id.timeB, R.id.syncTopB}) {
            TextView text = activity.findViewById(id);
            // Newlines are replaced so that two-line labels such as "120.0\nSYNC" print on one
            // line.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text.getText().toString().replace('\n', ' '));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playA).getVisibility());
    }
}
