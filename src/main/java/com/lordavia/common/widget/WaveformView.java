/*
 * Turns an array of amplitude samples into a display array scaled to the view and draws it as
 * vertical bars. setSamples copies the samples, computeRange picks a floor and range from a
 * histogram, and buildDisplay, called there and from onDraw, builds wave once the view has a
 * width. setTempoRate stretches or shrinks wave from samples, and fps is rescaled with every
 * length change. drawBar draws one column per index, with its height set by normalize and its
 * anchor by the orientation.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.util.LogUtil;

public class WaveformView extends View {

    /**
     * floor and range come from computeRange and map sample values to 0..1 in normalize.
     */
    private int floor;
    private float range;
    private int waveLength;

    private double playPosition;
    private double tempoRate = 1D;

    private double fps = 150D;

    /**
     * wave is the display array; samples is the source, which buildDisplay may drop or replace.
     */
    protected float[] wave = null;

    private float[] samples = null;

    private Paint wavePaint;

    private Paint gridPaint;
    private int drawIndex;

    private WaveOrientation orientation;

    private boolean loaded;
    private int sampleOffset = 0;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        gridPaint = new Paint();
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(res.getColor(R.color.grid_line));
        wavePaint = new Paint();
        wavePaint.setAntiAlias(false);
        wavePaint.setColor(res.getColor(R.color.waveform_line_default));
        sampleOffset = 0;
        drawIndex = -1;
        orientation = WaveOrientation.CENTER;
    }

    public void setWaveColor(@ColorRes int color) {
        wavePaint.setColor(getResources().getColor(color));
    }

    public void setPlayPosition(double playPosition) {
        this.playPosition = playPosition;
        postInvalidate();
    }

    public double getPlayPosition() {
        return playPosition;
    }

    public double getFps() {
        return fps;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setWaveOrientation(WaveOrientation orientation) {
        this.orientation = orientation;
    }

    public void setTempoRate(double tempoRate) {
        // Does nothing until both arrays exist. In CENTER mode buildDisplay sets samples to null,
        // so there it always returns early.
        if (null == wave || null == samples)
            return;
        if (this.tempoRate == tempoRate)
            return;
        this.tempoRate = tempoRate;
        if (tempoRate == 1) {
            wave = samples;
            postInvalidate();
            return;
        }
        // Example: 1000 samples at tempo 2 give 500 points, fps 112.5, and pickSample with length
        // 0.5 (the blended path).
        waveLength = (int) (samples.length / tempoRate);
        wave = new float[waveLength];
        fps = 225. / tempoRate;
        LogUtil.log("currentWaveLength:" + waveLength + ",tempoRate:" + tempoRate + ",fps:" + fps);
        for (int i = 0; i < waveLength; i++) {
            wave[i] = pickSample((float) (1 / tempoRate), i, samples);
        }
        postInvalidate();
    }

    public WaveOrientation getWaveOrientation() {
        return orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The measured width is only known after layout, so building the display is retried on
        // each draw.
        buildDisplay();
    }

    public void reset() {
        wave = null;
        samples = null;
        playPosition = 0D;
        tempoRate = 1D;
        fps = 150D;
        range = 0;
        drawIndex = 0;
        floor = 0;
        loaded = false;
        postInvalidate();
    }

    /**
     * Chars are copied to floats, and the range is computed before the display is built. Nothing
     * is built while the width is 0 or wave is still set, so a previous wave must be cleared by
     * reset first.
     */
    public void setSamples(char[] samples) {
        int sampleLength = samples.length;
        this.samples = new float[sampleLength];
        for (int i = 0; i < sampleLength; i++) {
            this.samples[i] = samples[i];
        }
        computeRange();
        buildDisplay();
        loaded = true;
        postInvalidate();
    }

    protected float pickSample(float length, int idx, float[] samples) {
        // A length of 1 reads a smoothed sample directly, below 1 blends neighbours to stretch,
        // and above 1 uses scaledSample.
        return (length == 1) ? sampleAt(idx, samples) : ((length < 1) ? blendedSample(length, idx, samples) : scaledSample(length, idx, samples));
    }

    protected float sampleAt(int index, float[] samples) {
        return smoothedSample(index, samples);
    }

    /**
     * Uses a three-point moving average, falling back to two points at either end; the index is
     * clamped to the last sample.
     */
    private float smoothedSample(int index, float[] samples) {

        float value = 0;
        int len = samples.length;
        index = Math.min(index, len - 1);

        if (len < 2) {
            value = samples[index];
        } else {
            if (index == 0) {
                value = 0.5F * samples[0] + 0.5F * samples[1];
            } else if (index == len - 1) {
                value = 0.5F * samples[len - 2] + 0.5F * samples[len - 1];
            } else {
                value = samples[index - 1] / 3F + samples[index] / 3F + samples[index + 1] / 3F;
            }
        }
        return value;
    }

    /**
     * Counts smoothed values clamped to 0..255. floor ends one bin past where the low tail reaches
     * length/20 (5%), and roof walks down from the maximum until length/100 (1%) is counted. With
     * 1000 samples the thresholds are 50 and 10.
     */
    private void computeRange() {

        int[] histogram = new int[256];
        int length = samples.length;
        int max = 0;
        for (int i = 0; i < length; i++) {
            int value = (int) smoothedSample(i, samples);
            if (value < 0)
                value = 0;
            if (value > 255)
                value = 255;
            if (value > max)
                max = value;
            histogram[value]++;
        }

        this.floor = 0;
        int sum = 0;
        while (this.floor < 255 && sum < length / 20) {
            sum += histogram[this.floor];
            this.floor++;
        }

        int roof = max;
        sum = 0;
        while (roof > 2 && sum < length / 100) {
            sum += histogram[roof];
            roof--;
        }

        this.range = (roof - this.floor);
    }

    private void buildDisplay() {
        int width = getMeasuredWidth();
        // Runs only while wave is null, so a built display is not rebuilt on later draws.
        if ((width > 0) && (this.wave == null) && (this.samples != null)) {
            switch (orientation) {
                // CENTER fits the samples to the width, then drops the source array.
                case CENTER:
                    resample(width);
                    samples = null;
                    break;
                case BOTTOM:
                case TOP:
                    // TOP and BOTTOM stretch by 1.5 through scaledSample and replace samples with
                    // the result, so later tempo changes start from the stretched data.
                    waveLength = (int) (samples.length * 1.5);
                    wave = new float[waveLength];
                    fps *= 1.5D;
                    for (int i = 0; i < waveLength; i++) {
                        wave[i] = pickSample(1.5F, i, samples);
                    }
                    samples = wave;
            }
        }
    }

    /**
     * Example: 1500 samples at width 1000 give scale 1.5 and waveScale about 0.667 (blended).
     * 10000 samples give groups of 10 averaged into 1000 values with waveScale 1. 300 samples at
     * width 1000 double to 600 points, since 1000/2 > 300.
     */
    private void resample(int width) {
        float waveScale = 1.0F;
        // fps is scaled by the length before any downsampling
        int originalLength = this.samples.length;
        if (width < this.samples.length) {

            float scale = (float) this.samples.length / width;

            waveLength = width;

            if (scale <= 3.0F) {
                waveScale /= scale;
            } else {

                int groupSize = (int) scale;
                // Samples past the last whole group are left out of the averages.
                float[] averages = new float[this.samples.length / groupSize];

                for (int j = 0; j < averages.length; j++) {

                    double v = 0.0;
                    for (int k = 0; k < groupSize; k++) {
                        v += samples[((groupSize * j + k))];
                    }
                    averages[j] = ((float) (v / groupSize));
                }

                samples = averages;
                waveScale = (float) width / averages.length;
            }
        } else {
            if (width / 2 > this.samples.length) {
                waveScale = 2.0F;
            }
            waveLength = ((int) (this.samples.length * waveScale));
        }

        // Example: fps 150 with 10000 source samples fitted to 1000 points becomes 150*1000/10000
        // = 15.
        fps = (fps * waveLength / originalLength);

        this.wave = new float[waveLength];

        for (int i = 0; i < waveLength; i++) {
            this.wave[i] = pickSample(waveScale, i, samples);
        }
    }

    /**
     * Upsamples by length: index 0 is half the first sample, index 1 averages the first two, and
     * other points average or take the nearest source samples by position.
     */
    protected float scaledSample(float length, int idx, float[] samples) {

        float value;

        if (idx == 0) {
            value = 0.5F * smoothedSample(0, samples);
        } else if (idx == 1) {
            value = 0.5F * (smoothedSample(0, samples) + smoothedSample(1, samples));
        } else if (idx % length == 0.0F) {
            value = 0.5F * (smoothedSample((int) (idx / length - 1), samples) + smoothedSample((int) (idx / length), samples));
        } else if ((idx - 1) % length == 0.0F) {
            value = smoothedSample((int) ((idx - 1) / length), samples);
        } else {
            value = 0.5F * (smoothedSample((int) (idx / length - 1), samples) + smoothedSample((int) (idx / length), samples));
        }
        return value;
    }

    /**
     * Averages the source sample at idx/length and the next one; smoothedSample clamps the +1
     * index at the end of the array.
     */
    protected float blendedSample(float length, int idx, float[] samples) {
        float f = smoothedSample((int) (idx / length), samples);
        float s = smoothedSample((int) (idx / length) + 1, samples);
        return 0.5F * (f + s);
    }

    /**
     * idx is the x coordinate and the bar is up to half the view height. TOP grows upward from the
     * bottom edge, BOTTOM grows downward from the top edge, and CENTER is mirrored around y1 with
     * one extra pixel.
     */
    protected void drawBar(Canvas canvas, int idx, int y1, float value) {
        int len = 0;
        switch (orientation) {
            case TOP:
                len = (int) (this.normalize(value) * (getMeasuredHeight() / 2.0F));
                int lowerBound = getMeasuredHeight();
                canvas.drawLine(idx, lowerBound - len, idx, lowerBound, this.wavePaint);
                break;
            case BOTTOM:
                len = (int) (this.normalize(value) * (getMeasuredHeight() / 2.0F));
                canvas.drawLine(idx, 0, idx, len, this.wavePaint);
                break;
            case CENTER:
                len = (int) (this.normalize(value) * (getMeasuredHeight() / 2.0F));
                canvas.drawLine(idx, y1 - len, idx, y1 + 1 + len, this.wavePaint);
                break;
        }
    }

    /**
     * Example: floor 20 and range 100 map 70 to 0.5. Values outside floor..floor+range are clamped
     * to 0 or 1.
     */
    private float normalize(float v) {
        float result = (v - this.floor) / this.range;
        if (result < 0) {
            result = 0;
        }
        if (result > 1) {
            result = 1;
        }
        return result;
    }

    public enum WaveOrientation {CENTER, TOP, BOTTOM}

}
