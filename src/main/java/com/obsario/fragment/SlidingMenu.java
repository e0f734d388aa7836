/*
 * A FrameLayout holding a menu layer (mBehind) and a content layer (mAbove) on top of it; the open
 * amount mOpen, from 0 to 1, drives both layers' X translations in setOpen. showMenu, showContent
 * and toggle animate mOpen over 250 ms, while touch handling sets it directly during a drag and
 * then settles to open or closed. dispatchDraw adds a dark fade over the menu area and a shadow at
 * the content edge. mMode chooses which side the menu uses, and every offset and direction is
 * flipped through sign() for the right side.
 */
package com.obsario.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧拉菜单：behind（菜单）在下，above（内容）在上。打开时内容向一侧移开，只露出 behindOffset 宽的一条；
 * 内容边缘画阴影，菜单上按打开程度盖一层渐隐的暗色。
 */
public class SlidingMenu extends FrameLayout {

	/** 菜单在左（0）、在右（1）；2（左右都有）按左处理 */
	public static final int LEFT = 0, RIGHT = 1;
	/** 触摸模式：0 从边缘拖出，1 全屏拖出，2 不能拖出 */
	public static final int TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1, TOUCHMODE_NONE = 2;

	/**
	 * Both are full-size children; mBehind is added first, so it is drawn underneath.
	 */
	private final FrameLayout mBehind, mAbove;
	/**
	 * mBehindOffset is the width of content still visible when the menu is open.
	 */
	private int mMode = LEFT, mTouchModeAbove = TOUCHMODE_MARGIN, mShadowWidth, mBehindOffset;
	/**
	 * mBehindScrollScale sets how far the menu slides along with the content; the value 0 keeps it
	 * fixed.
	 */
	private float mFadeDegree, mBehindScrollScale;
	/**
	 * mMenuShowing records the requested state and changes at the start of an animation, not when
	 * it ends.
	 */
	private boolean mFadeEnabled, mMenuShowing;
	private Drawable mShadow;
	/** 打开程度：0 只显示内容，1 菜单完全打开 */
	private float mOpen;
	private ValueAnimator mAnimator;
	/**
	 * mMargin is the 48 dp edge strip from which TOUCHMODE_MARGIN lets a drag open the menu.
	 */
	private final int mTouchSlop, mMargin;
	private float mDownX;
	/**
	 * mTracking means the current gesture belongs to this view; mDragging means it has moved past
	 * the touch slop.
	 */
	private boolean mTracking, mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		// An opaque background stops the menu from showing through transparent content.
		mAbove.setBackgroundColor(Color.WHITE);
		// The menu stays invisible while closed, so it cannot take touches or draw behind the
		// content.
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	void setContent(View v, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(v, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void setMenu(View v, ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(v, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		// Any value other than RIGHT, including 2, falls back to LEFT.
		mMode = mode == RIGHT ? RIGHT : LEFT;
		// Re-applies the margins, because which side gets the offset depends on the mode.
		setBehindOffset(mBehindOffset);
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/** 菜单打开后内容仍露出的宽度 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The offset is taken from the side facing the content; for example, width 480 with offset
		// 80 leaves a 400 px menu on the left for LEFT mode.
		lp.leftMargin = mMode == RIGHT ? offset : 0;
		lp.rightMargin = mMode == RIGHT ? 0 : offset;
		mBehind.setLayoutParams(lp);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	/** 菜单随内容移动的比例，0 不动，1 与内容同速 */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		animateTo(1);
	}

	public void showContent() {
		mMenuShowing = false;
		animateTo(0);
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void animateTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// Starts from the current mOpen, so an interrupted animation or drag continues smoothly
		// without jumping.
		mAnimator = ValueAnimator.ofFloat(mOpen, target);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpen((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private int sign() {
		return mMode == RIGHT ? -1 : 1;
	}

	private int behindWidth() {
		// Never 0, so the divisions in onTouchEvent stay safe before the first layout.
		return Math.max(1, getWidth() - mBehindOffset);
	}

	/** 按打开程度移开内容、移动菜单，并重画阴影与渐隐 */
	private void setOpen(float open) {
		// For example, in LEFT mode with width 480 and offset 80, behindWidth is 400; at mOpen 0.5
		// the content moves +200 and, with scroll scale 0.25, the menu sits at -0.5 × 400 × 0.25 =
		// -50, reaching 0 when fully open.
		mOpen = Math.max(0, Math.min(1, open));
		mAbove.setTranslationX(sign() * mOpen * behindWidth());
		mBehind.setTranslationX(-sign() * (1 - mOpen) * behindWidth() * mBehindScrollScale);
		mBehind.setVisibility(mOpen > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Translations are in pixels of the old width, so they are recomputed for the new size.
		setOpen(mOpen);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Nothing is drawn over a closed menu.
		if (mOpen <= 0) {
			return;
		}
		// 内容的边缘：左菜单时是内容左边，右菜单时是内容右边
		int edge = (int) (mMode == RIGHT ? getWidth() + mAbove.getTranslationX() : mAbove.getTranslationX());
		if (mFadeEnabled && mFadeDegree > 0) {
			// The fade weakens as the menu opens; for example, degree 0.35 at mOpen 0.5 gives
			// alpha 44, and it is 0 when fully open.
			int alpha = (int) (mFadeDegree * (1 - mOpen) * 255);
			canvas.save();
			// Clips to the menu's side of the content edge so the darkening never covers the
			// content.
			canvas.clipRect(mMode == RIGHT ? edge : 0, 0, mMode == RIGHT ? getWidth() : edge, getHeight());
			canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			canvas.restore();
		}
		if (mShadow != null && mShadowWidth > 0) {
			if (mMode == RIGHT) {
				mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			} else {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			}
			mShadow.draw(canvas);
		}
	}

	/** x 是否落在露出的内容上 */
	private boolean inAbove(float x) {
		// For example, in LEFT mode with behindWidth 400, only x > 400 counts as a touch on the
		// visible content strip.
		return mMode == RIGHT ? x < getWidth() - behindWidth() : x > behindWidth();
	}

	private boolean canOpenFrom(float x) {
		if (mTouchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		// In margin mode, only a touch within 48 dp of the menu's side can start opening it.
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN || (mMode == RIGHT ? x > getWidth() - mMargin : x < mMargin);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragging = false;
			// While open, only touches on the visible content are tracked; while closed, only
			// touches allowed by the touch mode.
			mTracking = mMenuShowing ? inAbove(mDownX) : canOpenFrom(mDownX);
			// 菜单打开时，露出的内容不接收触摸，点它收起菜单
			return mMenuShowing && mTracking;
		case MotionEvent.ACTION_MOVE:
			// 从边缘朝打开的方向拖过 touchSlop 才接管
			return mTracking && sign() * (ev.getX() - mDownX) > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Untracked gestures are not consumed, so the children under them handle the touch.
		if (!mTracking) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(dx) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				// The drag is measured from the state at the time of the DOWN event; for example,
				// open in LEFT mode with dx -100 and behindWidth 400 gives 1 - 0.25 = 0.75.
				setOpen((mMenuShowing ? 1 : 0) + sign() * dx / behindWidth());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			// 拖过一半就打开，否则（包括点一下露出的内容）收起
			if (mDragging && mOpen > 0.5f) {
				showMenu();
			} else {
				showContent();
			}
			break;
		}
		return true;
	}
}
