/*
 * Builds the results screen: local chapter scores in the reverse of the chapter scores manager's
 * order, grouped so that within each chapter configuration and completeness only the first score
 * is current and the rest are flagged superseded, followed by a cloud plot card for every official
 * chapter. Placeholder cards that launch more benchmarks appear when there are no local scores or
 * when some official chapter has none. The maker registers as deletion listener on each score that
 * gets a card and keeps a score-to-card map; onChapterScoreDeletion uses it to drop the card,
 * regroup the remaining scores and promote a hidden score into the freed slot. disposeCards
 * releases the cards and unregisters those listeners.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsContainerScroller;
import com.sysalix.skunkworks.ui.cards.CardsMakerBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseImage;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class CardsMakerResults extends CardsMakerBase implements ChapterScore.DeletionListener {
    private final IMainActivity mIMain;

    private ArrayList<CardsViewBase> mOurCards;
    /**
     * Holds exactly the scores that currently have a card; createScoreCard adds entries, deletion
     * removes them, and disposeCards walks it to unregister.
     */
    private HashMap<ChapterScore, ScoreCardH> mScoreToCardMap;
    /**
     * Kept from createCards so deletion callbacks, which arrive later, can edit the live list.
     */
    private CardsContainerList mCardsList;

    private static final boolean ENABLE_LAUNCHALL_ON_EMPTY = false;

    public CardsMakerResults(IMainActivity ma) {
        super(3, Gravity.END, false);
        mIMain = ma;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ArrayList<CardsViewBase> createCards(final Context context,
            final CardsContainerList cardsList,
            final CardsContainerScroller cardsScroller) {

        mCardsList = cardsList;
        mOurCards = new ArrayList<CardsViewBase>();

        ArrayList<ChapterScore> chapterScores = getAllChapterScoresReversed();

        // Taken before determineSuperseded, which empties the list it is given.
        final boolean emptyLocalScores = (chapterScores.size() < 1);

        final CardsViewBase explore1 = CardsViewBaseImage.
                create(context, R.drawable.img_deco_explore_local, 32, 16);
        mOurCards.add(explore1);

        ScoreCardHPretending pretendCard;
        if (emptyLocalScores) {
            CardsViewBase emptyExplore2 = CardsViewBaseImage.
                    create(context, R.drawable.img_deco_explore_filler_tr, 0, 0);
            mOurCards.add(emptyExplore2);
            pretendCard = new ScoreCardHPretending(context, true);
            pretendCard.setTopBarOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mIMain.doLaunchSomeMore();
                }
            });
            mOurCards.add(pretendCard);
            CardsViewBase emptyExplore3 = CardsViewBaseImage.
                    create(context, R.drawable.img_deco_explore_filler_bl, 0, 0);
            mOurCards.add(emptyExplore3);
        }

        chapterScores = determineSuperseded(chapterScores);
        mScoreToCardMap = new HashMap<ChapterScore, ScoreCardH>();
        final boolean showPreviousScores = (! VellamoInfo.getSettingsHideOlderScores(context));

        final ArrayList<VChapter> localChaptersSeen = new ArrayList<VChapter>();
        final BrowsersSelection brs = mIMain.getBenchmarkingManager().getBrowsersSelection();

        for (final ChapterScore cs : chapterScores) {
            final VChapterConfig ch = cs.chapterConfig;
            // Chapters are recorded before the superseded check, so a chapter whose scores are all
            // hidden still counts as seen for the placeholder test below.
            if (! localChaptersSeen.contains(ch.Chapter)) {
                localChaptersSeen.add(ch.Chapter);
            }
            final boolean isSuperseded = cs.getVolatileFlagSuperseded();
            // Superseded scores are skipped only when the hide-older-scores setting is on;
            // otherwise they get a card that is marked superseded.
            if (isSuperseded && (! showPreviousScores)) {
                continue;
            }

            ScoreCardH scoreCard = createScoreCard(context, brs, cs, isSuperseded);
            mOurCards.add(scoreCard);
        }

        // Example: with three official chapters and local scores for only two of them, one
        // placeholder card is added; with no scores at all the placeholder was already added
        // above, so this branch is skipped.
        if ((! emptyLocalScores) && (localChaptersSeen.size() < VellamoBuildConfig.OFFICIAL_CHAPTERS.length)) {
            pretendCard = new ScoreCardHPretending(context, false);
            // setAlpha exists only from Honeycomb on, so older devices show the card at full
            // opacity; the TargetApi annotation on createCards covers this guarded call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pretendCard.setAlpha(0.8f);
            }
            pretendCard.setTopBarOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mIMain.doLaunchSomeMore();
                }
            });
            mOurCards.add(pretendCard);
        }

        final CardsViewBase explore4 = CardsViewBaseImage.
                create(context, R.drawable.img_deco_explore_cloud, 48, 16);
        mOurCards.add(explore4);

        // Each official chapter gets a cloud plot card built from a fresh config without extra
        // data, expanded and titled in that chapter's score color; browser chapters pass true for
        // the browser flag.
        for (final VChapter c : VellamoBuildConfig.OFFICIAL_CHAPTERS) {
            final boolean isBrowser = (c == VChapter.CHAPTER_BROWSER);
            final VChapterConfig ch = new VChapterConfig(c, null, null);
            final ChapterScoresPlotCard cloudCard = new ChapterScoresPlotCard(
                    context,
                    mIMain,
                    ChapterScoresPlotCard.Mode.MODE_CLOUD_CHAPTER_SCORES,
                    ch, null, null, isBrowser, CardsViewBaseCard.Elevation.Raised);
            cloudCard.setCardTopbarTitleColor(ch.Chapter.toScoreColorBackground(context.getResources()));
            cloudCard.setCardExpanded(true);
            mOurCards.add(cloudCard);
        }

        final CardsViewBaseImage cdc = CardsViewBaseImage.
                create(context, R.drawable.img_deco_explore_vcloud, 48, 48);
        cdc.setClickAnimation(R.anim.launcher_banner_react);
        mOurCards.add(cdc);
        mOurCards.add(ColorBarCard.
                createFromColorResId(context, R.color.Primary, 0, 16, 0));

        return mOurCards;
    }

    /**
     * Dims the card when superseded, makes its top bar open that score for exploration, and
     * registers this maker for the score's deletion; the map entry is what lets
     * onChapterScoreDeletion and disposeCards find the card and the listener later.
     */
    private ScoreCardH createScoreCard(final Context context,  final BrowsersSelection browsersSelection, final ChapterScore chapterScore, final boolean isSuperseded) {

        final ScoreCardH scoreCard = new ScoreCardH(context, browsersSelection, chapterScore);
        if (isSuperseded) {
            scoreCard.setScoreCardSuperseded(context, true);
        }

        scoreCard.setTopBarOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mIMain.doExploreScore(chapterScore);
            }
        });

        chapterScore.addListener(this);
        mScoreToCardMap.put(chapterScore, scoreCard);
        return scoreCard;
    }

    @Override
    public void disposeCards() {
        for (CardsViewBase card : mOurCards) {
            card.onCardDisposed();
        }
        mOurCards.clear();

        // Only scores present in the map were registered, so unregistering from the map's keys
        // covers every listener this maker added.
        for (ChapterScore chapterScore: mScoreToCardMap.keySet()) {
            chapterScore.removeListener(this);
        }
    }

    @Override
    public void onChapterScoreDeletion(ChapterScore deletedCS) {
        Logger.debugHere();
        final ScoreCardH sch = mScoreToCardMap.remove(deletedCS);
        if (sch == null) {
            Logger.error("scoreCard not found for deletedChapterScore");
        } else {
            // The index is read before removal so that a promoted card can take the deleted card's
            // place.
            final int insertIdx = mOurCards.indexOf(sch);
            mOurCards.remove(sch);
            mCardsList.removeCard(sch);
            sch.onCardDisposed();
            // The score leaves the manager before regrouping, otherwise it would still lead its
            // group and keep the others superseded.
            mIMain.getChapterScoresManager().removeScore(deletedCS);

            final Context context = mIMain.getContext();
            final BrowsersSelection brs = mIMain.getBenchmarkingManager().getBrowsersSelection();
            boolean cardsChanged = false;
            for (final ChapterScore cs : determineSuperseded(getAllChapterScoresReversed())) {
                ScoreCardH scoreCard = mScoreToCardMap.get(cs);
                if (scoreCard != null) {
                    scoreCard.setScoreCardSuperseded(context, cs.getVolatileFlagSuperseded());
                    continue;
                }

                final boolean isSuperseded = cs.getVolatileFlagSuperseded();
                if (! isSuperseded) {
                    scoreCard = createScoreCard(context, brs, cs, isSuperseded);
                    mOurCards.add(insertIdx, scoreCard);
                    cardsChanged = true;
                }
            }
            // The list is rebuilt only when a card was added; flag updates on existing cards need
            // no rebuild.
            if (cardsChanged) {
                mCardsList.replaceCards(mOurCards, getCardsMakerId());
            }
        }
    }

    /**
     * Copies the manager's collection before reversing, so the manager's own order is left
     * untouched.
     */
    private ArrayList<ChapterScore> getAllChapterScoresReversed() {
        ArrayList<ChapterScore> chapterScores = new ArrayList<ChapterScore>();
        final Collection<ChapterScore> allChapterScores = mIMain.getChapterScoresManager().getAllChapterScores();
        chapterScores.addAll(allChapterScores);
        Collections.reverse(chapterScores);
        return chapterScores;
    }

    /**
     * Consumes and empties the given list. Each pass takes the first remaining score as the group
     * head, not superseded, and pulls out every later score with an equal chapter config and the
     * same isComplete value, flagged superseded; other scores stay for later passes. Example: [A1,
     * B1, A2, A3 incomplete] gives [A1, A2 superseded], then [B1], then [A3], so the result is
     * [A1, A2, B1, A3]. Every pass removes at least its head, so the loop ends; an empty list
     * returns an empty result.
     */
    private ArrayList<ChapterScore> determineSuperseded(ArrayList<ChapterScore> chapterScores) {
        ArrayList<ChapterScore> groupedChapterScores = new ArrayList<ChapterScore>();
        while (! chapterScores.isEmpty()) {
            VChapterConfig groupChapterConfig = null;
            boolean groupIsComplete = false;
            final Iterator<ChapterScore> iter = chapterScores.iterator();
            while (iter.hasNext()) {
                final ChapterScore cs = iter.next();
                if (groupChapterConfig != null) {
                    final boolean sameGroup = (cs.chapterConfig.equals(groupChapterConfig) && (cs.isComplete == groupIsComplete));
                    if (sameGroup) {
                        cs.setVolatileFlagSuperseded(true);
                    } else {
                        continue;
                    }
                } else {
                    groupChapterConfig = cs.chapterConfig;
                    groupIsComplete = cs.isComplete;
                    cs.setVolatileFlagSuperseded(false);
                }
                groupedChapterScores.add(cs);
                iter.remove();
            }
        }
        return groupedChapterScores;
    }
}
