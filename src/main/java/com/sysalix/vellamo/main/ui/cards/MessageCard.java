package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.vellamo.R;

/**
 * Card carrying a message in its topbar and, optionally, more text in an expansion. It can be
 * swiped away; the owner reacts through setCardSwipeListener.
 */
@SuppressLint("ViewConstructor")
public class MessageCard extends CardsViewDefaultCard {

    /**
     * 0 means no expansion. The card becomes an expander only when this is non-zero.
     */
    private final int mMoreTextRes;

    /**
     * moreTextRes is the text of the expansion, 0 for none; expanded tells whether that expansion
     * starts open.
     */
    public MessageCard(Context context, int topbarLayout, int textRes, int moreTextRes,
            boolean expanded) {
        super(context, topbarLayout, CardsViewBaseCard.Elevation.Raised_Attention);
        mMoreTextRes = moreTextRes;

        final TextView text = (TextView) findViewInTopbarById(R.id.card_text);
        // Without the view or the text, the topbar keeps the layout's own text.
        if (text != null && textRes != 0) {
            text.setText(textRes);
        }

        if (mMoreTextRes != 0) {
            setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
            // The expanded flag is ignored when there is no extra text.
            setCardExpanded(expanded);
        } else {
            setCardContextButtonMode(ContextButtonMode.NoContextMenu, false);
        }
        // Every message card can be swiped away, with or without an expansion.
        setCardAttributes(ATTRIBUTE_SWIPEABLE, true);
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater inflater) {
        final View root = inflater.inflate(R.layout.card_message_expansion, parent, true);
        final TextView more = (TextView) root.findViewById(R.id.card_text);
        more.setText(mMoreTextRes);
    }
}
