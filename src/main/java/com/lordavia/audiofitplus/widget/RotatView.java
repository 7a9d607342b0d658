/*
 * A touch-turned disc. onDraw scales the bitmap to fit the view's smaller side, centres it and
 * rotates it by degree around the centre. onTouchEvent measures the finger's angle around the
 * centre and adds each step to degree, clamped to 0..maxDegree. Begin, changed and end calls
 * follow down, move and up or cancel, but only while canRotate. A release after less than 3
 * degrees of total movement is reported as a tap even when rotation is off. degreeListener is
 * called without a null check, so it must be set before touches arrive.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A jog disc: draws its bitmap turned by the current angle and lets a finger turn it around the
 * centre, within 0..max degrees.
 */
public class RotatView extends View {
	/**
	 * Turning less than this in all counts as a tap.
	 */
	private static final float TAP_SLOP_DEGREES = 3f;

	public interface DegreeListener {
		void onDegreeBegin(float degree);

		void onDegreeChanged(float degree);

		void onDegreeEnd(float degree);

		void onDegreeTap();
	}

	private Bitmap rotatBitmap;
	/**
	 * Current turn in degrees; dragging keeps it within 0..maxDegree, while setDegree accepts any
	 * value.
	 */
	private float degree;
	/**
	 * Upper limit for dragging; while it is 0, any drag leaves the disc at 0.
	 */
	private float maxDegree;
	private boolean canRotate;
	private DegreeListener degreeListener;
	/**
	 * Finger angle at the last event, from atan2 in -180..180, growing clockwise on screen because
	 * y grows downward.
	 */
	private float lastTouchAngle;
	/**
	 * Sum of the absolute angle steps since the last down, used to tell a tap from a turn.
	 */
	private float turned;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public RotatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRotatBitmap(Bitmap bitmap) {
		rotatBitmap = bitmap;
		invalidate();
	}

	public void setDegree(float degree) {
		this.degree = degree;
		invalidate();
	}

	public void setMaxDegree(float maxDegree) {
		this.maxDegree = maxDegree;
	}

	public void setCanRotate(boolean canRotate) {
		this.canRotate = canRotate;
	}

	public void setDegreeListener(DegreeListener listener) {
		degreeListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (rotatBitmap == null) {
			return;
		}
		// Fits the bitmap's longer side into the view's shorter side: a 400×200 bitmap in a
		// 300×500 view scales by 0.75.
		float scale = Math.min(getWidth(), getHeight()) / (float) Math.max(rotatBitmap.getWidth(), rotatBitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - rotatBitmap.getWidth() * scale) / 2, (getHeight() - rotatBitmap.getHeight() * scale) / 2);
		// degree % 360 draws a multi-turn value such as 725 as 5.
		matrix.postRotate(degree % 360, getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(rotatBitmap, matrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchAngle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchAngle = touchAngle;
				turned = 0;
				if (canRotate) {
					degreeListener.onDegreeBegin(degree);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The change since the last event, taken the short way round the centre.
				float delta = touchAngle - lastTouchAngle;
				// Crossing the ±180 seam would give a jump of nearly 360: going from 170 to -170
				// gives a raw delta of -340, corrected to +20.
				if (delta > 180) delta -= 360;
				if (delta < -180) delta += 360;
				lastTouchAngle = touchAngle;
				turned += Math.abs(delta);
				if (canRotate) {
					// Clamped, so turning past either end holds the disc there while the finger
					// keeps going.
					degree = Math.max(0, Math.min(maxDegree, degree + delta));
					invalidate();
					degreeListener.onDegreeChanged(degree);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (canRotate) {
					degreeListener.onDegreeEnd(degree);
				}
				// Only a real ACTION_UP can count as a tap; a cancel never does.
				if (event.getAction() == MotionEvent.ACTION_UP && turned < TAP_SLOP_DEGREES) {
					degreeListener.onDegreeTap();
				}
				break;
		}
		return true;
	}
}
