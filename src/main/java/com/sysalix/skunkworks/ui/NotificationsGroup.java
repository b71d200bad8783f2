/*
 * Stacks notification rows from top to bottom, each one a fixed-height row as wide as the group,
 * and lets the user dismiss them. addNotification looks up the string resources, inflates a row
 * and fills in its icon and text, then appendNotification adds the row with a slide-in from the
 * left. From Honeycomb on, touch events go to a SwipeHelper, which calls back here to find the row
 * under the pointer and to remove a dismissed row. Below Honeycomb, a tap on a row removes it.
 * onMeasure counts the visible rows and onLayout stacks them in child order, the same order
 * getChildAtPosition walks to map a touch to a row.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.systemui.SwipeHelper;
import com.sysalix.vellamo.R;

public class NotificationsGroup extends ViewGroup implements
		SwipeHelper.Callback {
	
	final static boolean DEBUG = false;

	/**
	 * Null when DISABLE_SWHELPER is true, and every use is guarded by that flag.
	 */
	private SwipeHelper mSwipeHelper;

	final static int DESIGN_ROW_HEIGHT_DP = 64;
	/**
	 * Pixel height shared by every visible child; onMeasure, onLayout and getChildAtPosition all
	 * depend on it being the same for each row.
	 */
	private int mRowHeight;
	private int mNumRows;
	/**
	 * Cached mRowHeight times mNumRows, reported as the wanted height in onMeasure.
	 */
	private int mHeight;

	final static boolean DISABLE_ANIMATIONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? true : false;
	final static boolean DISABLE_SWHELPER = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? true : false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public NotificationsGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		final float densityScale = getResources().getDisplayMetrics().density;
		final float pagingTouchSlop = ViewConfiguration.get(context)
				.getScaledPagingTouchSlop();
		mSwipeHelper = DISABLE_SWHELPER ? null : new SwipeHelper(SwipeHelper.X, this, densityScale,
				pagingTouchSlop);

		mNumRows = 0; // updated in onMeasure from the visible children
		// Rounds dp to pixels, for example at density 1.5 it gives 64 * 1.5 + 0.5 = 96.5, which
		// truncates to 96.
		mRowHeight = (int) (densityScale * DESIGN_ROW_HEIGHT_DP + 0.5f); // row height is fixed
		mHeight = mRowHeight * mNumRows;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // this disables layout transition animations
			setLayoutTransition(null); 
		}		
		setWillNotDraw(true); // this group draws nothing itself
	}

	/**
	 * An id of 0 means absent: an icon of 0 hides the ImageView, and a title or text of 0 leaves
	 * that TextView as inflated. A string lookup that throws is also treated as absent.
	 */
	public void addNotification(int iconId, int titleId, int textId,
			final int detailId) 
	{
		Resources resources = getResources();

		String title = null;
		if (titleId != 0) {
			try {
				title = resources.getString(titleId);
			} catch (Exception ex) {
			}
		}
		String text = null;
		if (textId != 0) {
			try {
				text = resources.getString(textId);
			} catch (Exception ex) {
			}
		}

		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = layoutInflater.inflate(
				R.layout.fragment_notification, null, false);
		view.setDrawingCacheEnabled(true);

		ImageView iconImage = (ImageView) view
				.findViewById(R.id.frag_notif_icon);
		if (iconId != 0) {
			iconImage.setImageResource(iconId);
		} else {
			iconImage.setVisibility(View.GONE);
		}

		if (title != null) {
			TextView titleText = (TextView) view
					.findViewById(R.id.frag_notif_title);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(title);
		}
		if (text != null) {
			TextView textText = (TextView) view
					.findViewById(R.id.frag_notif_text);
			textText.setVisibility(View.VISIBLE);
			textText.setText(text);
		}

		// The dialog needs both a title and a detail, so if either id is 0 no click listener is
		// set here. Below Honeycomb, appendNotification replaces this listener with one that
		// removes the row.
		if (detailId != 0 && titleId != 0) {
			view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomDialog dialog = new CustomDialog(getContext(), titleId, detailId);
					dialog.show();
				}
			});
		}

		appendNotification(view);
	}

	public void addNotificationDelayed(int delay, final int iconId,
			final int titleId, final int textId, final int detailId) {
		// The row is added after delay milliseconds on this view's message queue, using the ids
		// captured now.
		postDelayed(new Runnable() {
			public void run() {
				addNotification(iconId, titleId, textId, detailId);
			}
		}, delay);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void appendNotification(View view) {
		addView(view);
		if (!DISABLE_ANIMATIONS)
		{
			// Animate
			TranslateAnimation ani = new TranslateAnimation(-480.0f, 0.0f, 0.0f, 0.0f);
			ani.setInterpolator(new DecelerateInterpolator());
			ani.setDuration(300);
			view.setLayerType(View.LAYER_TYPE_HARDWARE, null); // hardware layer for the slide-in
			view.startAnimation(ani);
		}

		// Without swipe support a tap removes the row instead, overriding any detail-dialog
		// listener set by addNotification.
		if (DISABLE_SWHELPER) {
			view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View child) {
					removeView(child);
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
		// The SwipeHelper sees each event first, and the default handling runs only when it does
		// not claim the event.
		boolean ret = DISABLE_SWHELPER ? super.onInterceptTouchEvent(ev)
				: mSwipeHelper.onInterceptTouchEvent(ev)
						|| super.onInterceptTouchEvent(ev);
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = DISABLE_SWHELPER ? super.onTouchEvent(ev) : mSwipeHelper.onTouchEvent(ev)
				|| super.onTouchEvent(ev);
		return ret;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();

		int numRows = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				numRows++;
			}
		}
		// When the visible row count changes, the cached height is updated and another layout pass
		// is requested.
		if (numRows != mNumRows) {
			mNumRows = numRows;
			mHeight = mRowHeight * mNumRows;
			requestLayout();
		}
		
		int width = widthMeasureSpec;
		// Every visible child is measured exactly mRowHeight tall, and the parent's width spec is
		// passed through unchanged.
		int height = MeasureSpec.makeMeasureSpec(mRowHeight,
				MeasureSpec.EXACTLY); //constant row heights

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Measure the child.
				child.measure(width, height);
			}
		}

		// Height is mRowHeight times the visible rows, limited by the parent's spec through
		// resolveSize.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec)); // we guarantee row heights
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;		
		final int count = getChildCount();
		int childTop = 0;
		// GONE children take no space, so the visible rows sit back to back from y = 0.
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childHeight = (int) (1.0f * mRowHeight);
				child.layout(0, childTop, width, childTop + childHeight);
				childTop += childHeight;			
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		if (!DISABLE_SWHELPER) {
			final float densityScale = getResources().getDisplayMetrics().density;
			mSwipeHelper.setDensityScale(densityScale);
			final float pagingTouchSlop = ViewConfiguration.get(getContext())
					.getScaledPagingTouchSlop();
			mSwipeHelper.setPagingTouchSlop(pagingTouchSlop);
		}
	}

	@Override
	public View getChildAtPosition(MotionEvent ev) {
		// find the view under the pointer, accounting for GONE views
		final int count = getChildCount();
		// With 96-pixel rows, a touch at y = 150 passes the first visible row (bottom 96) and
		// matches the second (bottom 192). A touch below the last row returns null.
		final int touchY = (int) ev.getY(); //only need y because everything is guaranteed to be the full width
		int childTop = 0;
		for (int i = 0; i < count; i++) {
			final View slidingChild = getChildAt(i);
			if (slidingChild.getVisibility() != GONE) {
				childTop += mRowHeight;
				if (touchY < childTop) {
					return slidingChild;
				}
			}
		}
		return null;
	}

	@Override
	public View getChildContentView(View v) {
		return v;
	}

	@Override
	public boolean canChildBeDismissed(View v) {
		// Every row may be swiped away; onChildDismissed then removes it, and the remaining rows
		// close the gap on the next layout.
		return true;
	}

	@Override
	public void onChildDismissed(View v) {
		removeView(v);
	}

	@Override
	public void onBeginDrag(View v) {
		// Keeps ancestors from taking over the gesture while a row is being dragged.
		requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onDragCancelled(View v) {
	}

}
