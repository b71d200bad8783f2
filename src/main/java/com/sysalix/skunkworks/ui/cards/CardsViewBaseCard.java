/*
 * Extends the card base with a background drawable chosen by elevation, extra inner padding read
 * from a dimension resource, and a rounded rectangle filled in a recolor color inside the padding
 * on each draw. The constructor sets the background before reading the padding, because the
 * drawable's padding becomes the view's padding, which the inner padding is then added to. onDraw
 * fills the area inside that combined padding unless the recolor is fully transparent or the view
 * is pressed. makeCardBackgroundDisappear clears both the fill and the drawable.
 */
package com.sysalix.skunkworks.ui.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

public class CardsViewBaseCard extends CardsViewBase {

    /**
     * Ordered from flattest to most prominent; getBackgroundForElevation maps each value to its
     * own background drawable.
     */
    public static enum Elevation {
        Flatter,
        Flat,
        Raised,
        Raised_Attention;
    }

    /**
     * Zero, so the fill rectangle lines up exactly with the view's padding.
     */
    private static final int ADDITIONAL_INNER_PADDING = 0;

    private static final int BACKGROUND_DEFAULT_RECOLOR = R.color.CardBackgroundRecolor;
    /**
     * Converted from dp to pixels once, when the class is initialized.
     */
    private static final float BACKGROUND_ROUNDRECT_RADIUS_PX = AniUtils.dp2px(2);

    private final Paint mBackRecolorPaint;
    private RectF mBackRecolorRect;

    /**
     * Private, so outside code must pass an Elevation; this path uses Flat.
     */
    private CardsViewBaseCard(Context context, AttributeSet attrs) {
        this(context, attrs, Elevation.Flat);
    }

    public CardsViewBaseCard(Context context, AttributeSet attrs, Elevation eleva) {
        super(context, attrs);

        // Setting a background resource applies that drawable's padding to the view, so this must
        // come before the padding is read below.
        final int backid = getBackgroundForElevation(eleva);
        if (backid != 0) {
            setBackgroundResource(backid);
        } else {
            Logger.notImplemented("set the default padding");
        }

        final Resources res = context.getResources();

        // Add the inner padding on top of the background's padding.
        final int additionalPaddingPx = res.getDimensionPixelSize(R.dimen.CardInnerPadding);
        // For example, a background padding of 4 px and an inner padding of 8 px give 12 px on
        // each side.
        if (additionalPaddingPx != 0) {
            setPadding(
                    getPaddingLeft() + additionalPaddingPx,
                    getPaddingTop() + additionalPaddingPx,
                    getPaddingRight() + additionalPaddingPx,
                    getPaddingBottom() + additionalPaddingPx);
        }

        // Make the recolorer
        mBackRecolorPaint = new Paint();
        // The paint starts with the resource color, and its alpha later decides whether onDraw
        // fills anything.
        mBackRecolorPaint.setColor(res.getColor(BACKGROUND_DEFAULT_RECOLOR));

        // Enable onDraw.
        setWillNotDraw(false);
    }

    public void makeCardBackgroundDisappear() {
        // Color 0 has zero alpha, so onDraw stops filling, and resource 0 removes the background
        // drawable.
        setCardBackgroundReColor(0);
        setBackgroundResource(0);
    }

    public void setCardBackgroundReColor(int color) {
        // The view must be invalidated so that the new color is painted on the next draw.
        mBackRecolorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While the view is pressed only the background drawable shows, because the fill is
        // skipped.
        if (mBackRecolorPaint.getAlpha() == 0 || isPressed()) {
            return; // nothing is drawn when transparent or pressed.
        }
        // Created on the first filled draw and reused after that, so onDraw does not allocate on
        // each frame.
        if (mBackRecolorRect == null) {
            mBackRecolorRect = new RectF();
        }
        int paddingLeft = getPaddingLeft() + ADDITIONAL_INNER_PADDING;
        int paddingTop = getPaddingTop() + ADDITIONAL_INNER_PADDING;
        int paddingRight = getPaddingRight() + ADDITIONAL_INNER_PADDING;
        int paddingBottom = getPaddingBottom() + ADDITIONAL_INNER_PADDING;
        mBackRecolorRect.left = paddingLeft;
        mBackRecolorRect.top = paddingTop;
        // Right and bottom are measured from the far edges; for example, a width of 300 with a
        // right padding of 12 gives 288.
        mBackRecolorRect.right = getWidth() - paddingRight;
        mBackRecolorRect.bottom = getHeight() - paddingBottom;

        // drawRect runs only when the converted radius is zero or less.
        if (BACKGROUND_ROUNDRECT_RADIUS_PX > 0) {
            canvas.drawRoundRect(
                    mBackRecolorRect,
                    BACKGROUND_ROUNDRECT_RADIUS_PX, BACKGROUND_ROUNDRECT_RADIUS_PX,
                    mBackRecolorPaint);
        } else {
            canvas.drawRect(mBackRecolorRect, mBackRecolorPaint);
        }
    }

    private static int getBackgroundForElevation(Elevation eleva) {
        switch (eleva) {
        case Flatter:
            return R.drawable.back_card_justpad;
        case Flat:
            return R.drawable.back_card_flat;
        case Raised:
            return R.drawable.back_card_standard;
        case Raised_Attention:
            return R.drawable.back_card_standard_pressed;
        default:
            // None of the four values above reach this branch; it falls back to the generic action
            // background.
            Logger.notImplemented("elevation not supported: " + eleva);
            return R.drawable.action_background;
        }
    }
}
