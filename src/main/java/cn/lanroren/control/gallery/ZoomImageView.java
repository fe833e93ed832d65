/*
 * Keeps the image's whole transform in one Matrix, applied with setImageMatrix, and tracks the
 * zoom over the fitted size separately in scale. fit() resets both whenever the drawable or the
 * view size changes. Pinches and double taps go through zoom(); drags post a translation. Both
 * then call keepInView(), which centres the image or pulls it back to the edges before applying
 * the matrix. onTouchEvent feeds the two detectors, whose listeners call back into these steps.
 */
package cn.lanroren.control.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放图片: the image is fitted to the view; a pinch zooms it (1x to 4x the fitted size), a
 * double tap switches between the fitted size and 2x, and a drag moves a zoomed image.
 */
public class ZoomImageView extends ImageView {
	/**
	 * Upper bound used by zoom(); the lower bound is 1, the fitted size, so the image never
	 * shrinks below what fit() made it.
	 */
	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	/** The zoom over the fitted size. */
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type makes the view draw through the matrix given to setImageMatrix
		// instead of its own scaling.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The factor is relative to the current zoom, around the tapped point: at 1x it is
				// 2 / 1 = 2, and at 3x it is 1 / 3, bringing the image back to 1x.
				zoom((scale > 1f ? 1f : 2f) / scale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A fitted image isn't moved, and at 1x onTouchEvent lets the parent intercept, so
				// the swipe goes to the parent.
				if (scale > 1f) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInView();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Shows the whole image, centred, as large as the view allows. */
	private void fit() {
		Drawable drawable = getDrawable();
		// Zero width means the view isn't laid out yet, and onSizeChanged calls this again once it
		// is. A drawable without a positive intrinsic width has no rectangle to fit.
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		scale = 1f;
		setImageMatrix(matrix);
	}

	private void zoom(float factor, float focusX, float focusY) {
		// Clamps the new zoom to 1..4 and scales by its ratio to the old zoom. For example, at 3x
		// a pinch factor of 2 asks for 6x, gets 4x, and posts a scale of 4 / 3 around the focus.
		float target = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		scale = target;
		keepInView();
	}

	/** Keeps a zoomed image over the whole view, and one smaller than the view centred. */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(rect);
			// Maps the drawable's bounds through the matrix and corrects each axis separately with
			// shift().
			matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	/**
	 * Example: with a 1000 px view and an image mapped to 100..700, the width 600 fits, so the
	 * shift is (1000 - 700 - 100) / 2 = 100, moving the image to 200..800. For an image larger
	 * than the view, a gap at the start returns -start, a gap at the end returns size - end, and
	 * no gap returns 0.
	 */
	private static float shift(float start, float end, int size) {
		if (end - start <= size)
			return (size - end - start) / 2;
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event. Taps and drags reach the gesture detector only
		// while no pinch is in progress, so a pinch is not also read as a scroll.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		// A zoomed image keeps the drag from the pager it sits in.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
