/*
 * Drives the two decks as a user would, through MixerTestBase's touch, click and clock helpers,
 * and checks both the views and the shadow engine's players, with deck A as handle -1 and deck B
 * as -2. The clock moves through advance, so positions and remaining times follow from the
 * milliseconds passed in.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.common.widget.ActionDialog;
import com.lordavia.common.widget.FullWaveFormView;
import com.lordavia.stubs.DeviceHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeckTest extends MixerTestBase {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Deck A's player is handle -1 in the shadow engine.
     */
    private double positionA() {
        return engine().player(-1).positionMs;
    }

    @Test
    public void loadedDeckShowsTitleTimeBpmAndWaves() {
        load(R.id.playA, click120);
        load(R.id.playB, click128);
        assertEquals("click120.wav", text(R.id.tvTitleA));
        // An 8 s track with nothing played shows its whole length as remaining time, with a minus
        // sign.
        assertEquals("-00:08", text(R.id.timeA));
        // The BPM has one decimal and sits above SYNC on a second line.
        assertEquals("120.0\nSYNC", text(R.id.syncTopA));
        assertEquals("128.0\nSYNC", text(R.id.syncTopB));
        assertTrue(((FullWaveFormView) view(R.id.waveViewA)).isLoaded());
        assertTrue(((FullWaveFormView) view(R.id.waveViewB)).isLoaded());
    }

    @Test
    public void pickerListsTheLibraryAndMarksTheDecksFile() {
        load(R.id.playA, click120);
        view(R.id.addMusicB).performClick();
        AudiosAct picker = openPicker();
        assertEquals(2, ((android.widget.ListView) picker.findViewById(R.id.lvAudios)).getCount());
        // In deck B's picker the file loaded on deck A is not marked, since it is not B's own
        // file.
        assertFalse(row(picker, position(picker, click120)).isActivated());
        // Backing out returns no pick, so deck B stays empty.
        picker.onBackPressed();
        returnFrom(picker);
        assertEquals("", text(R.id.tvTitleB));

        view(R.id.addMusicA).performClick();
        picker = openPicker();
        assertTrue(row(picker, position(picker, click120)).isActivated());
        assertFalse(row(picker, position(picker, click128)).isActivated());
    }

    @Test
    public void aFileThatCannotBeOpenedShowsTheErrorWhoseButtonOpensThePickerAgain() throws IOException {
        File broken = new File(music.getRoot(), "broken.wav");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Plain text under a .wav name, which the engine is expected to fail to open.
            out.write("not audio".getBytes());
        }
        DeviceHost.scan(broken);
        load(R.id.playA, broken);
        ActionDialog dialog = (ActionDialog) ShadowDialog.getLatestDialog();
        assertEquals("This file can not be played.", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(R.id.btnAction).performClick();
        assertFalse(dialog.isShowing());
        // The button starts the picker for a result from the mixer activity.
        assertEquals(AudiosAct.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void playFollowsTheClockAndStopsAtTheEnd() {
        load(R.id.playA, click120);
        view(R.id.playBtnA).performClick();
        advance(2550);
        // After 2550 ms, 5450 ms are left, shown in whole seconds as -00:05.
        assertEquals(2550, positionA(), 30);
        assertEquals("-00:05", text(R.id.timeA));
        assertEquals(250, (float) ReflectionHelpers.getField(view(R.id.playA), "degree"), 3);

        // 6000 ms more gives 8550 ms, past the 8 s end: playback stops, the button is deselected
        // and the deck goes back to 0 with its full -00:08 left.
        advance(6000);
        assertFalse(engine().player(-1).playing);
        assertFalse(view(R.id.playBtnA).isSelected());
        assertEquals(0, positionA(), 0);
        assertEquals("-00:08", text(R.id.timeA));
    }

    @Test
    public void turningTheDiscJogsAndReleaseSeeksToTenTimesTheAngle() {
        load(R.id.playA, click120);
        View disc = view(R.id.playA);
        // Touches run at radius r, half the smaller half-size, from right of centre through 45
        // degrees to straight below, a quarter turn clockwise on screen since y grows downward; 90
        // degrees times ten gives the 900 ms expected.
        float cx = disc.getWidth() / 2f, cy = disc.getHeight() / 2f, r = Math.min(cx, cy) / 2;
        touch(disc, MotionEvent.ACTION_DOWN, cx + r, cy);
        touch(disc, MotionEvent.ACTION_MOVE, cx + r * 0.7f, cy + r * 0.7f);
        touch(disc, MotionEvent.ACTION_MOVE, cx, cy + r);
        assertEquals(900, positionA(), 1);
        touch(disc, MotionEvent.ACTION_UP, cx, cy + r);
        // The position stays at 900 over 100 ms after release, so the deck is not playing, and
        // 7100 ms left show as -00:07.
        advance(100);
        assertEquals(900, positionA(), 1);
        assertEquals("-00:07", text(R.id.timeA));
    }

    @Test
    public void touchingTheWaveSeeksAndTheSwitchSwapsTheWaves() throws IOException {
        load(R.id.playA, click120);
        FullWaveFormView wave = view(R.id.waveViewA);
        touch(wave, MotionEvent.ACTION_UP, 100, 5);
        // Tapping column 100 seeks by getFps columns per second; with getFps 50 that would be 100
        // * 1000 / 50, so 2000 ms.
        assertEquals(100 * 1000 / wave.getFps(), positionA(), 1);
        File shortClip = clickTrack("short.wav", 120, 2);
        DeviceHost.scan(shortClip);
        load(R.id.playB, shortClip);
        FullWaveFormView shortWave = view(R.id.waveViewB);
        // The middle of the drawn wave array of a 2 s clip maps to 1000 ms on deck B.
        float[] drawn = ReflectionHelpers.getField(shortWave, "wave");
        touch(shortWave, MotionEvent.ACTION_UP, drawn.length / 2f, 5);
        assertEquals(1000, engine().player(-2).positionMs, 10);

        // The two switches swap which of the roll and full wave layouts is visible.
        view(R.id.switchWaveBig).performClick();
        assertEquals(View.VISIBLE, view(R.id.rlRollWaveView).getVisibility());
        assertEquals(View.GONE, view(R.id.llFullWaveView).getVisibility());
        view(R.id.switchWaveSmall).performClick();
        assertEquals(View.VISIBLE, view(R.id.llFullWaveView).getVisibility());
        assertEquals(View.GONE, view(R.id.rlRollWaveView).getVisibility());
    }

    @Test
    public void cueSetsAndPausesWhilePlayingAndPlaysFromTheCueWhileHeldWhenStopped() {
        load(R.id.playA, click120);
        view(R.id.playBtnA).performClick();
        advance(1000);
        View cue = view(R.id.cueA);
        // A cue tap while playing pauses the deck and keeps its position, near 1000 ms, as the cue
        // point.
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(engine().player(-1).playing);
        double cuePosition = positionA();
        assertEquals(1000, cuePosition, 30);

        // One more second of play and a pause leave the deck stopped about 1 s past the cue.
        view(R.id.playBtnA).performClick();
        advance(1000);
        view(R.id.playBtnA).performClick();
        // Holding cue while stopped plays, and release stops it 500 ms after the cue point, so the
        // deck went back to the cue rather than on from where it was paused.
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(engine().player(-1).playing);
        advance(500);
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(engine().player(-1).playing);
        assertEquals(cuePosition + 500, positionA(), 30);
    }
}
