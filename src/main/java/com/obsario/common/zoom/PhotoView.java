/*
 * An ImageView that supports pinch zoom, double-tap zoom and panning by setting its own image
 * matrix. mBase fits the drawable into the view with fitCenter; mSupp holds the user's zoom and
 * pan; applyMatrix multiplies them into mDraw after first shifting mSupp so the image is centered
 * or has no empty margin. Gestures and the zoomTo animation only change mSupp and then call
 * applyMatrix. A new drawable or a new view size resets or recomputes mBase.
 */
package com.obsario.common.zoom;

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
 * 可缩放的图片：双指缩放，双击在 1 倍与 2 倍之间放大/还原（逐帧动画），放大后可拖动。
 * 图片先按 fitCenter 摆放（基础矩阵），缩放与拖动记在另一个矩阵里。
 */
public class PhotoView extends ImageView {

	/**
	 * Zoom is clamped to the range 1 to 3, and a double tap switches between 1 and 2.
	 */
	private static final float MIN_SCALE = 1f, MID_SCALE = 2f, MAX_SCALE = 3f;

	/**
	 * mDraw is rebuilt from the other two on every applyMatrix call and is only used as the
	 * output.
	 */
	private final Matrix mBase = new Matrix(), mSupp = new Matrix(), mDraw = new Matrix();
	/**
	 * Scratch buffer for reading mSupp in getScale, so no array is allocated per call.
	 */
	private final float[] mValues = new float[9];
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new scale is clamped, and the factor applied is the ratio needed to reach
				// it. For example, scale 2.8 with a gesture factor of 1.2 gives 3.36, which is
				// clamped to 3, so the factor is 3 / 2.8 ≈ 1.07.
				float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
				float f = target / getScale();
				mSupp.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Below 2 the image zooms to 2 at the tap point; at 2 or more it returns to 1.
				zoomTo(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// GestureDetector reports the distance as previous minus current, so it is negated
				// to move the image with the finger.
				mSupp.postTranslate(-dx, -dy);
				applyMatrix();
				return true;
			}
		});
	}

	/** 当前放大倍数（相对 fitCenter），1 为原始大小 */
	public float getScale() {
		// Only uniform postScale calls touch mSupp, so the X scale entry is the whole zoom factor.
		mSupp.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/** 以 (focusX, focusY) 为中心，用约 200ms 的逐帧动画缩放到 scale 倍 */
	public void zoomTo(final float scale, final float focusX, final float focusY) {
		final float start = getScale();
		final long startTime = System.currentTimeMillis();
		SDK16.postOnAnimation(this, new Runnable() {
			@Override
			public void run() {
				// Linear progress over 200 ms; for example, going from 1 to 2, at 100 ms t = 0.5
				// and the target is 1.5.
				float t = Math.min(1f, (System.currentTimeMillis() - startTime) / 200f);
				float target = start + (scale - start) * t;
				// Scales by the ratio to the current value rather than a fixed step, so frame
				// timing does not build up error; the last frame lands exactly on scale.
				float f = target / getScale();
				mSupp.postScale(f, f, focusX, focusY);
				applyMatrix();
				if (t < 1f) {
					// Reposts itself through SDK16.postOnAnimation until t reaches 1.
					SDK16.postOnAnimation(PhotoView.this, this);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			// With no image the touch is not consumed, so the parent can handle it.
			return false;
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Both detectors see every event, which lets a pinch and a pan be active in the same
		// gesture.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// 父类构造时也会调到这里，那时本类的字段还没有初始化
		if (mSupp != null) {
			// A new image starts unzoomed and centered.
			mSupp.reset();
			updateBase();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size, so the base matrix is recomputed whenever the view
		// size changes.
		updateBase();
	}

	/** 基础矩阵：图片按比例缩放后居中放进视图 */
	private void updateBase() {
		Drawable d = getDrawable();
		// Skips the fit before layout and for drawables without an intrinsic size, such as a
		// ColorDrawable, which reports -1.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	/** 图片比视图小的方向居中，比视图大的方向不留空边，再把矩阵交给 ImageView */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			mDraw.set(mBase);
			mDraw.postConcat(mSupp);
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDraw.mapRect(r);
			// The image bounds on screen are measured with the current matrices, and mSupp is then
			// shifted to correct them.
			mSupp.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
		}
		// The product is rebuilt so the correction just applied is included in the matrix handed
		// to ImageView.
		mDraw.set(mBase);
		mDraw.postConcat(mSupp);
		setImageMatrix(mDraw);
	}

	/**
	 * Returns the shift needed along one axis. If the image fits, it is centered: width 200 in a
	 * 300 view starting at 20 gives 30, moving the left edge to 50. If the image is larger, a gap
	 * is closed: start 10 gives -10, and an end of 250 in a 300 view gives +50.
	 */
	private static float fix(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		return start > 0 ? -start : (end < size ? size - end : 0);
	}
}
