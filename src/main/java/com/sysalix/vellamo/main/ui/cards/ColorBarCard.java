/*
 * Makes a card that is nothing but a solid bar: the private constructor adds one full-width view
 * of the given colour and height in dp, and the factories then set its top and bottom padding.
 * createFromColorResId first resolves a colour resource to a colour value, and the three-argument
 * form passes zero for both pads.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;

/**
 * A plain bar of one colour spanning the list, used to open or close groups of cards. Sizes are
 * in dp.
 */
@SuppressLint("ViewConstructor")
public class ColorBarCard extends CardsViewBase {

    public static ColorBarCard createFromColor(Context context, int color, int heightDp) {
        return createFromColor(context, color, 0, heightDp, 0);
    }

    public static ColorBarCard createFromColor(Context context, int color, int padTopDp,
            int heightDp, int padBottomDp) {
        final ColorBarCard card = new ColorBarCard(context, color, heightDp);
        // Left and right stay 0, so the bar spans the full width.
        card.setCardLayoutParams(0, padTopDp, 0, padBottomDp);
        return card;
    }

    public static ColorBarCard createFromColorResId(Context context, int colorResId, int padTopDp,
            int heightDp, int padBottomDp) {
        return createFromColor(context, context.getResources().getColor(colorResId), padTopDp,
                heightDp, padBottomDp);
    }

    private ColorBarCard(Context context, int color, int heightDp) {
        super(context, null);
        final View bar = new View(context);
        bar.setBackgroundColor(color);
        // dp2px turns the dp height into pixels for the bar's layout height.
        addView(bar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                AniUtils.dp2px(heightDp)));
    }
}
