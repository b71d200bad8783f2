/*
 * Draws a browser chapter score either as a single number or, when expanded, as a bar chart above
 * that number. Local and cloud scores are set separately, and the local score takes priority for
 * the text. In expanded mode the bar heights are scaled against the BrowserLauncherCard's
 * getMaxScoreDisplayed. A bar gets diagonal stripes when its score's fragrance differs from the
 * current browser config's ChapterFragrance. The colors are static and are loaded by the first
 * instance created.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;

public class BrowserScoreView extends View {

    /**
     * 12 dp in pixels, rounded to the nearest whole pixel; it sets both the text size and the
     * space kept for text above or below the bars.
     */
    public static final int     SMALL_TEXT_HEIGHT_PX = (int)(12 * AniUtils.DP_TO_PIXEL + 0.5f);

    /**
     * Shared by all instances; 0 means not loaded yet, and the constructor loads all three colors
     * together when LOCAL_COLOR is still 0.
     */
    private static int          CLOUD_COLOR = 0;
    private static int          LOCAL_COLOR = 0;
    private static int          STRIPE_COLOR = 0;

    /*
     * When mExpanded is true the system will show
     * the big bar chart, else we just show the
     * human readable text.
     */
    private boolean             mExpanded;

    private VChapterConfig      mCurrentBrowser;
    private BrowserLauncherCard mBrowserLauncherCard;
    private Paint               mTextPaint;
    private ChapterScore        mCloudScore;
    private ChapterScore        mLocalScore;
    private final Paint         mBarPaint = new Paint();
    private String              mText;

    public BrowserScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (LOCAL_COLOR == 0) {
            LOCAL_COLOR = VChapter.CHAPTER_BROWSER.toScoreColor(getResources());
            CLOUD_COLOR = context.getResources().getColor(R.color.CardLauncherBrowserChartCloud);
            STRIPE_COLOR = context.getResources().getColor(R.color.CardLauncherBrowserChartStripe);
        }
        mCloudScore = null;
        mLocalScore = null;
    }

    public ChapterScore getCloudScore() { return mCloudScore; }

    public void setBrowserLauncherCard(BrowserLauncherCard browserLauncherCard) {
        mBrowserLauncherCard = browserLauncherCard;
    }

    public void setLocalScore(ChapterScore score) {
        mLocalScore = score;
        // The text is the rounded local score, for example 1234.6 becomes "1235"; score must not
        // be null.
        setSmallText(String.valueOf(Math.round(score.numericScore)), LOCAL_COLOR, Color.WHITE);
    }

    public void setCloudScore(ChapterScore score) {
        mCloudScore = score;
        // A cloud score sets the text only while no local score exists; a local score set later
        // replaces the text with its own value and color.
        if (mLocalScore == null)
            setSmallText(String.valueOf(Math.round(score.numericScore)), CLOUD_COLOR, Color.WHITE);
    }

    public void setCurrentBrowser(VChapterConfig current) {
        mCurrentBrowser = current;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        invalidate();
    }

    private void setSmallText(String text, int color, int shadowColor) {

        // The paint is built only on the first call, so its color and shadow come from that call;
        // later calls change only the text.
        if (mTextPaint == null) {
            mTextPaint = new Paint();
            mTextPaint.setColor(color);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setSubpixelText(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(SMALL_TEXT_HEIGHT_PX);
            if (shadowColor != 0)
                mTextPaint.setShadowLayer(6.0f, 1.0f, 2.0f, shadowColor);
        }
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {

        super.onDraw(c);

        final int W = getWidth();
        final int H = getHeight();

        // With no room reserved, a bar at the maximum score reaches from the baseline to the very
        // top of the view.
        final int VRoomForBar = 0;

        int CX = W / 2;
        // Text baseline when collapsed: one text height from the top, centered horizontally at CX.
        int BY = SMALL_TEXT_HEIGHT_PX;

        if (mExpanded) {

            // Bars stand on this baseline, which leaves one text height free below it for the
            // number.
            int BRY = H - SMALL_TEXT_HEIGHT_PX;

            c.drawLine(0, BRY, W, BRY, mBarPaint);

            // the text goes below the bar chart baseline
            BY = BRY + SMALL_TEXT_HEIGHT_PX;

            // The baseline and the text position are set before this check, so an expanded view
            // with no scores still shows the line and any text.
            if (mCloudScore == null && mLocalScore == null)
                return;

            if (mBrowserLauncherCard == null) {
                Logger.error("browserLauncherCard not set");
                return;
            }

            if (mCloudScore != null && mLocalScore != null) {

                // Two bars side by side, each W/3 wide: local from W/6 to W/2 and cloud from W/2
                // to 5W/6. For example, W = 300 gives 50..150 and 150..250.
                final int BEVEL_WIDTH = W / 3;

                {
                    int BRX = W / 2;
                    int BLX = W / 6;

                    // Bar height is the score's share of the maximum times the baseline height.
                    // For example, with BRY = 164, a score of 500 against a maximum of 1000 gives
                    // BH = 82 and a top at y = 82. Scores above the maximum draw past the top
                    // edge.
                    int BH = (int) ((mLocalScore.numericScore / mBrowserLauncherCard.getMaxScoreDisplayed()) * (BRY - VRoomForBar));
                    int BTY = BRY - BH;
                    // BBY is always equal to BRY; the cloud bar below reuses it as its own bottom.
                    final int BBY = BTY + BH;

                    mBarPaint.setColor(LOCAL_COLOR);
                    c.drawRect(BLX, BTY, BRX, BBY, mBarPaint);

                    if (mCurrentBrowser != null && !mLocalScore.getFragrance().equals(mCurrentBrowser.ChapterFragrance)) {
                        mBarPaint.setColor(STRIPE_COLOR);
                        // Stripes start at the bar's bottom and step up by BEVEL_WIDTH. Each line
                        // rises BEVEL_WIDTH over the bar's width of BEVEL_WIDTH, so every stripe
                        // is at 45 degrees, and the last one may go up to one step past the bar's
                        // top.
                        for (int y = BBY; y > BTY; y -= BEVEL_WIDTH)
                            c.drawLine(BLX, y, BRX, y - BEVEL_WIDTH, mBarPaint);
                    }

                    BLX = BRX;
                    BRX = BLX + BEVEL_WIDTH;
                    BH  = (int) ((mCloudScore.numericScore / mBrowserLauncherCard.getMaxScoreDisplayed()) * (BRY - VRoomForBar));
                    BTY = BRY - BH;

                    mBarPaint.setColor(CLOUD_COLOR);
                    c.drawRect(BLX, BTY, BRX, BBY, mBarPaint);

                    if (mCurrentBrowser != null && !mCloudScore.getFragrance().equals(mCurrentBrowser.ChapterFragrance)) {
                        mBarPaint.setColor(STRIPE_COLOR);
                        for (int y = BBY; y > BTY; y -= BEVEL_WIDTH)
                            c.drawLine(BLX, y, BRX, y - BEVEL_WIDTH, mBarPaint);
                    }
                }

            } else {
                int col;
                ChapterScore score;
                if (mCloudScore == null) {
                    col = LOCAL_COLOR;
                    score = mLocalScore;
                } else {
                    col = CLOUD_COLOR;
                    score = mCloudScore;
                }

                // A single bar is centered from W/4 to 3W/4; BEVEL_WIDTH matches its width of W/2,
                // so these stripes are also at 45 degrees.
                final int BLX = W / 4;
                final int BBY = BRY;
                final int BRX = BLX + W / 2;
                final int BH = (int) ((score.numericScore / mBrowserLauncherCard.getMaxScoreDisplayed()) * (BBY - VRoomForBar));
                final int BTY = BBY - BH;
                final int BEVEL_WIDTH = W / 2;

                mBarPaint.setColor(col);
                c.drawRect(BLX, BTY, BRX, BBY, mBarPaint);

                if (mCurrentBrowser != null && !score.getFragrance().equals(mCurrentBrowser.ChapterFragrance)) {
                    mBarPaint.setColor(STRIPE_COLOR);
                    for (int y = BBY; y > BTY; y -= BEVEL_WIDTH)
                        c.drawLine(BLX, y, BRX, y - BEVEL_WIDTH, mBarPaint);
                }
            }
        }

        // Nothing is drawn as text until setLocalScore or setCloudScore has set both mText and the
        // paint.
        if (mText != null && mTextPaint != null)
            c.drawText(mText, CX, VRoomForBar + BY, mTextPaint);
    }

}
