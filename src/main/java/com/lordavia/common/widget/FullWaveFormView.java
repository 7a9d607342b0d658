package com.lordavia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lordavia.audiofitplus.R;

import java.util.HashMap;
import java.util.Map;

public class FullWaveFormView extends WaveformView {
    private Paint markerPaint;
    private Paint labelPaint;
    private Paint playedPaint;
    /**
     * Key is the marker's cue index, which is also its label; value is its time in ms. Adding the
     * same index again replaces its time.
     */
    private Map<Integer, Double> markers = new HashMap<>();
    private float scale;
    private final float baseTextSize = 9;
    private int labelOffset;

    public FullWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();

        markerPaint = new Paint();
        markerPaint.setAntiAlias(false);
        markerPaint.setColor(resources.getColor(R.color.white));

        playedPaint = new Paint();
        playedPaint.setAntiAlias(false);
        playedPaint.setColor(resources.getColor(R.color.waveform_played_bg));

        scale = 1.0f;
        // The label baseline offset follows the text size so labels fit inside their background
        // box.
        labelOffset = (int) (scale * baseTextSize);

        labelPaint = new Paint();
        labelPaint.setTextSize(scale * baseTextSize);
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(resources.getColor(R.color.black));
    }

    public void setLabelScale(final float widthScale) {
        scale = widthScale;
        labelOffset = (int) (scale * baseTextSize);
        // Unlike the constructor, the text size here is truncated to a whole number.
        labelPaint.setTextSize((int) (scale * baseTextSize));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getMeasuredHeight();
        // Without wave data, a column count equal to the view height is used.
        int count = wave != null ? wave.length : height;
        int halfHeight = height / 2;

        // For each column, draw the line
        for (int i = 0; i < count; i++) {
            if (wave == null) {
                canvas.drawLine(i, 0, i, 0, playedPaint);
            } else {
                drawBar(canvas, i, halfHeight, wave[i]);
            }
        }

        // draw the played marker
        int playedMarker = (int) (getPlayPosition() * getFps() / 1000d);
        canvas.drawRect(0, 0, playedMarker, getMeasuredHeight(), playedPaint);
        // A 2 px wide marker ending at the played column, drawn over the played fill.
        canvas.drawRect(playedMarker - 2, 0, playedMarker, getMeasuredHeight(), markerPaint);

        // draw markers
        for (int markerIndex : markers.keySet()) {
            double markerTime = markers.get(markerIndex);
            int marker = (int) (markerTime * getFps() / 1000d);
            canvas.drawRect(marker - 2, 0, marker, getMeasuredHeight(), markerPaint);
            String markerMsg = String.valueOf(markerIndex);
            // Label box: text width plus 5 px padding on each side, labelOffset + 5 high.
            canvas.drawRect(marker, 0, marker + labelPaint.measureText(markerMsg) + 5 * 2, labelOffset + 5, markerPaint);
            // The box is still drawn for index 0, the main cue; only its text is left out.
            if (markerIndex != 0) canvas.drawText(markerMsg, marker + 5, labelOffset, labelPaint);
        }
    }

    @Override
    public void reset() {
        super.reset();
        markers.clear();
    }

    public void addMarker(int markerIndex, double time) {
        markers.put(markerIndex, time);
        postInvalidate();
    }

    /**
     * Removes the marker stored under this index; an unknown index changes nothing.
     */
    public void removeMarker(int markerIndex) {
        markers.remove(markerIndex);
        postInvalidate();
    }
}
