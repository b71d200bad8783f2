package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.HumanUtils;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.util.Date;

/**
 * Horizontal card showing one ChapterScore: icon, rounded score, chapter or browser title, and a
 * subtitle built once in the constructor and re-applied on submission events.
 */
@SuppressLint("ViewConstructor")
public class ScoreCardH extends CardsViewDefaultCard {
    private String mBaseSubtitle;
    private ChapterScore mChapterScore;

    /* The listener which is attached to the ChapterScore in order to get the events and update
    the status on this card itself */
    private ChapterScore.SubmissionListener mScoreChangeListener = new ChapterScore.SubmissionListener() {
        @Override
        public void onChapterScoreSubmissionSucceeded(ChapterScore chapterScore, String scoreId) {
            updateSubmissionStatus();
        }

        @Override
        public void onChapterScoreSubmissionFailed(ChapterScore chapterScore, int errorCode, String tag) {
            updateSubmissionStatus();
        }
    };

    public ScoreCardH(Context context,
                      BrowsersSelection _browserSelection,
                      ChapterScore _chapterScore) {
        super(context, R.layout.card_score_horizontal_topbar, CardsViewBaseCard.Elevation.Raised);

        mChapterScore = _chapterScore;

        // No context menu on this card
        setCardContextButtonMode(ContextButtonMode.NoContextMenu, false);

        VChapter chapter = mChapterScore.getChapter();
        // For the browser chapter the flavor holds a browser package name; it is swapped for a
        // display label below and ends up prefixed to the title.
        String hackOldStyleQualifiedFlavor = mChapterScore.getFlavor();
        String hackOldStyleFragrance = null;

        boolean iconIsSet = false;

        // Set the icon
        ImageView mainIcon = (ImageView) findViewById(R.id.card_score_img_main);
        // The lookup runs only for the browser chapter with a known flavor; every other case takes
        // the chapter icon below.
        if (chapter == VChapter.CHAPTER_BROWSER && hackOldStyleQualifiedFlavor != null) {
            // Browsers are super special
            for (BrowsersSelection.Desc currBrowserDesc : _browserSelection.getAuthorizedBrowsers()) {
                // The first authorized browser whose package name equals the flavor wins; later
                // matches are never looked at.
                if (currBrowserDesc.uniquePackageName.equals(hackOldStyleQualifiedFlavor)) {
                    Drawable clone = currBrowserDesc.getIconDrawableClone(context);

                    // Show the cloned icon without any tint
                    clone.clearColorFilter();
                    mainIcon.setImageDrawable(clone);

                    // From here the flavor holds a human label, not a package name, and the title
                    // code below relies on that.
                    hackOldStyleQualifiedFlavor = currBrowserDesc.label;

                    // The fragrance is only shown for browsers found in the authorized list
                    hackOldStyleFragrance = mChapterScore.getFragrance();

                    iconIsSet = true;

                    break; // Foreach loop
                }
            }
            // The label is replaced even when no icon file exists, so the flavor may become
            // whatever the file lookup returns, including null, which skips the title merge.
            if (!iconIsSet) {
                // Browser not in the authorized list: fall back to the icon and label saved on file
                Bitmap bandaidIcon = BrowsersSelection.getBrowserIconFromFile(context, hackOldStyleQualifiedFlavor);
                if (bandaidIcon != null) {
                    mainIcon.setImageBitmap(bandaidIcon);
                    iconIsSet = true;
                }

                hackOldStyleQualifiedFlavor = BrowsersSelection.getBrowserLabelFromFile(context, hackOldStyleQualifiedFlavor);
            }
        }
        // Default chapter icon whenever no browser icon could be set, including a browser with no
        // saved icon file.
        if (!iconIsSet) {
            int iconRes = chapter.getIconDrawable48dp();
            mainIcon.setImageResource(iconRes);
        }

        // Check to see if the run this chapterscore is attached to was finished, even if it was saved
        ImageView overlay = (ImageView) findViewById(R.id.card_score_img_overlay);
        // The overlay view may be absent from the layout, hence the null check.
        if (!mChapterScore.isComplete && overlay != null) {
            overlay.setImageResource(R.drawable.tb_img_chapter_incomplete);
            overlay.setVisibility(View.VISIBLE);
        }

        // Set the score
        String scoreString = String.valueOf(Math.round(mChapterScore.numericScore));
        int scoreColor = chapter.toScoreColor(context.getResources());
        TextView scoreTextView = (TextView) findViewById(R.id.card_score_score);
        scoreTextView.setText(scoreString);
        scoreTextView.setTextColor(scoreColor);

        // Scan benchmarks to see if we need to show a trouble warning
        if (mChapterScore.benchmarkResults != null) {
            for (BenchmarkResult currBenchResult : mChapterScore.benchmarkResults) {
                // One failed benchmark is enough to show the warning, so the loop stops at the first
                // one.
                if (currBenchResult.getFailureExplanation() != null) {
                    ImageView troubleIcon = (ImageView) findViewById(R.id.card_score_img_trouble);
                    troubleIcon.setImageResource(R.drawable.img_deco_trouble_warn);
                    troubleIcon.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // Set the chapter (or browser selection) name
        String titleString = chapter.toLocalizedName(context.getResources());
        // Removes the chapter name from the label and puts it back once at the end; for example "X
        // Browser" with chapter "Browser" becomes "X  Browser" then "X Browser". replaceAll treats
        // the chapter name as a regular expression.
        if (chapter == VChapter.CHAPTER_BROWSER && hackOldStyleQualifiedFlavor != null) {
            hackOldStyleQualifiedFlavor = hackOldStyleQualifiedFlavor.replaceAll(titleString, "");
            titleString = hackOldStyleQualifiedFlavor + " " + titleString;
            titleString = titleString.replaceAll("  ", " ");
        }
        setCardTopbarTitle(titleString);

        // Both the device name and the fragrance go into the subtitle, so prepare it now.
        mBaseSubtitle = mChapterScore.targetAttributes.getPrettyQualifiedName(context);
        // Without a date the subtitle is only the device name.
        if (mChapterScore.date != null) {
            String friendlyTimeAgo = HumanUtils.humanFriendlyTimeAgo(context, new Date(), mChapterScore.date);
            if (friendlyTimeAgo != null) {
                mBaseSubtitle += ", " + friendlyTimeAgo;
            }
        }
        // The incomplete marker is added before the fragrance so the fragrance line stays first.
        if (!mChapterScore.isComplete) {
            mBaseSubtitle = context.getString(R.string.chapter_name_incomplete) + " " + mBaseSubtitle;
        }

        // The fragrance is set only for an authorized browser; otherwise internal builds may show
        // the flavor of a non-browser chapter.
        if (hackOldStyleFragrance != null) {
            mBaseSubtitle = hackOldStyleFragrance + "\n" + mBaseSubtitle;
        } else if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
            if (chapter != VChapter.CHAPTER_BROWSER && hackOldStyleQualifiedFlavor != null) {
                mBaseSubtitle = hackOldStyleQualifiedFlavor + " [Q_Internal]\n" + mBaseSubtitle;
            }
        }

        // Absorb updates about the sync status of this score
        mChapterScore.addListener(mScoreChangeListener);
        updateSubmissionStatus();
    }

    /**
     * Attribute slot 4 stores the superseded state; nothing is redrawn when the value is
     * unchanged.
     */
    public void setScoreCardSuperseded(Context ctx, boolean superseded) {
        // Only if this is a change...
        if (getCardAttributeSet(4) != superseded) {
            setCardAttributes(4, superseded);

            // Zero is passed when not superseded, which clears the recolor.
            int bkgRecolor = 0;
            if (superseded) {
                bkgRecolor = ctx.getResources().getColor(R.color.CardBackgroundSuperseded);
            }
            setCardBackgroundReColor(bkgRecolor);

            // Relayout the containing view so the card can change its height
            ViewParent parentView = getParent();
            // A card not yet attached has no parent, so no relayout is requested.
            if (parentView != null) {
                requestCardRelayout(parentView);
            }
        }
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout container, LayoutInflater layoutInflater) {
        // The WebView loads a reference to an internal file we previously saved as part
        // of the scoring process
        ViewHtmlCard.FileWebView webView = new ViewHtmlCard.FileWebView(container.getContext(), null);
        // Expects mChapterScore to be set; it is null once the card is disposed.
        webView.loadDetailsFile(mChapterScore.detailsHtmlFilePath);
        FrameLayout.LayoutParams wcLayPar = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(webView, wcLayPar);
    }

    /**
     * Submission events only re-apply the stored subtitle; after disposal the null check makes
     * late events do nothing.
     */
    private void updateSubmissionStatus() {
        if (mChapterScore != null) {
            setCardTopbarSubTitle(mBaseSubtitle);
        }
    }

    @Override
    public void onCardDisposed() {
        // Event listeners that reference outside non-static objects must be manually cleaned up
        // in this function.
        if (mChapterScore != null) {
            mChapterScore.removeListener(mScoreChangeListener);
            mScoreChangeListener = null;
            mChapterScore = null;
        }
    }
}
