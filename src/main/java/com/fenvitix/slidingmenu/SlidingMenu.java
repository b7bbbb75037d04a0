/*
 * Stacks a content frame under a full-size holder that contains a shadow strip and the menu frame;
 * opening the menu just shows the holder and fades the content. setMode orders the shadow and
 * picks the padded side, so call it before setBehindOffsetRes. Touches pass through to the
 * children except an up event that ends an opening swipe.
 */
package com.fenvitix.slidingmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A content frame with a menu frame behind it. The menu slides in over the content from the
 * left or right side, leaving the behind offset of the content uncovered; a tap on the uncovered
 * part closes it. A swipe towards the menu opens it; with TOUCHMODE_MARGIN only one that starts
 * at the screen's edge.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout mAbove;
	private final LinearLayout mBehindHolder;
	private final FrameLayout mBehind;
	private final View mShadow;
	private int mMode = LEFT;
	private boolean mEdgeOnly = true;
	private boolean mFromEdge;
	private float mFadeDegree;
	private float mDownX;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		mShadow = new View(context);
		mBehindHolder = new LinearLayout(context);
		mBehindHolder.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		mBehindHolder.addView(mBehind, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		mBehindHolder.setVisibility(GONE);
		// Clicks that no child consumes, such as on the padded strip left uncovered, reach the
		// holder and close the open menu.
		mBehindHolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mBehindHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public FrameLayout getAbove() {
		return mAbove;
	}

	public FrameLayout getBehind() {
		return mBehind;
	}

	public void setMode(int mode) {
		mMode = mode;
		mBehindHolder.removeView(mShadow);
		// Left mode puts the shadow after the menu, on its inner edge next to the content; right
		// mode puts it first.
		mBehindHolder.addView(mShadow, mode == RIGHT ? 0 : 1);
		((LayoutParams) mBehindHolder.getLayoutParams()).gravity = mode == RIGHT ? Gravity.END : Gravity.START;
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setShadowWidthRes(int resId) {
		mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffsetRes(int resId) {
		int offset = getResources().getDimensionPixelSize(resId);
		// Pads the side away from the menu: with a left menu and a 60 px offset, the right 60 px
		// of the holder stay empty over the content.
		mBehindHolder.setPadding(mMode == RIGHT ? offset : 0, 0, mMode == RIGHT ? 0 : offset, 0);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int touchMode) {
		mEdgeOnly = touchMode == TOUCHMODE_MARGIN;
	}

	public boolean isMenuShowing() {
		return mBehindHolder.getVisibility() == VISIBLE;
	}

	public void toggle() {
		mBehindHolder.setVisibility(isMenuShowing() ? GONE : VISIBLE);
		// Reads the visibility after the flip, so opening with fade degree 0.35 leaves the content
		// at alpha 0.65, and closing restores 1.
		mAbove.setAlpha(isMenuShowing() ? 1 - mFadeDegree : 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			// With edge-only touch, a left menu needs the press in the leftmost tenth: on a view
			// 1000 px wide, x must be below 100.
			mFromEdge = !mEdgeOnly || (mMode == RIGHT ? mDownX > getWidth() * 0.9f : mDownX < getWidth() * 0.1f);
		} else if (ev.getAction() == MotionEvent.ACTION_UP && !isMenuShowing() && mFromEdge) {
			float dx = ev.getX() - mDownX;
			// Opens when the finger travelled more than a quarter of the width towards the side
			// opposite the menu: over 250 px to the right for a left menu on that 1000 px view.
			// Returning true takes the up event from the children.
			if (mMode == RIGHT ? dx < -getWidth() / 4f : dx > getWidth() / 4f) {
				toggle();
				return true;
			}
		}
		return false;
	}
}
