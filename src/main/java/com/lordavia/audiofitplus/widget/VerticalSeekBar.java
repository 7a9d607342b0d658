package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that its VerticalSeekBarWrapper lays out along the wrapper's height and turns
 * upright, minimum at the bottom. Touches reach it in its own turned frame, so dragging up and
 * down moves the progress.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 270: turned counter-clockwise, so the minimum is at the bottom.
	 */
	public int getRotationAngle() {
		return 270;
	}

	public boolean isRotated() {
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getParent() instanceof VerticalSeekBarWrapper) {
			((VerticalSeekBarWrapper) getParent()).relayoutChild();
		}
	}
}
