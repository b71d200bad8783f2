/*
 * An ImageButton that flips its selected state on every click and reports the new state to an
 * optional delegate, which also gets long clicks. onDraw draws the image like ImageView but greys
 * it unless the button is both selected and enabled. When an overlay colour is set it adds a bar
 * along the bottom edge, filled when selected and outlined otherwise. The background set in the
 * constructor is expected to have 'selected' states.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

/**
 * this glorified ImageButton allows click selection state and (optional) delegate to notify clicks
 */
public class CheckableImageButton extends ImageButton implements View.OnClickListener, View.OnLongClickListener {
    /**
     * onButtonChecked gets the new state after setSelected has been called.
     */
    public interface SelectionDelegate {
        public void onButtonChecked(CheckableImageButton button, boolean isChecked);
        /** return true if the click event was handled. */
        public boolean onButtonLongClicked(CheckableImageButton button);
    }

    /**
     * Built the first time any instance needs greying and reused by all instances after that.
     */
    private static ColorFilter sSharedConstGreyColorFilter = null;
    /**
     * Starts false to match a drawable with no filter; onDraw touches the drawable's filter only
     * when this value changes.
     */
    private boolean mIsUsingGreyFilter = false;
    private SelectionDelegate mSelectionDelegate;
    /**
     * Both null until setCheckedOverlayColor is given a non-zero colour; the overlay is drawn only
     * while mSelectedPaint is non-null.
     */
    private Paint mSelectedPaint, mUnselectedPaint;

    /**
     * Height in pixels of the bottom bar, read from a dimension resource.
     */
    private final float mOverlayHeight;

    /**
     * The button listens to its own clicks; an outside setOnClickListener would replace this and
     * stop the toggling.
     */
    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
        
        initCheckableBackground(R.drawable.action_background);

        final Resources resources = context.getResources();
        mOverlayHeight = resources.getDimension(R.dimen.CheckableImageSelectionIndicatorHeight);
    }

    private void initCheckableBackground(int selectableBackgroundDrawableId) {
        if(selectableBackgroundDrawableId != 0) {
            // this background should have states like 'selected'
            setBackgroundResource(selectableBackgroundDrawableId);
        }
        else {
            Logger.apierror("you need a background with 'selected' states");
        }
    }
    
    public void setSelectionDelegate(SelectionDelegate delegate) {
        mSelectionDelegate = delegate;
    }
    /**
     * A colour of 0 turns the overlay off; any other colour builds a filled paint and an outline
     * paint.
     */
    public void setCheckedOverlayColor(int color) {
        if (color==0)
            mSelectedPaint = null;
        else {
            mSelectedPaint = new Paint();
            mSelectedPaint.setColor(color);
            
            mUnselectedPaint = new Paint();
            mUnselectedPaint.setColor(color);
            mUnselectedPaint.setStyle(Paint.Style.STROKE);
        }
        invalidate();
    }

    // This differs from ImageView.onDraw in there's no opacity, and the grey filter state
    // is remembered so the color filter is only changed when the state changes.
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // Drawables without an intrinsic size are skipped, but the overlay bar is still drawn.
        if (drawable!=null && drawable.getIntrinsicWidth()>0 && drawable.getIntrinsicHeight()>0) {
            final int paddingLeft = getPaddingLeft(), paddingTop = getPaddingTop();
            final Matrix imageMatrix = getImageMatrix();
            final boolean applyingMatrix = imageMatrix!=null && !imageMatrix.isIdentity();
            final boolean translating = paddingLeft!=0||paddingTop!=0;
            // Selected but disabled still greys, as does enabled but not selected.
            final boolean useGreyFilter = !(isSelected()&&isEnabled());

            if (mIsUsingGreyFilter!=useGreyFilter) {
                mIsUsingGreyFilter = useGreyFilter;
                if (mIsUsingGreyFilter) {
                    if (sSharedConstGreyColorFilter==null) {
                        sSharedConstGreyColorFilter = RenderUtils.createGrayColorMatrix(1.5f/*de*/, 0.75f/*blend*/);
                    }
                    drawable.setColorFilter(sSharedConstGreyColorFilter);
                }
                else
                    drawable.clearColorFilter();
            }
            
            // The canvas is saved only when padding or the image matrix changes it, and restored
            // under the same condition.
            if (applyingMatrix||translating) {
                canvas.save();
            }
            if (translating)
                canvas.translate(paddingLeft, paddingTop);
            if (applyingMatrix)
                canvas.concat(imageMatrix);
            drawable.draw(canvas);
            if (applyingMatrix||translating)
                canvas.restore();
        }

        if (mSelectedPaint!=null) {
            // draw a filled bar along the bottom if this button is selected,
            // an outlined one otherwise
            final float left = 0, right = getWidth()-1; 
            // The bar spans the full width and the bottom mOverlayHeight pixels.
            final float bottom = getHeight(), top = bottom - mOverlayHeight;
            canvas.drawRect(left, top, right, bottom, isSelected() ? mSelectedPaint : mUnselectedPaint);
        }
    }

    @Override
    public void onClick(View v) {
        boolean isSel = !isSelected();

        setSelected(isSel);
        if (mSelectionDelegate!=null) {
            mSelectionDelegate.onButtonChecked(this, isSel);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a delegate this returns false, so the long click is not consumed and Android can
        // still deliver the click on release.
        boolean handled = false;
        if (mSelectionDelegate!=null) {
            handled = mSelectionDelegate.onButtonLongClicked(this);
        }
        return handled;
    }
}
