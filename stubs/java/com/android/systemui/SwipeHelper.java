/*
 * Stand-in for SwipeHelper of the Android System UI (com.android.systemui), which no registry
 * serves. Written from its callers here (skunkworks.ui.cards.CardsContainerList,
 * skunkworks.ui.NotificationsGroup), with only the members they use: it watches the touches a
 * ViewGroup hands it; once a touch on one of its children moves along the swipe axis past the
 * paging touch slop, it drags that child's content along and fades it. On release the child is
 * animated out and reported dismissed when it may be dismissed and went far or fast enough;
 * otherwise it snaps back and the drag is reported cancelled.
 */
package com.android.systemui;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class SwipeHelper {
	/** Swipe along the x axis (any other direction value swipes along y). */
	public static final int X = 0;

	/** The owner of the children being swiped. */
	public interface Callback {
		/** The child under the touch, or null. */
		View getChildAtPosition(MotionEvent ev);

		/** The view inside the child that moves and fades. */
		View getChildContentView(View v);

		boolean canChildBeDismissed(View v);

		void onBeginDrag(View v);

		void onChildDismissed(View v);

		void onDragCancelled(View v);
	}

	private static final float ESCAPE_VELOCITY_DP = 100f; // dp per second that flings a child out
	private static final float DISMISS_FRACTION = 0.4f; // of the child's size that dismisses it
	private static final float RESISTANCE = 0.25f; // how far a child that stays follows the finger
	private static final long SNAP_DURATION = 150; // ms
	private static final long MAX_DISMISS_DURATION = 300; // ms

	private final int mSwipeDirection;
	private final Callback mCallback;
	private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	private float mDensityScale;
	private float mPagingTouchSlop;
	private float mMinAlpha = 0f;

	private View mCurrView;
	private View mCurrAnimView;
	private boolean mCanCurrViewBeDismissed;
	private boolean mDragging;
	private float mInitialTouchPos;
	private long mLastTrackedTime;

	public SwipeHelper(int swipeDirection, Callback callback, float densityScale,
			float pagingTouchSlop) {
		mSwipeDirection = swipeDirection;
		mCallback = callback;
		mDensityScale = densityScale;
		mPagingTouchSlop = pagingTouchSlop;
	}

	public void setDensityScale(float densityScale) {
		mDensityScale = densityScale;
	}

	public void setPagingTouchSlop(float pagingTouchSlop) {
		mPagingTouchSlop = pagingTouchSlop;
	}

	/** The alpha a dismissible child fades down to as it leaves. */
	public void setMinAlpha(float minAlpha) {
		mMinAlpha = minAlpha;
	}

	/** True while a touch that started on a child is being watched or dragged. */
	public boolean getHasCurView() {
		return mCurrView != null;
	}

	/**
	 * Watches the gesture; returns true once it became a drag of a child, so the owner takes the
	 * rest of it and hands it to onTouchEvent.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			mVelocityTracker.clear();
			mCurrView = mCallback.getChildAtPosition(ev);
			if (mCurrView != null) {
				mCurrAnimView = mCallback.getChildContentView(mCurrView);
				mCanCurrViewBeDismissed = mCallback.canChildBeDismissed(mCurrView);
				track(ev);
				mInitialTouchPos = getPos(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrView != null && !mDragging) {
				track(ev);
				final float pos = getPos(ev);
				if (Math.abs(pos - mInitialTouchPos) > mPagingTouchSlop) {
					mCallback.onBeginDrag(mCurrView);
					mDragging = true;
					mCurrAnimView.animate().cancel();
					// the child follows from where it is, without jumping by the slop
					mInitialTouchPos = pos - getTranslation(mCurrAnimView);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mCurrView = null;
			mCurrAnimView = null;
			break;
		}
		return mDragging;
	}

	/**
	 * Moves the dragged child with the touch and ends the drag on release. Before a drag has begun
	 * it watches the touch as the interceptor does, and keeps the gesture while it is on a child.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (!mDragging) {
			if (!onInterceptTouchEvent(ev)) {
				return mCurrView != null;
			}
		} else {
			track(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_OUTSIDE:
			float delta = getPos(ev) - mInitialTouchPos;
			if (mCanCurrViewBeDismissed) {
				setTranslation(mCurrAnimView, delta);
				updateAlpha(mCurrAnimView);
			} else {
				setTranslation(mCurrAnimView, delta * RESISTANCE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			final boolean alongX = mSwipeDirection == X;
			final float velocity = alongX ? mVelocityTracker.getXVelocity()
					: mVelocityTracker.getYVelocity();
			final float perpendicular = alongX ? mVelocityTracker.getYVelocity()
					: mVelocityTracker.getXVelocity();
			final float translation = getTranslation(mCurrAnimView);
			final boolean farEnough =
					Math.abs(translation) > DISMISS_FRACTION * getSize(mCurrAnimView);
			final boolean fastEnough = Math.abs(velocity) > ESCAPE_VELOCITY_DP * mDensityScale
					&& Math.abs(velocity) > Math.abs(perpendicular)
					&& (velocity > 0) == (translation > 0);
			if (mCanCurrViewBeDismissed && action == MotionEvent.ACTION_UP
					&& (farEnough || fastEnough)) {
				dismissChild(mCurrView, mCurrAnimView, fastEnough ? velocity : 0f);
			} else {
				mCallback.onDragCancelled(mCurrView);
				snapChild(mCurrAnimView);
			}
			mDragging = false;
			mCurrView = null;
			mCurrAnimView = null;
			break;
		}
		return true;
	}

	private void dismissChild(final View view, View animView, float velocity) {
		final float translation = getTranslation(animView);
		final float size = getSize(animView);
		final boolean towardsStart = velocity != 0f ? velocity < 0f : translation < 0f;
		final float target = towardsStart ? -size : size;
		long duration = MAX_DISMISS_DURATION;
		if (velocity != 0f) {
			duration = Math.min(duration,
					(long) (Math.abs(target - translation) * 1000f / Math.abs(velocity)));
		}
		ViewPropertyAnimator animator = animView.animate().alpha(mMinAlpha).setDuration(duration);
		if (mSwipeDirection == X) {
			animator.translationX(target);
		} else {
			animator.translationY(target);
		}
		animator.withEndAction(new Runnable() {
			@Override
			public void run() {
				mCallback.onChildDismissed(view);
			}
		});
	}

	private void snapChild(View animView) {
		ViewPropertyAnimator animator = animView.animate().alpha(1f).setDuration(SNAP_DURATION);
		if (mSwipeDirection == X) {
			animator.translationX(0f);
		} else {
			animator.translationY(0f);
		}
	}

	/** A dismissible child fades with the share of its size it has moved, down to mMinAlpha. */
	private void updateAlpha(View animView) {
		final float size = getSize(animView);
		final float moved = size > 0 ? Math.abs(getTranslation(animView)) / size : 0f;
		animView.setAlpha(Math.max(mMinAlpha, Math.min(1f, 1f - moved)));
	}

	/** Feeds the velocity tracker, once per event even when the owner hands an event over twice. */
	private void track(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getEventTime() != mLastTrackedTime) {
			mVelocityTracker.addMovement(ev);
			mLastTrackedTime = ev.getEventTime();
		}
	}

	private float getPos(MotionEvent ev) {
		return mSwipeDirection == X ? ev.getX() : ev.getY();
	}

	private float getTranslation(View v) {
		return mSwipeDirection == X ? v.getTranslationX() : v.getTranslationY();
	}

	private void setTranslation(View v, float translation) {
		if (mSwipeDirection == X) {
			v.setTranslationX(translation);
		} else {
			v.setTranslationY(translation);
		}
	}

	private float getSize(View v) {
		return mSwipeDirection == X ? v.getMeasuredWidth() : v.getMeasuredHeight();
	}
}
