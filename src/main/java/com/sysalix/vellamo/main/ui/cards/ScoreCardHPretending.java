package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.vellamo.R;

/**
 * A simple ScoreCard replacement to fill space on the UI when there are no real scores to show.
 */
@SuppressLint("ViewConstructor")
public class ScoreCardHPretending extends CardsViewDefaultCard {
    /**
     * Placeholder card with the score layout; noScoresEver picks the wording for "never scored"
     * versus "no more scores".
     */
    public ScoreCardHPretending(Context context, boolean noScoresEver) {
        super(context, R.layout.card_score_horizontal_topbar, CardsViewBaseCard.Elevation.Flat);

        // No context menu on this card
        setCardContextButtonMode(ContextButtonMode.NoContextMenu, false);

        ImageView mainIcon = (ImageView) findViewById(R.id.card_score_img_main);
        // Fixed placeholder icon; the score, overlay and trouble views are left as the layout
        // defines them.
        mainIcon.setImageResource(R.drawable.tb_img_chapter_pretending);

        setCardTopbarTitle(context, noScoresEver ?
                R.string.card_pretending_title :
                R.string.card_pretending_more_title);
        setCardTopbarSubTitle(context, noScoresEver ?
                R.string.card_pretending_subtitle :
                R.string.card_pretending_more_subtitle);
    }
}
