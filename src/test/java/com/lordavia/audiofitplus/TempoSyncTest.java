/*
 * Checks deck tempo: the tempo slider, sync by click and its reset by long press, and that syncing
 * leaves a paused deck paused. Before each test, both decks are loaded, deck A with the 120 BPM
 * click and deck B with the 128 BPM click.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class TempoSyncTest extends MixerTestBase {

    @Before
    public void loadBothDecks() {
        load(R.id.playA, click120);
        load(R.id.playB, click128);
    }

    private String sync(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void tempoSliderDraggedUpRaisesTempoAndShownBpm() {
        drag(view(R.id.tempoASeekBar), 0.5f, 1f);
        assertEquals(1000, ((SeekBar) view(R.id.tempoASeekBar)).getProgress());
        // The bar runs 0..1000 with 500 as tempo 1, so its top gives 1.32 and the shown BPM 120 ×
        // 1.32 = 158.4.
        assertEquals(1.32, engine().player(-1).tempo, 1e-9);
        assertEquals("158.4\nSYNC", sync(R.id.syncTopA));
    }

    @Test
    public void syncMatchesTheOtherDeckAndLongPressResets() {
        view(R.id.syncTopA).performClick();
        // Deck A is matched to deck B: tempo 128 / 120 ≈ 1.0667, within 0.2%.
        assertEquals(128.0 / 120, engine().player(-1).tempo, 128.0 / 120 * 0.002);
        assertEquals("128.0\nSYNC", sync(R.id.syncTopA));

        view(R.id.syncTopA).performLongClick();
        assertEquals(1.0, engine().player(-1).tempo, 1e-9);
        // A long press puts the tempo back to 1 and the bar back to its middle, 500.
        assertEquals(500, ((SeekBar) view(R.id.tempoASeekBar)).getProgress());
        assertEquals("120.0\nSYNC", sync(R.id.syncTopA));

        view(R.id.syncTopB).performClick();
        // Deck B is matched to deck A's 120 BPM: 120 / 128 = 0.9375.
        assertEquals(120.0 / 128, engine().player(-2).tempo, 120.0 / 128 * 0.002);
        assertEquals("120.0\nSYNC", sync(R.id.syncTopB));
    }

    @Test
    public void syncLeavesAPausedDeckPausedWhileTheOtherPlays() {
        // Deck B plays while deck A stays paused, and syncing A must not start it.
        view(R.id.playBtnB).performClick();
        view(R.id.syncTopA).performClick();
        assertFalse(engine().player(-1).playing);
        assertFalse(view(R.id.playBtnA).isSelected());

        view(R.id.playBtnB).performClick();
        view(R.id.playBtnA).performClick();
        // Now A plays and B is paused; syncing B leaves B paused and A playing.
        view(R.id.syncTopB).performClick();
        assertFalse(engine().player(-2).playing);
        assertTrue(engine().player(-1).playing);
    }
}
