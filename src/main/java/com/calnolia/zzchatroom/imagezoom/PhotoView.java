/*
 * Draws a picture through an image matrix built from two parts: baseMatrix fits and centres the
 * drawable in the view, and zoomMatrix holds the user's zoom and pan in view coordinates and is
 * applied after it. scale follows zoomMatrix's zoom level and is kept between 1 and MAX_SCALE.
 * Until enable() runs the view acts as a plain ImageView. After that, a new drawable or size
 * refits the picture and drops zoom, and touches go to a pinch detector first and to a tap and
 * scroll detector otherwise.
 */
package com.calnolia.zzchatroom.imagezoom;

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
 * ImageView for full-size pictures. After enable() the picture is fitted to the view and can be
 * zoomed (pinch, double tap) and moved while zoomed; a single tap still counts as a click and a
 * long press as a long click.
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4f;

	/**
	 * False until enable(); the overrides then skip all matrix work and the detectors stay null.
	 */
	private boolean zoomEnabled = false;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private float scale = 1f;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Turns on fitting and zooming. */
	public void enable() {
		zoomEnabled = true;
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector report the taps, scrolls and long
				// press that follow.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles between fit and 2x about the tapped point; from any zoom above 1 it
				// returns to fit.
				if (scale > 1f) {
					zoomMatrix.reset();
					scale = 1f;
				} else {
					zoomMatrix.postScale(2f, 2f, e.getX(), e.getY());
					scale = 2f;
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Pans only while zoomed; at fit the picture stays centred.
				if (scale > 1f) {
					zoomMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to [1, MAX_SCALE] and applied as a relative factor, e.g. at scale 3.5 a
				// pinch factor of 1.5 gives target 4 and factor 4/3.5 ≈ 1.14.
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = target / scale;
				scale = target;
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// Back at fit, clearing zoomMatrix also drops any pan left from earlier steps, so
				// the picture is centred again.
				if (scale == 1f) {
					zoomMatrix.reset();
				}
				applyMatrix();
				return true;
			}
		});
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (zoomEnabled) {
			resetMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (zoomEnabled) {
			resetMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomEnabled) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		// While a pinch is in progress the gesture detector is not fed, so the fingers do not also
		// pan or tap.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// While zoomed, keep a surrounding pager from taking the drag.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		}
		// Consumes every event; clicks and long clicks come only from the gesture detector's
		// callbacks.
		return true;
	}

	/** Fits the picture into the view, centred, and drops any zoom. */
	private void resetMatrix() {
		Drawable d = getDrawable();
		zoomMatrix.reset();
		scale = 1f;
		// With no drawable or no measured size nothing is fitted; setImageDrawable and
		// onSizeChanged call this again once both exist.
		if (d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	private void applyMatrix() {
		// A copy, so baseMatrix itself is not changed; postConcat applies the zoom after the fit.
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(zoomMatrix);
		setImageMatrix(m);
	}
}
