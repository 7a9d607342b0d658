package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The FX pad: reports the touch point as x and y on 0..100 (y 100 at the top) and draws its
 * image there. The point returns to the centre on reset().
 */
public class EffectTouchView extends View {

	public interface EffectValueListener {
		void onTouchStart(EffectTouchView view, int x, int y);

		void onValueChanged(EffectTouchView view, int x, int y);

		/**
		 * Returns true to keep the effect on, and the point where it is.
		 */
		boolean onTouchEnd(EffectTouchView view);
	}

	private Drawable pointDrawable;
	private EffectValueListener effectValueListener;
	/**
	 * The point as a share of the width and height; 0.5 is the centre.
	 */
	private float pointX = 0.5f;
	private float pointY = 0.5f;

	public EffectTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchViewImageResource(int resId) {
		pointDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	public void setEffectValueListener(EffectValueListener listener) {
		effectValueListener = listener;
	}

	public void reset() {
		pointX = 0.5f;
		pointY = 0.5f;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pointDrawable != null) {
			int halfW = pointDrawable.getIntrinsicWidth() / 2;
			int halfH = pointDrawable.getIntrinsicHeight() / 2;
			int x = (int) (pointX * getWidth());
			int y = (int) (pointY * getHeight());
			pointDrawable.setBounds(x - halfW, y - halfH, x + halfW, y + halfH);
			pointDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		pointX = Math.max(0, Math.min(1, event.getX() / getWidth()));
		pointY = Math.max(0, Math.min(1, event.getY() / getHeight()));
		int x = (int) (pointX * 100);
		int y = (int) ((1 - pointY) * 100);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				effectValueListener.onTouchStart(this, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				effectValueListener.onValueChanged(this, x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!effectValueListener.onTouchEnd(this)) {
					reset();
				}
				break;
		}
		invalidate();
		return true;
	}
}
