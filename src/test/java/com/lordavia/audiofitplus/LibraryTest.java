/*
 * Checks app-wide pieces outside the deck views: media library queries, share texts and intents,
 * the store link, storage folders, the engine's BPM analysis, looping and recording, the mm:ss
 * format and the routing of permission results. Most tests call the static helpers or the
 * activity's engine directly, using MixerTestBase only for setup, loading and the clock.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.audiofitplus.util.AudioLibrary;
import com.lordavia.audiofitplus.util.VideoIconCache;
import com.lordavia.common.ShareUtils;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.PageActivity;
import com.lordavia.common.util.StoreHelper;
import com.lordavia.core.common.util.TimeFormatter;
import com.lordavia.core.util.format.TimeFormatUtil;
import com.lordavia.stubs.DeviceHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LibraryTest extends MixerTestBase {

    /** The titles, sorted, and the content Uri of each. */
    private static String titles(List<AudioItem> items) {
        // A TreeMap sorts by title, so the string does not depend on query order, as in
        // {a.wav=uri1, b.wav=uri2}; two items with one title keep only the last Uri.
        java.util.TreeMap<String, Object> titles = new java.util.TreeMap<>();
        for (AudioItem item : items) {
            titles.put(item.getTitle(), ReflectionHelpers.getField(item, "contentUri"));
        }
        return titles.toString();
    }

    @Test
    public void querySystemAudioFiltersByVolumeTypeSearchAndArtist() throws IOException {
        // An empty non-audio file and a scanned path that is never written give the filters rows
        // to drop.
        File notes = new File(music.getRoot(), "notes.txt");
        new FileOutputStream(notes).close();
        DeviceHost.scan(notes);
        DeviceHost.scan(new File(music.getRoot(), "gone.wav"));
        Uri inserted = AudioLibrary.insertAudio(click120, 8000, AudioLibrary.AudioFormat.WAV);
        // After four scans the inserted row is expected as id 5 on either volume.
        assertTrue(inserted.toString().matches("content://media/(external|internal)/audio/media/5"));

        // Volume type 1 is external, as the type derived below shows; with the flag false only the
        // two click tracks come back.
        assertEquals("{click120.wav=content://media/external/audio/media/1, click128.wav=content://media/external/audio/media/2}",
                titles(AudioLibrary.querySystemAudio(1, false, null, null)));
        assertTrue(titles(AudioLibrary.querySystemAudio(1, true, null, null)).contains("notes.txt"));
        assertEquals("{click128.wav=content://media/external/audio/media/2}", titles(AudioLibrary.querySystemAudio(1, false, null, "128")));
        // The artist argument together with the search leaves nothing; with the artist alone only
        // the inserted track matches.
        assertEquals("{}", titles(AudioLibrary.querySystemAudio(1, false, "DJ Mixer", "128")));
        int type = inserted.getPathSegments().get(0).equals("internal") ? 0 : 1;
        assertEquals("{click120.wav=" + inserted + "}", titles(AudioLibrary.querySystemAudio(type, false, "DJ Mixer", null)));
        assertNull(AudioLibrary.querySystemAudio(2, false, null, null));
    }

    @Test
    public void shareTextAndPlatforms() {
        String store = "https://play.google.com/store/apps/details?id=com.lordavia.audiofitplus";
        // With true the text is a newline, the made-with line and the store link; with false it is
        // the app name, extraShareText and a newline.
        assertEquals("\nMade with DJ Mixer\n" + store, ShareUtils.buildShareText(activity, true));
        ShareUtils.extraShareText = " rocks";
        assertEquals("DJ Mixer rocks\n", ShareUtils.buildShareText(activity, false));
        // extraShareText is static, so it is reset for the tests that follow.
        ShareUtils.extraShareText = null;

        // Without the platform's app a toast is shown and a chooser is started instead.
        ShareUtils.shareContent(activity, ShareUtils.SharePlatform.FACEBOOK);
        assertEquals("The app for this share is not installed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        try {
            ShareUtils.shareVideo(activity, ShareUtils.SharePlatform.SMS, "/x.mp4");
            // AssertionError is no RuntimeException, so the catch below does not swallow it.
            throw new AssertionError("SMS is no video platform");
        } catch (RuntimeException expected) {
            assertEquals("not supprot type:SMS", expected.getMessage());
        }
    }

    @Test
    public void storeOpensThePlayStoreAppWhenThereIsOne() {
        // Registering a store activity for the market details intent makes it resolvable, so
        // openAppDetails is expected to target that package with the same data.
        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.packageName = "com.android.vending";
        playStore.activityInfo.name = "Store";
        Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, playStore);
        StoreHelper.openAppDetails(activity, "com.other");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", opened.getPackage());
        assertEquals("market://details?id=com.other", opened.getDataString());
    }

    @Test
    public void storageDirsAndIconCacheAreMadeWhereTheyBelong() {
        // Audios and Videos sit under the app folder on external storage; only Videos is checked
        // to exist, and the temp folder must lie in the private recorderDir.
        File app = new File(Environment.getExternalStorageDirectory(), "lordavia/DJ Mixer");
        assertEquals(new File(app, "Audios"), StorageDirs.getAudiosDir(activity));
        assertEquals(new File(app, "Videos"), StorageDirs.getVideosDir(activity));
        assertTrue(new File(app, "Videos").isDirectory());
        File temp = StorageDirs.getTempDir(activity);
        assertTrue(temp.isDirectory());
        assertEquals(activity.getDir("recorderDir", Context.MODE_PRIVATE), temp.getParentFile());

        // getInstance gives one instance, whose icon folder exists in the cache dir.
        assertSame(VideoIconCache.getInstance(), VideoIconCache.getInstance());
        assertTrue(new File(activity.getCacheDir(), "VideoIconDir").isDirectory());
    }

    @Test
    public void engineAnalysesLoopsAndSavesOrCancelsATake() throws Exception {
        Engine engine = ReflectionHelpers.getField(activity, "engine");
        // The first value is the BPM, 128 within 0.05; the second is expected within 2 of 0, where
        // the clicks begin.
        float[] beat = engine.analyzerBpm(click128.getAbsolutePath());
        assertEquals(128, beat[0], 0.05);
        assertEquals(0, beat[1], 2);

        load(R.id.playA, click120);
        // Starting at the loop's 1000 ms, 700 ms of play runs 500 ms to the loop end and wraps,
        // leaving 1200; after exitLoop, 500 ms more run past 1500 to 1700.
        engine.loopBetween(-1, 1000, 1500, true, true);
        engine.onPlayPause(-1, true);
        advance(700);
        assertEquals(1200, engine.getCurrentPosition(-1), 30);
        engine.exitLoop(-1, false);
        advance(500);
        assertEquals(1700, engine.getCurrentPosition(-1), 30);

        File audios = StorageDirs.getAudiosDir(activity);
        // startRecord takes a path without extension; saving under another name reports that path,
        // and no take.wav is left.
        assertTrue(engine.startRecord(new File(audios, "take").getAbsolutePath()));
        advance(200);
        String[] saved = new String[1];
        engine.saveRecord(path -> saved[0] = path, new File(audios, "kept.wav").getAbsolutePath());
        assertEquals(new File(audios, "kept.wav").getAbsolutePath(), saved[0]);
        assertTrue(new File(saved[0]).exists());
        assertFalse(new File(audios, "take.wav").exists());

        engine.startRecord(new File(audios, "dropped").getAbsolutePath());
        // getRecordFileName is the base name, without folder or extension.
        assertEquals("dropped", engine.getRecordFileName());
        engine.cancelRecord();
        assertNull(engine.getRecordFileName());
        // After cancel the callback still runs, with null, replacing the path stored above.
        engine.saveRecord(path -> saved[0] = path, new File(audios, "none.wav").getAbsolutePath());
        assertNull(saved[0]);
    }

    @Test
    public void timeIsMinutesAndSeconds() {
        // 999 ms truncates to 00:00 and 3661 s give 61:01, as minutes never fold into hours.
        assertEquals("00:00", TimeFormatter.format(999));
        assertEquals("01:05", TimeFormatter.format(65000));
        assertEquals("61:01", TimeFormatUtil.formatTime(3661000));
    }

    @Test
    public void permissionResultsGoToTheListenerThatTakesThem() {
        int[] seen = new int[1];
        // The listener records every code it sees and claims only code 30.
        activity.registerPermissionResultListener((code, permissions, results) -> {
            seen[0] = code;
            return code == 30;
        });
        assertTrue(activity.handlePermissionsResult(30, new String[]{"p"}, new int[]{0}));
        // For 12 the listener was asked but declined, so the activity reports false.
        assertFalse(((PageActivity) activity).handlePermissionsResult(12, new String[]{"p"}, new int[]{0}));
        assertEquals(12, seen[0]);
    }
}
