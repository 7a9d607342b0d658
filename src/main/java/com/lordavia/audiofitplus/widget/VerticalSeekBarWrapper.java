/*
 * Hosts a single VerticalSeekBar as its first child and sizes and positions it within the padded
 * area. Both onMeasure and onSizeChanged branch on whether the child reports itself rotated. An
 * unrotated child is stretched to the content height and centred horizontally through its left
 * margin. A rotated child is measured with width and height swapped, then applyRotation turns it
 * 90 or 270 degrees around a corner pivot and translates it back into the content box, reading the
 * child's measured size, so a measure pass must come first.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VerticalSeekBarWrapper extends FrameLayout {
	
	public VerticalSeekBarWrapper(Context context) {
		this(context, null, 0);
	}
	
	public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public VerticalSeekBarWrapper(Context context,
								  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (isChildRotated()) {
			layoutChildHorizontal(w, h, oldw, oldh);
		} else {
			layoutChildVertical(w, h, oldw, oldh);
		}
	}
	
	/**
	 * Gives the child the full padded height and its own natural width, then centres it. With
	 * w=100, 10px padding on each side and a natural width of 40, leftMargin = (80 - 40) / 2 = 20.
	 */
	private void layoutChildVertical(int w, int h, int oldw, int oldh) {

		VerticalSeekBar child = getChildSeekBar();
		if (child != null) {
			int hPadding = getPaddingLeft() + getPaddingRight();
			int vPadding = getPaddingTop() + getPaddingBottom();
			// The cast holds because a FrameLayout gives its children FrameLayout.LayoutParams,
			// and the gravity and margin set below need that type.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = Math.max(0, h - vPadding);
			child.setLayoutParams(lp);

			// An unconstrained pass yields the child's natural width, which the centring margin
			// uses. The second pass then fixes the height exactly and caps the width at the
			// content width.
			child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int childNaturalWidth = child.getMeasuredWidth();
			int wSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w - hPadding), MeasureSpec.AT_MOST);
			int hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, h - vPadding), MeasureSpec.EXACTLY);
			child.measure(wSpec, hSpec);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.leftMargin = (Math.max(0, w - hPadding) - childNaturalWidth) / 2;
			child.setLayoutParams(lp);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * The swapped specs make the child's measured width equal the content height, the length it
	 * will lie along once turned. Measuring must happen before applyRotation, which reads the
	 * measured size.
	 */
	private void layoutChildHorizontal(int w, int h, int oldw, int oldh) {

		VerticalSeekBar child = getChildSeekBar();
		if (child != null) {
			// Measure the rotated child with width and height swapped.
			int hPadding = getPaddingLeft() + getPaddingRight();
			int vPadding = getPaddingTop() + getPaddingBottom();
			int wSpec = MeasureSpec.makeMeasureSpec(Math.max(0, h - vPadding), MeasureSpec.EXACTLY);
			int hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w - hPadding), MeasureSpec.AT_MOST);
			child.measure(wSpec, hSpec);
		}
		applyRotation(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		VerticalSeekBar child = getChildSeekBar();
		int finalWidth, finalHeight;
		int childWidthSize, childHeightSize;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// The wrapper sizes itself from the child only when its width isn't fixed. Padding is
		// stripped from each spec, the specs are swapped for a rotated child, and the child's size
		// plus padding is resolved against the parent's specs. An exact width falls through to
		// FrameLayout's own measuring, whatever the height mode.
		if (child != null && widthMode != MeasureSpec.EXACTLY) {
			// Need to measure the child
			int hPadding = getPaddingLeft() + getPaddingRight();
			int vPadding = getPaddingTop() + getPaddingBottom();
			int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - hPadding),
					widthMode);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - vPadding),
					heightMode);
			if (isChildRotated()) {
				// A rotated child lies on its side, so its measured height becomes the wrapper's
				// width and its measured width the wrapper's height.
				child.measure(childHeightSpec, childWidthSpec);
				childWidthSize = child.getMeasuredHeight();
				childHeightSize = child.getMeasuredWidth();
			} else {
				child.measure(childWidthSpec, childHeightSpec);
				childWidthSize = child.getMeasuredWidth();
				childHeightSize = child.getMeasuredHeight();
			}
			finalWidth = childWidthSize + hPadding;
			finalHeight = childHeightSize + vPadding;
			setMeasuredDimension(
					ViewCompat.resolveSizeAndState(finalWidth, widthMeasureSpec, 0),
					ViewCompat.resolveSizeAndState(finalHeight, heightMeasureSpec, 0));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Reapplies rotation at the current size without measuring, so it relies on the child's last
	 * measured dimensions.
	 */
	void relayoutChild() {
		applyRotation(getWidth(), getHeight());
	}
	
    private void applyRotation(int w, int h) {
		VerticalSeekBar child = getChildSeekBar();
		if (child == null) {
			return;
		}
		boolean isLtr = ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_LTR;
		int rotationAngle = child.getRotationAngle();
		int childWidth = child.getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Horizontal offset that centres the rotated child, whose on-screen width is its measured
		// height: w=100, no padding and childHeight=40 give 30.
		float translationValue = (Math.max(0, w - hPadding) - childHeight) * 0.5F;
		
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		lp.width = Math.max(0, h - vPadding);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		child.setLayoutParams(lp);
		// The pivot is the child's top-left corner in LTR and its top-right corner in RTL, since
		// the child's unrotated width is set to the content height just above.
		ViewCompat.setPivotX(child, isLtr ? 0.0f : Math.max(0, h - vPadding));
		ViewCompat.setPivotY(child, 0.0F);
		// Any angle other than 90 or 270 leaves rotation and translation as they were, though the
		// layout params and pivot above are still changed.
		switch (rotationAngle) {
		case 90:
			ViewCompat.setRotation(child, 90.0F);
			if (isLtr) {
				// Rotating 90 degrees about the top-left puts a 40px-tall child at x from -40 to
				// 0, so shifting by 40 + 30 places it at 30..70 in a 100px-wide box.
				ViewCompat.setTranslationX(child, childHeight + translationValue);
				ViewCompat.setTranslationY(child, 0.0F);
			} else {
				ViewCompat.setTranslationX(child, -translationValue);
				ViewCompat.setTranslationY(child, childWidth);
			}
			break;
		case 270:
			ViewCompat.setRotation(child, 270.0F);
			if (isLtr) {
				// At 270 degrees the child lands at x from 0 to childHeight but above the pivot,
				// so it shifts right by the centring offset and down by its own length.
				ViewCompat.setTranslationX(child, translationValue);
				ViewCompat.setTranslationY(child, childWidth);
			} else {
				ViewCompat.setTranslationX(child, -(childHeight + translationValue));
				ViewCompat.setTranslationY(child, 0.0F);
			}
			break;
		}
	}
	
	/**
	 * Only the first child counts, and only if it is a VerticalSeekBar. Otherwise this returns
	 * null and every caller skips the child work.
	 */
	private VerticalSeekBar getChildSeekBar() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		
		if (child instanceof VerticalSeekBar) {
			return (VerticalSeekBar) child;
		}
		return null;
	}
	
	private boolean isChildRotated() {
		VerticalSeekBar child = getChildSeekBar();
		if (child != null) {
			return child.isRotated();
		}
		return false;
	}
}
