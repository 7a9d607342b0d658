/*
 * Draws a waveform that scrolls past a fixed centre line. The sample at the play position is drawn
 * at the middle column, and beat lines are spaced from the tempo and start offset given to
 * initData.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.ad.LogHelper;

/**
 * 滚动播放波形进度View
 */
public class RollWaveFormView extends WaveformView {
    private Paint peakPaint;
    private Paint beatPaint;
    protected int[] peaks = null;
    private float startOffset; // 单位 ms
    private float beatIntervalMs;
    private char[] labelChars = null;
    private int tickIndex = 0;

    public RollWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();

        beatPaint = new Paint();
        beatPaint.setAntiAlias(false);
        beatPaint.setColor(resources.getColor(R.color.white));

        peakPaint = new Paint();
        peakPaint.setAntiAlias(false);
        peakPaint.setColor(resources.getColor(android.R.color.holo_red_dark));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        final int count = wave != null ? wave.length : measuredWidth;
        final int startOffsetPixel = (int) (startOffset * getFps() / 1000d);
        int beatIntervalPixel = (int) (beatIntervalMs * getFps() / 1000d); // 一个节拍所占的像素点
        // pos is the play position in samples, and column i shows sample i + pos - width/2. With
        // width 400 and pos 1000, the columns show samples 800 to 1199.
        final int pos = (int) (getPlayPosition() * getFps() / 1000d);
        for (int i = 0; i < measuredWidth; i++) {
            // Columns past the last sample are left undrawn.
            if (i + pos - measuredWidth / 2 < count) {
                if (wave != null) {
                    // Columns before sample 0, near the start of playback, are skipped with an
                    // empty line.
                    if (i + pos < measuredWidth / 2) {
                        canvas.drawLine(i, 0, i, 0, beatPaint);
                        continue;
                    }
                    // 中点线，每一拍显示大线
                    if ((i + pos - measuredWidth / 2 - startOffsetPixel) % beatIntervalPixel == 0) {
                        // Beats land where the sample index, less the offset converted to samples,
                        // is a multiple of the beat width. With getFps() at 100, a 250 ms offset
                        // and a 500 ms beat, lines fall at samples 25, 75, 125 and so on.
                        canvas.drawRect(i - 1, 0, i + 1, measuredHeight, beatPaint);
                    }
                    // Draw the line at this position from the sample
                    drawBar(canvas, i, 0, wave[i + pos - measuredWidth / 2]);
                } else {
                    canvas.drawLine(i, 0, i, 0, beatPaint);
                }
            }
        }
    }

    public void setPeakWaveColor(@ColorRes int colorId) {
        peakPaint.setColor(getResources().getColor(colorId));
    }

    @Override
    public void reset() {
        super.reset();
        peaks = null;
    }

    public void initData(char[] samplesSmall, char[] samplesBig, float startOffset, double bpm) {
        this.startOffset = startOffset;
        // bpm is a double, so the division is in floating point: 120 bpm gives 500 ms per beat.
        beatIntervalMs = (float) (60 * 1000 / bpm);
        // samplesBig is what goes to setSamples.
        setSamples(samplesBig);
        LogHelper.log("initData- " + this + "  bpMs:" + beatIntervalMs);
    }
}
