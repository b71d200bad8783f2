package com.sysalix.skunkworks.ui.cards;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base for card groups. The package-private hooks below are no-ops unless a subclass overrides
 * them.
 */
public abstract class CardsViewBaseGroup extends CardsViewBase {

    /**
     * Create a new view group.
     */
    public CardsViewBaseGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Framework use for cardsViewGroup only
     */
    void addCardsViewGroup(CardsViewBaseGroup group) {
        // Do nothing.
    }

    /**
     * Framework use for cardsViewGroup only
     */
    void removeCardsViewGroup(CardsViewBaseGroup group) {
        // Do nothing.
    }

}
