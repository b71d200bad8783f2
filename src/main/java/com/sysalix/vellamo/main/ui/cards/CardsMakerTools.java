/*
 * Builds the tools page's cards and releases them again. createCards makes a fresh list holding
 * the device details, tutorial, feedback and app install cards followed by a closing colour bar,
 * and keeps it in mOurCards. disposeCards walks that same list to notify each card and then
 * empties it, so it needs a createCards call before it. Each card fills its expansion only when it
 * is asked to, in onCardInjectExpandedView, and the device and feedback cards refresh the device
 * info there or when sending.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsContainerScroller;
import com.sysalix.skunkworks.ui.cards.CardsMakerBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.ui.UISpaceTutorial;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Builds the tools page: the device details (system, device, screen, CPU, GPU, memory, storage,
 * sensors), the chapter tutorials, the feedback card and the profiling tool card.
 */
public class CardsMakerTools extends CardsMakerBase {
    /**
     * Handed to the tutorial card, whose buttons use it to switch to a tutorial and to come back
     * to the tools page.
     */
    private final IMainActivity mIMain;

    /**
     * Cards of the latest createCards call; null until the first call, and emptied by
     * disposeCards.
     */
    private ArrayList<CardsViewBase> mOurCards;

    public CardsMakerTools(IMainActivity ma) {
        super(4, Gravity.END, true);
        mIMain = ma;
    }

    @Override
    public ArrayList<CardsViewBase> createCards(final Context context,
            final CardsContainerList cardsList,
            final CardsContainerScroller cardsScroller) {
        // A new list on each call, so disposeCards only reaches the cards of the latest call.
        mOurCards = new ArrayList<CardsViewBase>();

        final DeviceDetailsCard deviceCard = new DeviceDetailsCard(context);
        // Only the first card gets the top pad.
        deviceCard.setCardLayoutPadTop();
        mOurCards.add(deviceCard);

        mOurCards.add(new TutorialCard(context, mIMain));
        mOurCards.add(new FeedbackCard(context));
        mOurCards.add(new InstallAppCard(context));

        // Closing bar in the Primary colour with 16 dp above it, 16 dp tall and no pad below
        // (padTop, height, padBottom in that order).
        mOurCards.add(ColorBarCard.createFromColorResId(context, R.color.Primary, 16, 16, 0));
        return mOurCards;
    }

    @Override
    public void disposeCards() {
        // Throws if createCards has never run, since mOurCards is still null then.
        for (CardsViewBase card : mOurCards) {
            card.onCardDisposed();
        }
        mOurCards.clear();
    }

    /**
     * Device details by section, as a summary or in full (the switch); gathered only once the card
     * is first expanded.
     */
    @SuppressLint("ViewConstructor")
    private static class DeviceDetailsCard extends CardsViewDefaultCard {
        /**
         * Parallel to SECTION_KEYS: view i is filled from key i, so both arrays must keep the same
         * length and order. For example, index 3 fills the CPU view from INFO_CPU. fillSections
         * loops over SECTION_VIEWS.length, so a shorter key array would throw.
         */
        private static final int[] SECTION_VIEWS = {
                R.id.device_details_systeminfo, R.id.device_details_devinfo,
                R.id.device_details_screeninfo, R.id.device_details_cpuinfo,
                R.id.device_details_gpuinfo, R.id.device_details_meminfo,
                R.id.device_details_storageinfo, R.id.device_details_sensinfo };
        private static final String[] SECTION_KEYS = {
                AndroidTargetInfo.INFO_OS, AndroidTargetInfo.INFO_DEVICE,
                AndroidTargetInfo.INFO_SCREEN, AndroidTargetInfo.INFO_CPU,
                AndroidTargetInfo.INFO_GPU, AndroidTargetInfo.INFO_MEMORY,
                AndroidTargetInfo.INFO_STORAGE, AndroidTargetInfo.INFO_SENSORS };

        DeviceDetailsCard(Context context) {
            super(context, CardsViewBaseCard.Elevation.Raised);
            setCardTopbarTitle(context, R.string.card_tools_device_info_title);
            setCardTopbarSubTitle(AndroidTargetInfo.getSafeModelName());
            setCardTopbarTitleCompoundDrawable(R.drawable.img_ic_device, 0, 0, 0);
            setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
        }

        @Override
        protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater inflater) {
            // With attachToRoot true the returned view is parent itself, so the lookups below
            // search the whole expansion.
            final View root = inflater.inflate(R.layout.card_device_details_expansion, parent, true);
            try {
                // Refreshes the gathered info before any section is read; a JSONException is only
                // logged, and the sections are still filled.
                AndroidTargetInfo.updateSysInfo();
            } catch (JSONException e) {
                Logger.apiException(e);
            }
            final CompoundButton fullSwitch =
                    (CompoundButton) root.findViewById(R.id.device_details_full_switch);
            // Flipping the switch re-renders every section in the other form from the info already
            // gathered, without gathering again.
            fullSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fillSections(root, isChecked);
                }
            });
            // First fill follows whatever state the switch starts in.
            fillSections(root, fullSwitch.isChecked());
        }

        /**
         * For each index, picks the full or summary HTML of that key and puts it into the matching
         * view.
         */
        private void fillSections(View root, boolean full) {
            for (int i = 0; i < SECTION_VIEWS.length; i++) {
                final TextView section = (TextView) root.findViewById(SECTION_VIEWS[i]);
                final String html = full
                        ? AndroidTargetInfo.getDeviceinfoHtml(SECTION_KEYS[i])
                        : AndroidTargetInfo.getDeviceinfoSummaryHtml(SECTION_KEYS[i]);
                // Sections with nothing gathered (e.g. no GPU details yet) say so.
                if (html != null && !html.isEmpty()) {
                    // Html.fromHtml turns the markup into styled text for the TextView.
                    section.setText(Html.fromHtml(html));
                } else {
                    section.setText(R.string.device_details_n_a);
                }
            }
        }
    }

    /**
     * One button per chapter opening that chapter's tutorial; the tools page comes back after it.
     */
    @SuppressLint("ViewConstructor")
    private static class TutorialCard extends CardsViewDefaultCard {
        private final IMainActivity mIMain;

        TutorialCard(Context context, IMainActivity iMain) {
            super(context, CardsViewBaseCard.Elevation.Raised);
            mIMain = iMain;
            setCardTopbarTitle(context, R.string.card_tools_tutorial_title);
            setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
        }

        @Override
        protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater inflater) {
            final View root = inflater.inflate(R.layout.card_tutorial_expansion, parent, true);
            final LinearLayout list = (LinearLayout) root.findViewById(R.id.tutorialList);

            // The official chapters in their order, then the network chapter, so its button comes
            // last.
            final ArrayList<VChapter> chapters = new ArrayList<VChapter>();
            for (VChapter c : VellamoBuildConfig.OFFICIAL_CHAPTERS) {
                chapters.add(c);
            }
            chapters.add(VChapter.CHAPTER_NETWORK_EDGE);

            for (final VChapter chapter : chapters) {
                // Inflated with attachToRoot false so the Button itself is returned and can be set
                // up before addView below.
                final Button button = (Button) inflater.inflate(R.layout.element_tool_button, list, false);
                button.setText(chapter.toLocalizedName(getResources()));
                button.setCompoundDrawablesWithIntrinsicBounds(chapter.getIconDrawable48dp(), 0, 0, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tutorial space takes a list of chapters; each button passes a list
                        // holding only its own chapter.
                        final ArrayList<VChapter> tutorial = new ArrayList<VChapter>();
                        tutorial.add(chapter);
                        mIMain.doSwitchToChapterTutorialSpace(tutorial, new UISpaceTutorial.Delegate() {
                            @Override
                            public void onTutorialCompleted() {
                                // The chapter is marked checked and the page navigated back only
                                // from the completion callback.
                                VellamoInfo.setChapterTutorialChecked(getContext(), chapter);
                                mIMain.doNavigationToTools();
                            }
                        });
                    }
                });
                list.addView(button);
            }
        }
    }

    /**
     * Explains what feedback is welcome and writes it as an e-mail carrying the device summary.
     */
    @SuppressLint("ViewConstructor")
    private static class FeedbackCard extends CardsViewDefaultCard {
        /**
         * Five of the eight sections go into the feedback (screen, storage and sensors are left
         * out).
         */
        private static final String[] FEEDBACK_SECTIONS = {
                AndroidTargetInfo.INFO_OS, AndroidTargetInfo.INFO_DEVICE,
                AndroidTargetInfo.INFO_CPU, AndroidTargetInfo.INFO_GPU,
                AndroidTargetInfo.INFO_MEMORY };

        FeedbackCard(Context context) {
            super(context, CardsViewBaseCard.Elevation.Raised);
            setCardTopbarTitle(context, R.string.card_tools_feedback_title);
            setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
            setCardDefaultButton(context.getString(R.string.card_tools_feedback_button),
                    R.drawable.ic_action_email, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendFeedback();
                        }
                    });
        }

        @Override
        protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater inflater) {
            inflater.inflate(R.layout.card_feedback_expansion, parent, true);
        }

        /** The summary device details, as plain text, that go with the feedback. */
        private static String getDeviceSummary() {
            try {
                AndroidTargetInfo.updateSysInfo();
            } catch (JSONException e) {
                Logger.apiException(e);
            }
            // Each section's summary HTML is turned into plain text, trimmed and ended with a
            // newline; a null section is skipped. With all five present the result is five lines.
            final StringBuilder sb = new StringBuilder();
            for (String key : FEEDBACK_SECTIONS) {
                final String html = AndroidTargetInfo.getDeviceinfoSummaryHtml(key);
                if (html != null) {
                    sb.append(Html.fromHtml(html).toString().trim()).append('\n');
                }
            }
            return sb.toString();
        }

        private void sendFeedback() {
            final Context context = getContext();
            // No recipient is filled in: the user picks where the feedback goes.
            final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.card_tools_feedback_subject));
            // Three line breaks leave two blank lines between the feedback text and the device
            // summary.
            email.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.card_tools_feedback_text)
                    + "\n\n\n" + getDeviceSummary());
            try {
                // The chooser lets the user pick the mail app; with no app that can take the
                // intent, a passive message is shown instead of a crash.
                context.startActivity(Intent.createChooser(email,
                        context.getString(R.string.email_chooser_title)));
            } catch (ActivityNotFoundException e) {
                Logger.userMessagePassive(R.string.share_error_emailing, context);
            }
        }
    }

    /**
     * Recommends the power profiling app and opens the app store on it.
     */
    @SuppressLint("ViewConstructor")
    private static class InstallAppCard extends CardsViewDefaultCard {

        InstallAppCard(Context context) {
            // Its body comes from card_install_app; no expander mode is set here.
            super(context, R.layout.card_install_app, CardsViewBaseCard.Elevation.Raised);
            setCardDefaultButton(context.getString(R.string.card_tools_get_it),
                    R.drawable.ic_action_goto, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStore();
                        }
                    });
        }

        private void openStore() {
            final Context context = getContext();
            // Uri.encode percent-encodes the query, so spaces and reserved characters survive in
            // both URLs below.
            final String query = Uri.encode(context.getString(R.string.card_tools_profiler_store_query));
            // The market: scheme needs a store app; without one the web store is opened.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=" + query)));
                // Returns on success so the web store is not opened as well.
                return;
            } catch (ActivityNotFoundException e) {
                // no market app: fall back to the web store
            }
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=" + query)));
            } catch (ActivityNotFoundException e) {
                // If no app can open the web URL either, the failure is only logged.
                Logger.apiException(e);
            }
        }
    }
}
