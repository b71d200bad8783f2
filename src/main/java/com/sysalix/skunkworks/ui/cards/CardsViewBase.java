/*
 * Provides the common base for card views: a RelativeLayout that carries a bit set of card
 * attributes, optional extra margins given in dp and stored in pixels, and helpers that inflate a
 * layout and install it as the view's only child. Subclasses call injectLayoutSingleRoot from
 * their constructors to build their content. A holder can add the margins from getCardLayoutParams
 * onto a LinearLayout.LayoutParams through addTo. A card can ask for a new layout only when its
 * parent is a CardsContainerList.
 */
package com.sysalix.skunkworks.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;

public class CardsViewBase extends RelativeLayout {

    public static final int ATTRIBUTE_PAD_HORIZONTAL = 0x01;
    public static final int ATTRIBUTE_PAD_VERTICAL = 0x02;
    public static final int ATTRIBUTE_SUPERSEDED = 0x04;

    public static final int ATTRIBUTE_SWIPEABLE = 0x10;

    /**
     * In dp; setCardLayoutParams converts it to pixels.
     */
    public static final int STANDARD_PAD_VERTICAL = 16;

    private LayoutInflater mInflater;
    private CardLayoutParams mCardLayoutParams;
    /**
     * Bit set of ATTRIBUTE_* flags; it starts with none set.
     */
    private int mAttributes = 0;

    public CardsViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public class CardLayoutParams {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;

        /**
         * Adds rather than replaces, so margins already in lparams are kept; calling this twice on
         * the same params doubles the card margins.
         */
        public void addTo(LinearLayout.LayoutParams lparams) {
            lparams.leftMargin += leftMargin;
            lparams.rightMargin += rightMargin;
            lparams.topMargin += topMargin;
            lparams.bottomMargin += bottomMargin;
        }
    }

    public boolean getCardAttributeSet(int attr) {
        // True only when every bit in attr is set. For example, with mAttributes 0x01, asking for
        // 0x01 | 0x02 gives false, and asking for 0 always gives true.
        return ((mAttributes & attr) == attr);
    }

    /**
     * Sets or clears all bits in attrs at once and leaves the other bits alone; for example,
     * clearing 0x03 from 0x13 leaves 0x10.
     */
    public void setCardAttributes(int attrs, boolean set) {
        if (set) {
            mAttributes |= attrs;
        } else {
            mAttributes &= ~attrs;
        }
    }

    public void setCardLayoutParams(int l, int t, int r, int b) {
        // All-zero margins store null instead of an object, so getCardLayoutParams returns null
        // for a card with no extra margins.
        if (l == 0 && t == 0 && r == 0 && b == 0) {
            mCardLayoutParams = null;
        } else {
            mCardLayoutParams = new CardLayoutParams();
            mCardLayoutParams.leftMargin = AniUtils.dp2px(l);
            mCardLayoutParams.rightMargin = AniUtils.dp2px(r);
            mCardLayoutParams.topMargin = AniUtils.dp2px(t);
            mCardLayoutParams.bottomMargin = AniUtils.dp2px(b);
        }
    }

    public void setCardLayoutPadTop() {
        // Replaces any existing margins, so left, right and bottom become zero.
        setCardLayoutParams(0, STANDARD_PAD_VERTICAL, 0, 0);
    }

    public CardLayoutParams getCardLayoutParams() {
        return mCardLayoutParams;
    }

    public void onCardDisposed() {
    }

    /**
     * Only a CardsContainerList parent can lay the card out again; any other parent, including
     * null, just logs an error.
     */
    public void requestCardRelayout(ViewParent parent) {
        if (parent instanceof CardsContainerList) {
            CardsContainerList cardsList = (CardsContainerList) parent;
            cardsList.relayoutCard(this);
        } else {
            Logger.apierror("requestCardRelayout while not inside a CardsContainerList");
        }
    }

    protected void onCardSwiped() {
        Logger.apierror("reimplement me");
    }

    /*
     * Utils
     */

    protected View injectLayoutSingleRoot(Context ctx, int layoutId) {
        // Clear all previous children,
        this.removeAllViews();

        // Inflate a new layout.
        View newroot = inflateLayout(ctx, layoutId, this);

        // The inflated view is not attached yet, so it is added here as the only child.
        addView(newroot);

        return newroot;
    }

    protected View inflateLayout(Context ctx, int layoutId, ViewGroup in) {
        // With attachToRoot false, in only supplies the LayoutParams for the new root, and the
        // caller must add the view itself.
        View newroot = getLayoutInflater().inflate(layoutId, in, false);
        if (newroot == null) {
            // A null result is only logged, and null is still returned to the caller.
            Logger.apierror("null view");
        }
        return newroot;
    }

    /*
     * Non-Static Utilities
     */

    protected LayoutInflater getLayoutInflater() {
        // Fetched once from the view's context and cached for later inflations.
        if (mInflater == null) {
            mInflater = UiUtils.getLayoutInflater(getContext());
        }
        return mInflater;
    }
}
