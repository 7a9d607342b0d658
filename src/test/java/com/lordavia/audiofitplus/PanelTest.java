/*
 * Drives deck A's panels through their views and checks what reaches the shadow engine's player:
 * the crossfader and deck volume, the EQ bands, the FX pad, and the loop, slip and hot-cue
 * controls. Before each test, loadDeckA loads a track onto deck A and keeps the player at id -1,
 * which the tests read after each action. Player fields that are package-private, and the engine's
 * private crossfader, are read by reflection because this class sits in another package.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.lordavia.stubs.ShadowEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PanelTest extends MixerTestBase {
    private ShadowEngine.Player deckA;

    @Before
    public void loadDeckA() {
        // click120 shows as 120.0 BPM in TempoSyncTest, so a beat here is 500 ms, the unit the
        // loop lengths below are checked in.
        load(R.id.playA, click120);
        deckA = engine().player(-1);
    }

    /**
     * Searches only inside the given panel, so the id is resolved within deck A's panel and not at
     * its first match anywhere on the screen.
     */
    private <T extends View> T inA(int panel, int id) {
        return view(panel).findViewById(id);
    }

    /**
     * The loop's length in ms; both fields are doubles in Player, so the casts unbox the Objects
     * that ReflectionHelpers returns.
     */
    private double loopLength() {
        return (double) ReflectionHelpers.getField(deckA, "loopEndMs") - (double) ReflectionHelpers.getField(deckA, "loopStartMs");
    }

    @Test
    public void crossfaderAndDeckVolumeReachTheEngine() {
        SeekBar crossfader = view(R.id.volABSeekBar);
        // A touch at x 0 puts the crossfader at its low end; 0 reaches the engine unchanged, and
        // in ShadowEngine.render that gives deck A gain min(1, 100 / 50) = 1 and deck B gain 0 /
        // 50 = 0.
        touch(crossfader, MotionEvent.ACTION_DOWN, 0, crossfader.getHeight() / 2f);
        touch(crossfader, MotionEvent.ACTION_UP, 0, crossfader.getHeight() / 2f);
        assertEquals(0, crossfader.getProgress());
        assertEquals(0, (int) ReflectionHelpers.getField(engine(), "crossfader"));

        view(R.id.eq).performClick();
        // Ending the drag past the bar's low end (-0.2) clamps deck A's volume to 0.
        drag(inA(R.id.layout_eq_a, R.id.volSeekBar), 0.9f, -0.2f);
        assertEquals(0, deckA.volume);
    }

    @Test
    public void eqPanelReplacesThePadsAndItsBandsReachTheEngine() {
        view(R.id.eq).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_eq_a).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_eq_b).getVisibility());
        // The EQ panels take the place of the pad area, which goes GONE while they show.
        assertEquals(View.GONE, view(R.id.midRl).getVisibility());
        drag(inA(R.id.layout_eq_a, R.id.eqHighSeekBar), 0.5f, 1f);
        drag(inA(R.id.layout_eq_a, R.id.eqLowSeekBar), 0.5f, 0f);
        // The high and low bars drive bands 3 and 1: the top of a bar gives gain 10 and the bottom
        // 0.01, while band 2, the mid, keeps the Player's default 1 because its bar was not moved.
        assertEquals(10f, deckA.eq[3], 1e-6);
        assertEquals(0.01f, deckA.eq[1], 1e-6);
        assertEquals(1f, deckA.eq[2], 1e-6);
        drag(inA(R.id.layout_eq_a, R.id.eqMidSeekBar), 0.5f, 0.52f);
        // A drag just above the middle, to 0.52, is enough to lift the mid gain above 1.
        assertTrue(deckA.eq[2] > 1f);

        // A second click on the EQ button closes the panels and brings the pads back.
        view(R.id.eq).performClick();
        assertEquals(View.VISIBLE, view(R.id.midRl).getVisibility());
    }

    @Test
    public void fxPadSendsItsPointWhileHeldUnlessLocked() {
        view(R.id.fx).performClick();
        ((Spinner) inA(R.id.layout_fx_a, R.id.fxType)).setSelection(2);
        // idle runs the main looper, because the spinner's selection listener is not called
        // synchronously by setSelection; only then does type 2 reach the engine.
        idle();
        assertEquals(2, deckA.fxType);
        View pad = inA(R.id.layout_fx_a, R.id.fxValue);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.25f, pad.getHeight() * 0.25f);
        assertTrue(deckA.fxOn);
        // The pad's y axis runs upward: a touch a quarter of the way down from the top gives y 75,
        // while x 25 follows the touch directly.
        assertEquals(25, deckA.fxX);
        assertEquals(75, deckA.fxY);
        touch(pad, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.75f, pad.getHeight() * 0.5f);
        assertEquals(75, deckA.fxX);
        assertEquals(50, deckA.fxY);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() * 0.75f, pad.getHeight() * 0.5f);
        // Lifting the finger turns the effect off while the pad is unlocked.
        assertFalse(deckA.fxOn);

        inA(R.id.layout_fx_a, R.id.fx_lock).performClick();
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, 10, 10);
        // With the lock on, the effect stays on after the finger lifts; clicking the lock again
        // turns it off.
        assertTrue(deckA.fxOn);
        inA(R.id.layout_fx_a, R.id.fx_lock).performClick();
        assertFalse(deckA.fxOn);
    }

    @Test
    public void loopLengthSlipPadAndHotCues() {
        view(R.id.loop).performClick();
        Button loop = inA(R.id.layout_loop_a, R.id.loopBpm);
        inA(R.id.layout_loop_a, R.id.loopBpmAdd).performClick();
        // After one press of add, the length label reads 2 beats.
        assertEquals("2", loop.getText().toString());
        loop.performClick();
        // Clicking the length button starts a loop at the current position, still about 0 because
        // deck A has not been started, and 2 × 500 ms = 1000 ms long.
        assertTrue(deckA.positionMs < 1);
        assertEquals(1000, loopLength(), 0.1);
        // After seven presses of minus the label reads 1/32, and the loop that is already running
        // is resized to 500 / 32 = 15.625 ms.
        for (int i = 0; i < 7; i++) {
            inA(R.id.layout_loop_a, R.id.loopBpmMinus).performClick();
        }
        assertEquals("1/32", loop.getText().toString());
        assertEquals(500.0 / 32, loopLength(), 0.1);
        // A click on the length button while a loop runs ends the loop.
        loop.performClick();
        assertFalse((boolean) ReflectionHelpers.getField(deckA, "looping"));

        // The slip pad loops 1/16 beat while its top left cell is held.
        inA(R.id.layout_loop_a, R.id.btnSlip).performClick();
        idle();
        View slip = inA(R.id.layout_loop_a, R.id.layoutSlip);
        touch(slip, MotionEvent.ACTION_DOWN, slip.getWidth() / 4f, slip.getHeight() / 6f);
        assertTrue(inA(R.id.layout_loop_a, R.id.loopBpm1_16).isSelected());
        // Holding the cell loops 500 / 16 = 31.25 ms and marks the 1/16 button as selected.
        assertEquals(500.0 / 16, loopLength(), 0.1);
        touch(slip, MotionEvent.ACTION_UP, slip.getWidth() / 4f, slip.getHeight() / 6f);
        assertFalse((boolean) ReflectionHelpers.getField(deckA, "looping"));
        // Lifting the finger ends the slip loop and clears the 1/16 mark.
        assertFalse(inA(R.id.layout_loop_a, R.id.loopBpm1_16).isSelected());
        inA(R.id.layout_loop_a, R.id.btnSlip).performClick();

        // Hot cue 1: set at 0, then jump back there while held, and clear it.
        View cue1 = inA(R.id.layout_loop_a, R.id.cue1);
        // A tap on an empty cue sets it at the current position, 0 ms here, and marks the cue as
        // selected.
        touch(cue1, MotionEvent.ACTION_DOWN, 1, 1);
        touch(cue1, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(cue1.isSelected());
        view(R.id.playBtnA).performClick();
        advance(1000);
        // Pressing a set cue jumps back to it at once, to within 1 ms of 0.
        touch(cue1, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, deckA.positionMs, 1);
        advance(300);
        touch(cue1, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(deckA.playing);
        // The deck keeps playing while the cue is held and after release, so 300 ms later it is
        // about 300 ms in; the test allows 30 ms either side.
        assertEquals(300, deckA.positionMs, 30);

        // With clear mode on, a tap on cue 1 removes the cue instead of jumping to it, so the cue
        // is no longer selected.
        inA(R.id.layout_loop_a, R.id.btnClear).performClick();
        touch(cue1, MotionEvent.ACTION_DOWN, 1, 1);
        touch(cue1, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(cue1.isSelected());
    }
}
