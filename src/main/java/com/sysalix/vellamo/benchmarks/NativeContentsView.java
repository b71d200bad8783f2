/*
 * Shows one tile per benchmark id, lays the tiles out in a centred grid, and runs the animations
 * for their entrance, exit and selection. The ids come from a sequence filtered by substring.
 * Selection is a chain of callbacks. First the shader fades out if it is showing, then the chosen
 * tile's icon fades in, then the shader fades in and the caller is told. mShaderVisible,
 * mBenchmarkIdToSelect and mWeakCallbacksRef carry state between those steps. onMeasure stores the
 * cell size that onLayout uses, and setShaderView must be called before any selection runs.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NativeContentsView extends ViewGroup {
	// animation timings & style
	private static final int ANI_SHOW_DELAY = 200;
	/**
	 * Gap added to each successive element's start delay: 150 ms in landscape and 100 ms in
	 * portrait.
	 */
	private static final int ANI_SHOW_LGAP = 150;
	private static final int ANI_SHOW_PGAP = 100; // staggered-in effect on
													// portrait layouts
	private static final int ANI_SHOW_E_DURATION = 333;

	private static final boolean ANI_SELECT_COLOR = true;
	/**
	 * Durations in ms: the shader fades in over 250, the selected icon fades in over 300, and a
	 * visible shader fades out over 400.
	 */
	private static final int ANI_SELECT_DARK = 250;
	private static final int ANI_SELECT_NEXTON = 300;
	private static final int ANI_SELECT_UNDARK = 400;

	/**
	 * Row gap in dp, converted to pixels in layoutElementsInGrid.
	 */
	private static final int VERTICAL_MARGIN = 8;

	/**
	 * Overlay that is faded in after a selection and faded out before the next one.
	 */
	private View mShaderView = null;
	/**
	 * True once a selection chain has faded the shader in, so the next selection starts by fading
	 * it out.
	 */
	private boolean mShaderVisible = false;
	private final ArrayList<ElementView> mElements = new ArrayList<>();
	/**
	 * Id and caller callbacks kept for the chained selection steps; the callbacks are held weakly,
	 * so get() yields null once the caller has been collected.
	 */
	private String mBenchmarkIdToSelect = null;
	private WeakReference<AniUtils.AniCallbacks> mWeakCallbacksRef = null;

	/**
	 * Size of the largest child, set in onMeasure and used as the size of every grid cell.
	 */
	private int mCellWidth = 0;
	private int mCellHeight = 0;

	// ---------------------------------------------------------------------------------------------
	// construction
	// ---------------------------------------------------------------------------------------------

	public NativeContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ---------------------------------------------------------------------------------------------
	// API; does its own basic data management
	// ---------------------------------------------------------------------------------------------

	public void populateItemsFromBenchmarkIds(ArrayList<String> benchmarkSequence, String filterSubstring) {
		// Ids keep their sequence order, and ids not containing filterSubstring are skipped; an
		// empty filter matches every id, and repeated ids are dropped by addElement.
		for (String benchmarkId : benchmarkSequence) {
			if (benchmarkId.contains(filterSubstring)) {
				addElementForBenchmarkId(benchmarkId);
			}
		}
	}

	public void setShaderView(View v) {
		mShaderView = v;

		// Fields start false, so the first call hides the shader; a null view would throw here.
		if (!mShaderVisible) {
			mShaderView.setVisibility(INVISIBLE);
		}
	}

	public void animateEntrance(AniUtils.AniCallbacks callbacks, boolean exit) {
		int count = mElements.size();

		// With no elements the callback fires at once, so callers still get their completion.
		if (count < 1) {
			if (callbacks != null) {
				callbacks.onEnd();
			}
		} else {
			int delay_i = ANI_SHOW_DELAY;
			int delay_gap = VellamoInfo.ORIENTATION_LAND ? ANI_SHOW_LGAP : ANI_SHOW_PGAP;

			AniUtils.AniCallbacks cb = null;

			boolean even = false;

			for (int i = 0; i < count; i++) {
				// Only the last element gets the caller's callbacks, and it has the largest delay
				// with the same duration, so the callbacks fire once at the end.
				if (i == count - 1) {
					cb = callbacks;
				}

				ElementView v = mElements.get(i);

				if (exit) {
					// Landscape passes the pair (0, 300) and portrait passes (±250, 0). For 3
					// portrait elements the delays are 200, 300 and 400 ms and the first values
					// are -250, 250 and -250.
					if (VellamoInfo.ORIENTATION_LAND) {
						float y0 = 0.0f;
						float y1 = 300.0f;

						AniUtils.animateOutDip(v, y0, y1, ANI_SHOW_E_DURATION, delay_i, cb);
					} else {
						float x0 = even ? 250.0f : -250.0f;
						float x1 = 0.0f;

						AniUtils.animateOutDip(v, x0, x1, ANI_SHOW_E_DURATION, delay_i, cb);
					}
				} else {
					if (VellamoInfo.ORIENTATION_LAND) {
						float y0 = 0.0f;
						float y1 = 300.0f;

						AniUtils.animateInDip(v, y0, y1, ANI_SHOW_E_DURATION, delay_i, true, cb);
					} else {
						float x0 = even ? 250.0f : -250.0f;
						float x1 = 0.0f;

						AniUtils.animateInDip(v, x0, x1, ANI_SHOW_E_DURATION, delay_i, true, cb);
					}
				}

				delay_i += delay_gap;
				// Flips even each step, which alternates the sign of the portrait offset.
				even = !even ? true : false;
			}
		}
	}

	public void animateSelectElement(String benchmarkId, AniUtils.AniCallbacks callbacks) {
		mBenchmarkIdToSelect = benchmarkId;
		mWeakCallbacksRef = new WeakReference<>(callbacks);

		// If a previous selection left the shader shown, it is faded out first; otherwise step one
		// runs synchronously.
		if (mShaderVisible) {
			mShaderVisible = false;

			AniUtils.animateFadeOut(mShaderView, ANI_SELECT_UNDARK, mAnimateSelect1_ShadeOff);
		} else {
			mAnimateSelect1_ShadeOff.onEnd();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// construction of contents
	// ---------------------------------------------------------------------------------------------

	private void addElementForBenchmarkId(String benchmarkId) {
		AbstractBenchmark.Identity id = AbstractBenchmark.ID(benchmarkId);

		// Unknown ids are logged but still shown, with no icon (resource 0) and the label
		// "Unknown".
		if (id == null) {
			Logger.apierror("unknown mapping for " + benchmarkId);

			addElement(benchmarkId, 0, "Unknown");
		} else {
			String name = AbstractBenchmark.getLocalizedName(id, getContext());
			addElement(benchmarkId, id.getDescriptionImage(), name);
		}
	}

	private void addElement(String benchmarkId, int iconResource, String ptString) {
		// prevent duplicates...:

		for (ElementView e : mElements) {
			// The duplicate check ignores case, while the selection lookup in
			// mAnimateSelect1_ShadeOff matches case exactly.
			if (e.getBenchmarkId().equalsIgnoreCase(benchmarkId)) {
				return;
			}
		}

		// Ids containing "multi." get the multi layout, and every other id gets the metal layout.
		int elementLayout = benchmarkId.contains("multi.") ? R.layout.multi_element : R.layout.metal_element;
		ElementView v = new ElementView(benchmarkId, elementLayout, iconResource, ptString, getContext());

		mElements.add(v);
		addView(v);

		// Each new element starts INVISIBLE; within this class, animateEntrance is what animates
		// it in.
		v.setVisibility(INVISIBLE);
	}

	// ---------------------------------------------------------------------------------------------
	// measurement / layout
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// cell size is the envelope of all element children
		Pair<Integer, Integer> cells = AniUtils.measureChildrenEnvelop(this, 0, 0);

		// Computed before super.onMeasure, which sizes this view from the specs alone, not from
		// the children.
		mCellWidth = cells.first;
		mCellHeight = cells.second;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The grid only moves elements; each gets exactly mCellWidth by mCellHeight pixels in this
	 * view's local coordinates.
	 */
	@Override
	protected void onLayout(boolean c, int l, int t, int r, int b) {
		int count = mElements.size();

		if (count >= 1) {
			if (VellamoInfo.ORIENTATION_LAND) {
				// Landscape uses max(4, count) columns, so all elements sit in one row: 3 elements
				// give 4 columns but one centred row of 3.
				int columns = 1 + 3; // XXX-TODO make this content-aware with a
										// reasonable min avg aspect-ratio:

				columns = Math.max(columns, count);
				layoutElementsInGrid(columns, l, t, r, b);
			} else {
				// Portrait uses min(2, count) columns, so 1 element gives 1 column and 5 elements
				// give 2 columns in 3 rows.
				int columns = 1 + 1; // XXX-TODO check w/layouter behavior of
										// getting 1
										// column widths for our "examples": is
										// this actually better?

				columns = Math.min(columns, count);
				layoutElementsInGrid(columns, l, t, r, b);
			}
		}
	}

	private void layoutElementsInGrid(int columns, int l, int t, int r, int b) {
		int count = mElements.size();
		if (count < 1 || columns < 1) {
			return;
		}
		// Ceiling division, so 5 elements in 2 columns give 3 rows.
		int rows = (count + columns - 1) / columns;

		int W = r - l;
		int H = b - t;

		int dp = (int) (AniUtils.DP_TO_PIXEL * VERTICAL_MARGIN + .5f);
		// Total grid height is the rows plus the gaps between them; mO centres it vertically and
		// is negative when the grid is taller than the view.
		int mEH = mCellHeight * rows + (rows - 1) * dp;
		int mO = (H - mEH) / 2; // centered

		int c = 0, r0 = 0; // current list position, represents the row and
							// column of where we are
		int rInRow = count; // count of remaining elements, from the current
							// row on
		for (int i = 0; i < count; i++) {
			// rInRow shrinks by columns at each row wrap, so the last row holds only the
			// remainder, e.g. 1 of 2.
			final int colsInRow = Math.min(columns, rInRow);

			if (colsInRow < 1 || rows < 1) {
				break;
			}

			// each row is centered horizontally on its own element count
			final int X = (int) ((W * (0.5f + c)) / colsInRow + 0.5f);
			final int Y = mO + r0 * (mCellHeight + dp);

			View v = mElements.get(i);

			int l_i = X - mCellWidth / 2; // [l,l+mCellWidth]
			int t_i = Y; // [t,t+mCellHeight]
			int r_i = l_i + mCellWidth;
			int b_i = t_i + mCellHeight;

			v.layout(l_i, t_i, r_i, b_i);

			// Wraps to the next row once a full row of columns has been placed.
			if (++c >= columns) {
				c = 0;
				r0++;
				rInRow -= columns;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// animations
	// ---------------------------------------------------------------------------------------------

	private final AniUtils.AniCallbacks mAnimateSelect1_ShadeOff = new AniUtils.AniCallbacks() {
		// Step one runs after the shader is hidden; an id that is not found skips straight to step
		// two, so the caller is still notified.
		@Override
		public void onEnd() {
			ElementView v = null;

			for (ElementView e : mElements) {
				if (e.getBenchmarkId().equals(mBenchmarkIdToSelect)) {
					v = e;
					break;
				}
			}

			if (v != null) {
				// animateIconIn calls step two at once if the icon is already shown.
				v.animateIconIn(mAnimateSelect2_Xfaded);
			} else {
				mAnimateSelect2_Xfaded.onEnd();
			}
		}
	};

	private final AniUtils.AniCallbacks mAnimateSelect2_Xfaded = new AniUtils.AniCallbacks() {
		@Override
		public void onEnd() {
			// Marked visible before the fade so that the next selection fades it out.
			mShaderVisible = true;

			if (mWeakCallbacksRef != null) {
				AniUtils.animateFadeIn(mShaderView, ANI_SELECT_DARK, mWeakCallbacksRef.get());

				// Cleared so that a repeated onEnd neither fades again nor notifies twice.
				mWeakCallbacksRef = null;
			}
		}
	};

	// ---------------------------------------------------------------------------------------------
	// structures
	// ---------------------------------------------------------------------------------------------

	@SuppressLint("ViewConstructor")
	private static class ElementView extends ViewGroup {
		/**
		 * Case-sensitive id used to find the tile when it is selected.
		 */
		private final String mBenchmarkId;
		private final ImageView mIconView;
		private final TextView mTextView;

		/**
		 * Icon starts hidden, and animateIconIn reveals it only once.
		 */
		private boolean mIconFaded = true;

		ElementView(String benchmarkId, int layout, int iconResource, String ptString, Context context) {
			super(context);

			mBenchmarkId = benchmarkId;

			// Inflates the layout as this view's children, so the lookups below search it.
			inflate(context, layout, this);

			// these widget names are assumed the same for all layout types
			// (metal & multi), but really just the
			// metal and multi containers should have a common (base) parent
			// class...

			mIconView = (ImageView) findViewById(android.R.id.icon1);
			mTextView = (TextView) findViewById(android.R.id.text1);

			// 0 means no icon, as for unknown ids, and leaves the image unset.
			if (iconResource != 0) {
				mIconView.setImageResource(iconResource);
			}

			mTextView.setText(ptString);
			// Inactive colour until the element is selected.
			mTextView.setTextColor(getResources().getColor(R.color.NBATextColorInactive));

			if (mIconFaded) {
				mIconView.setVisibility(INVISIBLE);
			}
		}

		// -----------------------------------------------------------------------------------------
		// API
		// -----------------------------------------------------------------------------------------

		String getBenchmarkId() {
			return mBenchmarkId;
		}

		void animateIconIn(AniUtils.AniCallbacks callbacks) {
			// First call switches to the active colour and fades the icon in; later calls only
			// forward to callbacks, and null callbacks are allowed.
			if (mIconFaded) {
				mTextView.setTextColor(getResources().getColor(R.color.NBATextColor));
				AniUtils.animateFadeIn(mIconView, ANI_SELECT_NEXTON, callbacks);
				mIconFaded = false;
			} else if (callbacks != null) {
				callbacks.onEnd();
			}
		}

		// -----------------------------------------------------------------------------------------
		// measurement / layout
		// -----------------------------------------------------------------------------------------

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Sizes to the children's envelope and ignores the parent's specs.
			Pair<Integer, Integer> boundingBox = AniUtils.measureChildrenEnvelop(this, 0, 0);
			setMeasuredDimension(boundingBox.first, boundingBox.second);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Every child fills the whole element.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).layout(0, 0, r - l, b - t);
			}
		}
	}
}
