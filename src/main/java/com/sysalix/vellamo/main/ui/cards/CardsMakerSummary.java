/*
 * Builds one score card per chapter score of a benchmark session, in the order the session
 * processor returns them, with the context button set to one-level expander mode but hidden. Only
 * the first card gets extra top layout spacing. mCards is kept for the maker's lifetime, and
 * createCards calls disposeCards before building, so repeated calls release the previous cards
 * instead of piling new ones onto them.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.content.Context;
import android.view.Gravity;

import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsContainerScroller;
import com.sysalix.skunkworks.ui.cards.CardsMakerBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.scores.BenchmarkSessionProcessor;
import com.sysalix.vellamo.main.scores.ChapterScore;

import java.util.ArrayList;

public class CardsMakerSummary extends CardsMakerBase {

    private final BenchmarkSessionProcessor mSessionProcessor;
    private final BrowsersSelection mBrowsersSelection;
    private final ArrayList<CardsViewBase> mCards;

    public CardsMakerSummary(BenchmarkSessionProcessor sp, BrowsersSelection brs) {
        super(2, Gravity.END, false);
        mSessionProcessor = sp;
        mBrowsersSelection = brs;
        mCards = new ArrayList<CardsViewBase>();
    }

    @Override
    public ArrayList<CardsViewBase> createCards(final Context context,
            final CardsContainerList cardsList, final CardsContainerScroller cardsScroller) {
        disposeCards();
        final ArrayList<ChapterScore> chapterScores = mSessionProcessor.getChapterScores();

        // Set false after the first card so later cards keep their default layout; an empty score
        // list yields an empty card list.
        boolean first = true;
        for (ChapterScore cs : chapterScores) {
            ScoreCardH scoreCard = new ScoreCardH(context, mBrowsersSelection, cs);
            scoreCard.setCardContextButtonMode(CardsViewDefaultCard.ContextButtonMode.ExpanderOneLevel, true);
            scoreCard.setCardContextButtonVisible(false);
            mCards.add(scoreCard);
            if (first) {
                scoreCard.setCardLayoutParams(0, 16, 0, 0);
                first = false;
            }
        }
        return mCards;
    }

    @Override
    public void disposeCards() {
        // The same list object is reused by the next createCards call, so it is emptied after each
        // card is released.
        for (CardsViewBase item: mCards) {
            item.onCardDisposed();
        }
        mCards.clear();
    }
}
