/*
 * Builds the launcher screen's cards in a fixed top-to-bottom order: an optional welcome message,
 * decoration images, one launcher card per official chapter, a network test card, an actions card
 * and a closing color bar. The welcome card is shown only until doneWithWelcomeCard stores its
 * acknowledgement flag; that method is reached either from the OK button, after a fade-out, or
 * from a swipe, and it also removes the card from the live list and notifies the optional
 * Listener. createCards keeps what it built in mOurCards so that disposeCards, which must run
 * after it, can release those same cards.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsContainerScroller;
import com.sysalix.skunkworks.ui.cards.CardsMakerBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseImage;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.ui.UIManagerInterface;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

public class CardsMakerLauncher extends CardsMakerBase {
    private final IMainActivity mIMain;
    private final Listener mListener;

    private static final boolean ADD_QUICK_EXPLORE_CARD = false;

    /**
     * Cards from the latest createCards call; a new list replaces it on each call and disposeCards
     * empties it.
     */
    private ArrayList<CardsViewBase> mOurCards;

    public CardsMakerLauncher(IMainActivity ma, Listener l) {
        super(1, Gravity.END, true);
        mIMain = ma;
        mListener = l;
    }

    @Override
    public ArrayList<CardsViewBase> createCards(final Context context,
            final CardsContainerList cardsList,
            final CardsContainerScroller cardsScroller) {

        mOurCards = new ArrayList<CardsViewBase>();

        // The welcome card is built only while IRemember does not report the flag that
        // doneWithWelcomeCard stores, so once it has been dismissed later calls skip it.
        final boolean showWelcomeCard = !IRemember.test(context,
                "welcome-launcher-ack-31", false);

        if (showWelcomeCard) {
            final CardsViewDefaultCard welcomeCard = new MessageCard(context,
                    R.layout.card_message_topbar,
                    R.string.card_launcher_welcome_description, 0, false);
            welcomeCard.setCardLayoutPadTop();
            welcomeCard.setCardDefaultButton(
                    context.getString(R.string.card_launcher_welcome_ok),
                    R.drawable.ic_action_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removal waits for the fade's onEnd callback, so the card stays in
                            // the list until the animation has finished with it.
                            AniUtils
                                    .animateFadeOutCond(
                                            welcomeCard,
                                            WELCOME_CARD_DISAPPEAR_DURATION,
                                            new AniUtils.AniCallbacks() {
                                                @Override
                                                public void onEnd() {
                                                    doneWithWelcomeCard(context, cardsList, welcomeCard);
                                                }
                                            },
                                            VellamoInfo.ENABLE_LIGHT_ANIM);
                        }
                    });
            // A swipe skips the fade and goes straight to the same dismissal path as the OK
            // button.
            welcomeCard.setCardSwipeListener(new CardsViewDefaultCard.SwipeListener() {
                @Override
                public void onDefaultCardSwiped(CardsViewDefaultCard card) {
                    doneWithWelcomeCard(context, cardsList, welcomeCard);
                }
            });
            mOurCards.add(welcomeCard);
        }

        CardsViewBaseImage deco = CardsViewBaseImage.
                create(context, R.drawable.img_deco_madscience, 24, 16);
        deco.setClickAnimation(R.anim.launcher_banner_react);
        AniUtils.animateFadeInCond(deco, 1000,
                null, VellamoInfo.ENABLE_HEAVY_ANIM);
        mOurCards.add(deco);
        cardsScroller.setScrollViewAtRelativeSpeed(deco, -0.7);

        // Cards follow the order of OFFICIAL_CHAPTERS; the browser chapter gets the
        // BrowserLauncherCard subclass and every other chapter a plain LauncherCard.
        for (VChapter c : VellamoBuildConfig.OFFICIAL_CHAPTERS) {
            final LauncherCard lc;
            if (c == VChapter.CHAPTER_BROWSER) {
                lc = new BrowserLauncherCard(mIMain, c, context);
            } else {
                lc = new LauncherCard(mIMain, c, context);
            }
            mOurCards.add(lc);
        }

        final NetworkTestCard netCard = new NetworkTestCard(mIMain);
        netCard.setCardLayoutParams(0, 16, 0, 0);
        mOurCards.add(netCard);

        CardsViewBaseImage filler = CardsViewBaseImage.
                create(context, R.drawable.img_deco_explore_filler_bl, 0, 0);
        mOurCards.add(filler);

        CardsViewBaseImage mermaid = CardsViewBaseImage.
                create(context, R.drawable.img_deco_mermaid, 16, 16);
        mOurCards.add(mermaid);

        // The about, settings and quit entries added below each hand the matching
        // UIManagerInterface action to the main activity rather than acting themselves.
        ActionsCard ac = new ActionsCard(3, context, null);
        ac.setCardAttributes(1, true);
        ac.addAction(R.string.menu_action_about, new View.OnClickListener() {
            public void onClick(View v) {
                mIMain.doExecuteUiAction(UIManagerInterface.ACTION_ABOUT);
            }
        });
        ac.addAction(R.string.menu_action_settings, new View.OnClickListener() {
            public void onClick(View v) {
                mIMain.doExecuteUiAction(UIManagerInterface.ACTION_SETTINGS);
            }
        });
        ac.addAction(R.string.menu_action_quit, new View.OnClickListener() {
            public void onClick(View v) {
                mIMain.doExecuteUiAction(UIManagerInterface.ACTION_QUIT);
            }
        });
        mOurCards.add(ac);

        mOurCards.add(ColorBarCard.createFromColorResId(context,
                R.color.Primary, 0, 16, 0));

        return mOurCards;
    }

    /**
     * Stores the flag first so any later createCards call leaves the welcome card out, then
     * removes the card from the live list, animating the change only when heavy animations are
     * enabled, and finally tells the listener, if one was given, that the launcher list changed.
     */
    private void doneWithWelcomeCard(final Context context, final CardsContainerList cardsList, final View welcomeCard) {
        IRemember.set(context, "welcome-launcher-ack-31", true);
        if (VellamoInfo.ENABLE_HEAVY_ANIM) {
            cardsList.animateNextTransition();
        }
        cardsList.removeView(welcomeCard);
        if (mListener != null) {
            mListener.onLauncherRolled();
        }
    }

    @Override
    public void disposeCards() {
        // Each card gets onCardDisposed before the list is cleared, so the same cards are never
        // released twice by a repeated call.
        for (CardsViewBase card : mOurCards) {
            card.onCardDisposed();
        }
        mOurCards.clear();
    }

    /**
     * Implemented by the owner of this maker to learn that the welcome card was dismissed; it may
     * be null, which doneWithWelcomeCard checks.
     */
    public static interface Listener {
        void onLauncherRolled();
    }

    /**
     * Passed as the fade-out duration for the welcome card when its OK button is pressed.
     */
    private static final int WELCOME_CARD_DISAPPEAR_DURATION = 500;
}
