package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row whose front view (its last child) can be swiped aside to uncover the
 * views under it: a child with layout_gravity left is uncovered by a swipe to
 * the right, one with layout_gravity right by a swipe to the left. Released
 * past half of that view's width the row stays open, else it springs back.
 */
public class SwipeLayout extends FrameLayout {

	public interface OnSwipeListener {
		void onBeginSwipe(SwipeLayout layout, boolean moveToRight);

		/** The front view reached the full width of the uncovered view. */
		void onSwipeClampReached(SwipeLayout layout, boolean moveToRight);

		/** Released open on the left view. */
		void onLeftStickyEdge(SwipeLayout layout, boolean moveToRight);

		/** Released open on the right view. */
		void onRightStickyEdge(SwipeLayout layout, boolean moveToRight);

		void onSwipeEnd(SwipeLayout layout);

		void onItemClick(SwipeLayout layout);
	}

	private static final int ANIMATION_DURATION = 200;

	private OnSwipeListener listener;
	private boolean swipeEnabled = true;
	private final int touchSlop;
	private float downX;
	private float downY;
	private float startOffset;
	private boolean dragging;
	private boolean clampReached;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.listener = listener;
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	/**
	 * Slides the front view back over the row.
	 */
	public void animateReset() {
		View front = getFrontView();
		if (front != null) {
			front.animate().translationX(0).setDuration(ANIMATION_DURATION);
		}
	}

	private View getFrontView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	// Width of the view uncovered by a swipe to the right (left view) or to the left (right view).
	private int getSideWidth(boolean moveToRight) {
		int wanted = moveToRight ? Gravity.LEFT : Gravity.RIGHT;
		for (int i = 0; i < getChildCount() - 1; i++) {
			View child = getChildAt(i);
			int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
					getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (gravity == wanted) {
				return child.getWidth();
			}
		}
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && swipeEnabled && Math.abs(dx) > touchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				beginSwipe(dx > 0);
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && swipeEnabled && Math.abs(dx) > touchSlop) {
				beginSwipe(dx > 0);
			}
			if (dragging) {
				moveTo(startOffset + dx);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				release();
			} else if (Math.abs(ev.getX() - downX) <= touchSlop) {
				performClick();
				if (listener != null) {
					listener.onItemClick(this);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				release();
			}
			return true;
		default:
			return true;
		}
	}

	private void onDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		View front = getFrontView();
		startOffset = front == null ? 0 : front.getTranslationX();
	}

	private void beginSwipe(boolean moveToRight) {
		dragging = true;
		clampReached = false;
		getParent().requestDisallowInterceptTouchEvent(true);
		if (listener != null) {
			listener.onBeginSwipe(this, moveToRight);
		}
	}

	private void moveTo(float offset) {
		View front = getFrontView();
		int max = getSideWidth(true);
		int min = -getSideWidth(false);
		float clamped = Math.max(min, Math.min(max, offset));
		front.setTranslationX(clamped);
		boolean atClamp = clamped != 0 && (clamped == max || clamped == min);
		if (atClamp && !clampReached && listener != null) {
			listener.onSwipeClampReached(this, clamped > 0);
		}
		clampReached = atClamp;
	}

	private void release() {
		dragging = false;
		View front = getFrontView();
		float offset = front.getTranslationX();
		boolean moveToRight = offset > 0;
		int side = getSideWidth(moveToRight);
		if (offset != 0 && Math.abs(offset) >= side / 2f) {
			front.animate().translationX(moveToRight ? side : -side).setDuration(ANIMATION_DURATION);
			if (listener != null) {
				if (moveToRight) {
					listener.onLeftStickyEdge(this, true);
				} else {
					listener.onRightStickyEdge(this, false);
				}
			}
		} else {
			animateReset();
		}
		if (listener != null) {
			listener.onSwipeEnd(this);
		}
	}
}
