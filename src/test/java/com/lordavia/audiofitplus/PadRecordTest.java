/*
 * Covers the sample pads and the record path: pad taps and long presses, the storage permission
 * request, saving a take through SaveFileDialog, the take's AudioDetailDialog with playback, seek,
 * delete and ringtone, and turning a take into a video to save or share. Saving and video making
 * run off the main thread, so those steps use waitFor, which pumps the main looper until the
 * expected dialog or text appears. Takes land in the Audios folder as name.wav and are checked on
 * disk, in the media store and through javax.sound.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.AudioToMVActivity;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.common.widget.SaveFileDialog;
import com.lordavia.stubs.ShadowEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class PadRecordTest extends MixerTestBase {

    /**
     * padHandles maps each pad view to its engine handle, which selects the pad's player.
     */
    private ShadowEngine.Player pad(int id) {
        Map<View, Long> handles = ReflectionHelpers.getField(activity, "padHandles");
        return engine().player(handles.get(view(id)));
    }

    @Test
    public void padTapPlaysOnceLongPressLoopsAndATapStops() {
        // A tap plays the pad once; 500 ms later it has stopped by itself.
        view(R.id.pad1).performClick();
        assertTrue(pad(R.id.pad1).playing);
        advance(500);
        assertFalse(pad(R.id.pad1).playing);

        // A long press selects the pad and keeps it playing after 1 s; the next tap stops it and
        // clears the selection.
        view(R.id.pad2).performLongClick();
        assertTrue(view(R.id.pad2).isSelected());
        advance(1000);
        assertTrue(pad(R.id.pad2).playing);
        view(R.id.pad2).performClick();
        assertFalse(pad(R.id.pad2).playing);
        assertFalse(view(R.id.pad2).isSelected());
    }

    /** Records deck A playing for 3 s and saves the take under the name; returns the dialog of the take. */
    private AudioDetailDialog recordAndSave(String name) throws InterruptedException {
        load(R.id.playA, click120);
        // Granting storage first lets the record button start without the permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.record).performClick();
        view(R.id.playBtnA).performClick();
        advance(3000);
        view(R.id.record).performClick();
        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText(name);
        save.findViewById(R.id.butOK).performClick();
        // The dialog comes only after the save finishes off the main thread.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
        return (AudioDetailDialog) ShadowDialog.getLatestDialog();
    }

    private File take(String name) {
        return new File(StorageDirs.getAudiosDir(activity), name + ".wav");
    }

    @Test
    public void recordAsksForStorageThenSavesTheMixToTheLibraryAndShowsIt() throws Exception {
        load(R.id.playA, click120);
        view(R.id.record).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 10 is the storage request; a denial shows PermissionTipDialog, and the
        // granted result afterwards starts the recording the rest relies on.
        activity.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionTipDialog);
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        view(R.id.playBtnA).performClick();
        advance(3000);
        view(R.id.record).performClick();
        // Stopping the recording also leaves deck A not playing before the name is asked.
        assertFalse(engine().player(-1).playing);

        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText("");
        save.findViewById(R.id.butOK).performClick();
        assertEquals("The file name can not be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(save.isShowing());
        ((EditText) save.findViewById(R.id.filename)).setText("mix");
        save.findViewById(R.id.butOK).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        File take = take("mix");
        try (AudioInputStream in = AudioSystem.getAudioInputStream(take)) {
            // Frame count over frame rate gives the length, 3 s within 0.05.
            assertEquals(3.0, in.getFrameLength() / in.getFormat().getFrameRate(), 0.05);
            byte[] pcm = in.readAllBytes();
            int peak = 0;
            for (int i = 0; i < pcm.length; i += 2) {
                // Little-endian 16-bit samples: the low byte is masked to 0..255 and the high byte
                // keeps its sign when shifted, so bytes 0x20 and 0x4E give 20000; a peak above
                // 15000 shows the clicks, made at 20000, reached the take.
                peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
            }
            assertTrue(peak > 15000);
        }
        // The media store row for the file's path must exist with a duration of 3000 ms within 50.
        Uri library = MediaStore.Audio.Media.getContentUriForPath(take.getAbsolutePath());
        try (Cursor row = activity.getContentResolver().query(library, new String[]{MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{take.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(3000, row.getLong(0), 50);
        }
    }

    @Test
    public void cancellingTheSaveDiscardsTheTake() {
        load(R.id.playA, click120);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.record).performClick();
        advance(1000);
        view(R.id.record).performClick();
        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        Engine engine = ReflectionHelpers.getField(activity, "engine");
        // The engine's record name gives the file, which exists until cancel removes it and clears
        // the name.
        File recorded = take(engine.getRecordFileName());
        assertTrue(recorded.exists());
        save.findViewById(R.id.butCancel).performClick();
        assertFalse(save.isShowing());
        assertNull(engine.getRecordFileName());
        assertFalse(recorded.exists());
    }

    @Test
    public void takeDialogPlaysSeeksAndEnds() throws Exception {
        AudioDetailDialog dialog = recordAndSave("take");
        TextView left = dialog.findViewById(R.id.tvAudioTime);
        TextView now = dialog.findViewById(R.id.tvCurrentTime);
        SeekBar bar = dialog.findViewById(R.id.sbProgress);
        ImageButton play = dialog.findViewById(R.id.ibPlay);
        // A 3 s take starts with -00:03 left.
        assertEquals("-00:03", left.getText().toString());

        play.performClick();
        advance(1200);
        // At 1200 ms of 3000 the time reads 00:01 and the bar, which ends at 1000 below, sits near
        // 400.
        assertEquals("00:01", now.getText().toString());
        assertEquals(400, bar.getProgress(), 70);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Tapping at 70% of the bar seeks near 2100 ms, so 200 ms later it reads 00:02.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, bar.getHeight() / 2f);
        advance(200);
        assertEquals("00:02", now.getText().toString());

        // 1500 ms more pass the 3 s end: the bar is full and -00:00 is left.
        advance(1500);
        assertEquals(1000, bar.getProgress());
        assertEquals("-00:00", left.getText().toString());

        // Delete closes the dialog, removes the WAV and names it in a toast.
        dialog.findViewById(R.id.btnDelete).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(take("take").exists());
        assertEquals("take.wav deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takeDialogSetsTheTakeAsRingtone() throws Exception {
        AudioDetailDialog dialog = recordAndSave("ring");
        dialog.findViewById(R.id.butSetPhoneRinging).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        // The default ringtone Uri must point to a media row whose path is the take and whose
        // IS_RINGTONE is 1.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = activity.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(take("ring").getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void takeIsSavedAsAVideoAndShared() throws Exception {
        AudioDetailDialog dialog = recordAndSave("clip");
        dialog.findViewById(R.id.butSaveAsVideo).performClick();
        // Save as video starts AudioToMVActivity, built here from the started intent.
        AudioToMVActivity maker = Robolectric.buildActivity(AudioToMVActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The video is named after the full take file name plus .mp4.
        File video = new File(StorageDirs.getVideosDir(activity), "clip.wav.mp4");
        TextView message = maker.findViewById(R.id.tvMessage);
        waitFor(() -> message.getText().toString().contains(".mp4"));
        assertEquals("Video saved: " + video.getAbsolutePath(), message.getText().toString());
        // The video is expected to be larger than the WAV it was made from.
        assertTrue(video.length() > take("clip").length());

        dialog.findViewById(R.id.butShare).performClick();
        AudioToMVActivity sharer = Robolectric.buildActivity(AudioToMVActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The share variant shows the platform row once the video is ready; Other starts a chooser
        // whose wrapped intent carries the app's file provider Uri of the video.
        waitFor(() -> sharer.findViewById(R.id.llSharePlatforms).getVisibility() == View.VISIBLE);
        sharer.findViewById(R.id.butOther).performClick();
        Intent chooser = shadowOf(sharer).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lordavia.djmixerstudio.pro2.minions.fileProvider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/clip.wav.mp4"));
    }

    @Test
    public void aRecordingThatCannotBeReadGivesTheToastAndCloses() throws Exception {
        // A path with no file behind it ends the activity with the Save failed toast.
        Intent intent = new Intent(activity, AudioToMVActivity.class).putExtra("EXTRA_AUDIO_PATH", "/no/such/take.wav");
        AudioToMVActivity maker = Robolectric.buildActivity(AudioToMVActivity.class, intent).setup().get();
        waitFor(maker::isFinishing);
        assertTrue(maker.isFinishing());
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
    }
}
