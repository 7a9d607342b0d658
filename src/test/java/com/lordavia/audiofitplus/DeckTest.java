package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lordavia.common.widget.FullWaveFormView;

import org.junit.Test;

public class DeckTest extends MixerTestBase {

    @Test
    public void loadedDeckShowsTitleTimeBpmAndWaves() {
        load(R.id.playA, click120);
        load(R.id.playB, click128);
        assertEquals("click120.wav", ((TextView) view(R.id.tvTitleA)).getText().toString());
        assertEquals("-00:08", ((TextView) view(R.id.timeA)).getText().toString());
        assertEquals("120.0\nSYNC", ((TextView) view(R.id.syncTopA)).getText().toString());
        assertEquals("128.0\nSYNC", ((TextView) view(R.id.syncTopB)).getText().toString());
        assertTrue(((FullWaveFormView) view(R.id.waveViewA)).isLoaded());
    }
}
