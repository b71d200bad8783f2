/*
 * A ViewGroup holding one ElementView card for each collected benchmark id containing ".metal.",
 * laid out in a centred grid and animated. Cards are added invisible. animateEntrance slides them
 * in or out with staggered delays. animateSelectElement chains callbacks in order: fade out the
 * shader view if it is showing, swap which card's icon is lit, then fade the shader back in and
 * notify the caller. That chain shares state through fields: the id to select, the focused card,
 * the weakly held caller callback and the shader-visible flag.
 */
package com.sysalix.vellamo.benchmarks;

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
import com.sysalix.vellamo.benchmarks.metal.AbstractMetalBenchmark;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This view is responsible for displaying the list of collected benchmarks (if any)
 * and animating them. 
 *
 */
public class MetalContentsView extends ViewGroup {
	
	/**
	 * Gap between grid rows in dp; layoutElementsInGrid converts it to pixels with rounding.
	 */
	private static final int VERTICAL_MARGIN = 8;
	
	public MetalContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Ids without ".metal." are skipped. Existing cards are never removed, so repeated calls only
	 * add cards whose ids are new.
	 */
	public void populateItemsFromBenchmarkIds(ArrayList<String> collectedBacks) {
		for (String benchmarkId : collectedBacks) {
			if (benchmarkId.contains(".metal.")) {
				addElementForMetalBenchmarkId(benchmarkId);
			}
		}
	}

	/**
	 * The shader starts hidden while mShaderVisible is false, so the first selection fades it in
	 * from invisible.
	 */
	public void setShaderView(View shader) {
		mShaderView = shader;
		if (!mShaderVisible) {
			mShaderView.setVisibility(INVISIBLE);
		}
	}
	
	/**
	 * Entrance timing passed to AniUtils: per-card duration, initial delay, then the extra delay
	 * per card in portrait (PGAP) or landscape (LGAP).
	 */
	private static final int ANI_SHOW_E_DURATION = 333;
	private static final int ANI_SHOW_DELAY = 200;
	private static final int ANI_SHOW_PGAP = 100;
	private static final int ANI_SHOW_LGAP = 150;

	/**
	 * With no cards, onEnd is called at once. Otherwise only the last card, which starts last with
	 * the same duration, carries the caller's callbacks. Example in portrait with three cards:
	 * delays 200, 300 and 400, and the first offset alternating -250, 250, -250. Landscape uses a
	 * fixed second offset of 300 with delays 200, 350 and 500.
	 */
	public void animateEntrance(final AniUtils.AniCallbacks callbacks, final boolean reverseOrder) {
		
		int numElements = mElements.size();
		
		if (numElements < 1) {
			if (callbacks != null) {
				callbacks.onEnd();
			}
			return;
		}
		
		// Animate them in one by one
		
		boolean flip = false;
		int delay = ANI_SHOW_DELAY;
		int gap = VellamoInfo.ORIENTATION_LAND?ANI_SHOW_LGAP:ANI_SHOW_PGAP;
		
		AniUtils.AniCallbacks anicals = null;
		for (int i=0; i<numElements; i++) {
			// Cards before the last get null callbacks, so the caller hears a single onEnd.
			if (i == numElements-1) {
				anicals = callbacks;
			}
			final ElementView eView = mElements.get(i);
			
			if (reverseOrder) {
				if (VellamoInfo.ORIENTATION_LAND) {
					AniUtils.animateOutDip(eView, 0, 300, ANI_SHOW_E_DURATION, delay, anicals);
				} else {
					AniUtils.animateOutDip(eView, flip?250:-250, 0, ANI_SHOW_E_DURATION, delay, anicals);
				}
			} else {
				if (VellamoInfo.ORIENTATION_LAND) {
					AniUtils.animateInDip(eView, 0, 300, ANI_SHOW_E_DURATION, delay, true, anicals);
				} else {
					AniUtils.animateInDip(eView, flip?250:-250, 0, ANI_SHOW_E_DURATION, delay, true, anicals);
				}
			}
			delay += gap;
			flip = !flip;
		}
	}
	
	/**
	 * Selection step 1, run after the shader fades out or called directly. It dims the previously
	 * focused icon without waiting, then finds the target card by exact, case-sensitive id. If a
	 * card is found, its icon fade-in leads to step 2; otherwise step 2 runs at once.
	 */
	private AniUtils.AniCallbacks mAnimateSelect1_ShadeOff = new AniUtils.AniCallbacks() {
		public void onEnd() {
			if (mFocusedElement != null) {
				mFocusedElement.animateIconOut(null);
			}
			mFocusedElement = null;
			for (ElementView e : mElements) {
				if (e.getBenchmarkId().equals(mBenchmarkIdToSelect)) {
					mFocusedElement = e;
					break;
				}
			}
			if (mFocusedElement != null) {
				mFocusedElement.animateIconIn(mAnimateSelect2_Xfaded);
			} else {
				mAnimateSelect2_Xfaded.onEnd();
			}
		}
	};
	
	/**
	 * Selection step 2 fades the shader in with the caller's callback. The reference is cleared
	 * afterwards so the caller is notified only once. If the callback has already been collected,
	 * get() yields null and the fade runs without notification.
	 */
	private AniUtils.AniCallbacks mAnimateSelect2_Xfaded = new AniUtils.AniCallbacks() {
		public void onEnd() {
			mShaderVisible = true;
			if (mWeakCallbacksRef != null) {
				AniUtils.animateFadeIn(mShaderView, ANI_SELECT_DARK, mWeakCallbacksRef.get());
				mWeakCallbacksRef = null;
			}
		}
	};
	
	/**
	 * Selection timing: previous icon off, next icon on, shader fade-out and shader fade-in.
	 * ANI_SELECT_COLOR also switches the label colour between inactive and active.
	 */
	private static final int ANI_SELECT_PREVOFF = 200;
	private static final int ANI_SELECT_NEXTON = 300;
	private static final int ANI_SELECT_UNDARK = 400;
	private static final int ANI_SELECT_DARK = 250;
	private static final boolean ANI_SELECT_COLOR = true;
	
	/**
	 * The caller's callback is held only weakly, so the caller must keep its own reference for the
	 * final onEnd to arrive. A new call replaces the target id and callback of any chain already
	 * in progress.
	 */
	public void animateSelectElement(final String benchmarkId, final AniUtils.AniCallbacks callbacks) {
		// This method starts a complex process of concerted element hiding/showing
		
		mBenchmarkIdToSelect = benchmarkId;
		mWeakCallbacksRef = new WeakReference<AniUtils.AniCallbacks>(callbacks);
		if (mShaderVisible) {
			mShaderVisible = false;
			AniUtils.animateFadeOut(mShaderView, ANI_SELECT_UNDARK, mAnimateSelect1_ShadeOff);
		} else {
			mAnimateSelect1_ShadeOff.onEnd();
		}
	}
	
	/**
	 * Unknown ids still get a card, with no icon (resource 0) and the name "Unknown", after
	 * logging.
	 */
	private void addElementForMetalBenchmarkId(final String benchmarkId) {
		AbstractBenchmark.Identity id = AbstractMetalBenchmark.ID(benchmarkId);
		if (id == null) {
			Logger.apierror("MetalContentsView: unknown mapping for " + benchmarkId);
			addElement(benchmarkId, 0, "Unknown");
		} else {
			addElement(benchmarkId, id.getDescriptionImage(), getContext().getString(id.getLocalizedName()));
		}
	}
	
	/**
	 * Ids are compared ignoring case, and the first card added wins. New cards stay invisible
	 * until animateEntrance shows them.
	 */
	private void addElement(final String benchmarkId, final int drawableResId, final String name) {
		// Your home boy uniqueness check
		for (ElementView e : mElements) {
			if (e.getBenchmarkId().equalsIgnoreCase(benchmarkId)) return;
		}
		
		ElementView eView = new ElementView(benchmarkId, drawableResId, name, getContext());
		mElements.add(eView);
		addView(eView);
		eView.setVisibility(View.INVISIBLE);
	}
	
	private View mShaderView = null;
	private boolean mShaderVisible = false;
	private ArrayList<ElementView> mElements = new ArrayList<ElementView>();
	private String mBenchmarkIdToSelect = null;
	private ElementView mFocusedElement = null;
	private WeakReference<AniUtils.AniCallbacks> mWeakCallbacksRef = null;
	/**
	 * Cell size shared by every card, taken in onMeasure from AniUtils.measureChildrenEnvelop.
	 */
	private int mCellWidth = 0;
	private int mCellHeight = 0;
	
	/**
	 * The cell size is recorded before the standard measurement, which sizes this view from the
	 * specs.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Pair<Integer, Integer> envelopDims = AniUtils.measureChildrenEnvelop(this, 0, 0);
		mCellWidth = envelopDims.first;
		mCellHeight = envelopDims.second;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Landscape uses max(4, n) columns, so all cards sit on one row. Portrait uses min(2, n), so
	 * one card gets one column and more cards get two. Example: five cards in portrait give 2
	 * columns and 3 rows.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int numElements = mElements.size();
		if (numElements < 1) return;
		if (VellamoInfo.ORIENTATION_LAND) {
			layoutElementsInGrid(Math.max(4, numElements), l, t, r, b);
		} else {
			layoutElementsInGrid(Math.min(2, numElements), l, t, r, b);
		}
	}
	
	/**
	 * rows is ceil(n / columns), and the content block is centred vertically; topMargin goes
	 * negative if the block is taller than the view. Each row spreads across the full width by its
	 * own card count, which centres a partial last row. With W=1000 and five cards in two columns,
	 * rows 0 and 1 centre at 250 and 750, and row 2 centres its single card at 500.
	 */
	private void layoutElementsInGrid(final int numColumns, int l, int t, int r, int b) {
		
		int numElements = mElements.size();
		if (numElements < 1) return;
		if (numColumns < 1) return;
		
		final int rows = (numElements+numColumns-1)/numColumns; 
		final int W=(r-l);
		final int H=(b-t);
		final int rowVmargin = (int) (VERTICAL_MARGIN*AniUtils.DP_TO_PIXEL+.5f);
		final int contentHeight = mCellHeight*rows + rowVmargin*(rows-1);
		final int topMargin = (H-contentHeight)/2;
		
		int curColumn = 0;
		int numElementsLeftInRow = numElements;
		int curRow = 0;
		for (int i=0; i < numElements; i++) {
			
			final int numElementsInRow = Math.min(numColumns, numElementsLeftInRow);
			if (numElementsInRow < 1 || rows < 1) continue;

			final int colCenterX = (int) (W*(curColumn+.5f)/numElementsInRow + .5f);

			final int aleft = colCenterX - mCellWidth/2;
			final int atop = topMargin + curRow*(mCellHeight+rowVmargin);
			
			final View child = mElements.get(i);
			child.layout(aleft, atop, aleft+mCellWidth, atop+mCellHeight);
			
			curColumn++;
			if (curColumn >= numColumns) {
				curColumn = 0;
				curRow++;
				numElementsLeftInRow -= numColumns;
			}
		}
	}

	/**
	 * A card that inflates R.layout.metal_element into itself and expects icon1 and text1 inside
	 * it. mIconFaded tracks whether the icon is hidden. Asking for the state the icon is already
	 * in skips the animation and calls the callback straight away. The icon starts hidden, with
	 * the inactive text colour.
	 */
	private static class ElementView extends ViewGroup {
		
		private final String mBenchmarkId;
		private final ImageView mIconView;
		private final TextView mTextView;
		private boolean mIconFaded = true;
		
		ElementView(final String benchmarkId, final int drawableResId, final String name, final Context context) {
			super(context);
			mBenchmarkId = benchmarkId;
			inflate(context, R.layout.metal_element, this);
			mIconView = (ImageView) findViewById(android.R.id.icon1);
			mTextView = (TextView) findViewById(android.R.id.text1);
			if (drawableResId != 0) mIconView.setImageResource(drawableResId);
			mTextView.setText(name);
			mTextView.setTextColor(getResources().getColor(R.color.DesignColorMetalTextInactive));
			if (mIconFaded) mIconView.setVisibility(INVISIBLE);
		}
		
		String getBenchmarkId() {return mBenchmarkId;}
		
		void animateIconIn(final AniUtils.AniCallbacks callback) {
			if (mIconFaded) {
				if (ANI_SELECT_COLOR) {
					mTextView.setTextColor(getResources().getColor(R.color.DesignColorMetalTextActive));
				}
				AniUtils.animateFadeIn(mIconView, ANI_SELECT_NEXTON, callback);
				mIconFaded = false;
			} else if (callback != null) {
				callback.onEnd();
			}
		}
		
		void animateIconOut(final AniUtils.AniCallbacks callback) {
			if (!mIconFaded) {
				if (ANI_SELECT_COLOR) {
					mTextView.setTextColor(getResources().getColor(R.color.DesignColorMetalTextInactive));
				}
				AniUtils.animateFadeOut(mIconView, ANI_SELECT_PREVOFF, callback);
				mIconFaded = true;
			} else if (callback != null) {
				callback.onEnd();
			}
		}
		
		/**
		 * Sizes itself to its children's envelope, ignoring the specs, and onLayout stretches
		 * every child over the full bounds.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Pair<Integer, Integer> envelopDims = AniUtils.measureChildrenEnvelop(this, 0, 0);
			setMeasuredDimension(envelopDims.first, envelopDims.second);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i=0; i<getChildCount(); i++) {
				View c = getChildAt(i);
				c.layout(0, 0, r-l, b-t);
			}
		}
	}
}
