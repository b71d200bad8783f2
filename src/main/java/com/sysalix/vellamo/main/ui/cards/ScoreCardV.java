package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.HumanUtils;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;

import java.util.Date;

/**
 * Vertical score card; the caller says which labels are uniform across the grid so repeated
 * chapter or device labels can be hidden.
 */
@SuppressLint("ViewConstructor")
public class ScoreCardV extends CardsViewDefaultCard {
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

    public ScoreCardV(Context context,
                      BrowsersSelection _browsersSelection,
                      ChapterScore _chapterScore,
                      boolean uniformChapter,
                      boolean uniformDevice,
                      boolean oddColumn,
                      int keyColor,
                      CardsViewBaseCard.Elevation elevation) {
        super(context, R.layout.card_score_vertical_topbar, elevation);

        mChapterScore = _chapterScore;

        VChapter chapter = mChapterScore.getChapter();
        String hackOldStyleQualifiedFlavor = mChapterScore.getFlavor();
        String hackOldStyleFragrance = null;

        boolean iconIsSet = false;

        // Set the icon
        ImageView mainIcon = (ImageView) findViewById(oddColumn ? R.id.card_score_img_right : R.id.card_score_img_left);
        if (chapter == VChapter.CHAPTER_BROWSER && hackOldStyleQualifiedFlavor != null && mainIcon != null) {
            // Browsers are super special
            for (BrowsersSelection.Desc currBrowserDesc : _browsersSelection.getAuthorizedBrowsers()) {
                // The first authorized browser whose package name equals the flavor wins.
                if (currBrowserDesc.uniquePackageName.equals(hackOldStyleQualifiedFlavor)) {
                    Drawable clone = currBrowserDesc.getIconDrawableClone(context);

                    // Show the cloned icon without any tint
                    clone.clearColorFilter();
                    mainIcon.setImageDrawable(clone);

                    // From here the flavor holds a display label, which the chapter label code
                    // below relies on.
                    hackOldStyleQualifiedFlavor = currBrowserDesc.label;

                    // The fragrance is only shown for browsers found in the authorized list
                    hackOldStyleFragrance = mChapterScore.getFragrance();

                    iconIsSet = true;

                    break; // Foreach loop
                }
            }
            if (!iconIsSet) {
                // Browser not in the authorized list: fall back to the icon and label saved on file
                Bitmap bandaidIcon = BrowsersSelection.getBrowserIconFromFile(context, hackOldStyleQualifiedFlavor);
                if (bandaidIcon != null) {
                    mainIcon.setImageBitmap(bandaidIcon);
                    iconIsSet = true;
                }

                // The label is replaced even without an icon file and may become null, which skips
                // the label merge.
                hackOldStyleQualifiedFlavor = BrowsersSelection.getBrowserLabelFromFile(context, hackOldStyleQualifiedFlavor);
            }
        }
        if (!iconIsSet && mainIcon != null) {
            int iconRes = chapter.getIconDrawable48dp();
            mainIcon.setImageResource(iconRes);
        }

        // Check to see if the run this chapterscore is attached to was finished, even if it was saved
        ImageView overlay = (ImageView) findViewById(R.id.card_score_img_overlay);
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

        // The device and chapter labels are shown if that facet of the results is not uniform
        uniformChapter &= !uniformDevice; // Keep the chapter label when the device label is hidden too

        TextView lastTextView = null;

        TextView chapterTextView = (TextView) findViewById(R.id.card_topbar_text_chapter);
        if (!uniformChapter) {
            String chapterString = chapter.toLocalizedName(context.getResources());
            if (chapter == VChapter.CHAPTER_BROWSER && hackOldStyleQualifiedFlavor != null) {
                // Strips the chapter name from the browser label and re-adds it once; replaceAll
                // takes the chapter name as a regular expression.
                hackOldStyleQualifiedFlavor = hackOldStyleQualifiedFlavor.replaceAll(chapterString, "");
                chapterString = hackOldStyleQualifiedFlavor + " " + chapterString;
                chapterString = chapterString.replaceAll("  ", " ");
            }
            chapterTextView.setText(chapterString);
            lastTextView = chapterTextView;
        } else {
            chapterTextView.setVisibility(View.GONE);
        }
        TextView deviceTextView = (TextView) findViewById(R.id.card_topbar_text_device);
        if (!uniformDevice) {
            String deviceString = mChapterScore.targetAttributes.getPrettyQualifiedName(context);
            deviceTextView.setText(deviceString);
            lastTextView = deviceTextView;
        } else {
            deviceTextView.setVisibility(View.GONE);
        }

        // Apply the common coloring tech to the lastly used field
        if (lastTextView != null) {
            lastTextView.setTextColor(Color.WHITE);
            lastTextView.setBackgroundColor(keyColor);

            // Some extra padding while we're at it, please
            lastTextView.setPadding(lastTextView.getPaddingLeft() + 10,
                                    lastTextView.getPaddingTop(),
                                    lastTextView.getPaddingRight() + 10,
                                    lastTextView.getPaddingBottom());
        }

        // Prepare the subtitle
        mBaseSubtitle = "";
        // A dated score shows its age; an undated score from another device is labeled as an
        // average; an undated score from this device keeps an empty subtitle.
        if (mChapterScore.date != null) {
            String friendlyTimeAgo = HumanUtils.humanFriendlyTimeAgo(context, new Date(), mChapterScore.date);
            if (friendlyTimeAgo != null) {
                mBaseSubtitle = friendlyTimeAgo;
            }
        } else if (!mChapterScore.targetAttributes.getIsThisDevice()) {
            mBaseSubtitle = context.getString(R.string.chapter_name_average);
        }

        // Keep the "incomplete" status
        if (!mChapterScore.isComplete) {
            mBaseSubtitle = context.getString(R.string.chapter_name_incomplete) + " " + mBaseSubtitle;
        }

        // And finally, if we need to prepend one, go for it!
        if (hackOldStyleFragrance != null) {
            mBaseSubtitle = hackOldStyleFragrance + "\n" + mBaseSubtitle;
        }

        setClickable(true);

        // Absorb updates about the sync status of this score
        mChapterScore.addListener(mScoreChangeListener);
        updateSubmissionStatus();
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout container, LayoutInflater factory) {
        // The WebView loads a reference to an internal file we previously saved as part
        // of the scoring process
        ViewHtmlCard.FileWebView webView = new ViewHtmlCard.FileWebView(container.getContext(), null);
        webView.loadDetailsFile(mChapterScore.detailsHtmlFilePath);
        FrameLayout.LayoutParams wcLayPar = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(webView, wcLayPar);
    }

    /**
     * Re-applies the stored subtitle; the null check makes events after disposal do nothing.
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
