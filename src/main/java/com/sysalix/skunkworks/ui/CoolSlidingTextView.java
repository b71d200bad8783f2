/*
 * A ViewGroup that slides randomly sized, tinted text labels horizontally across its area in
 * endless linear loops, with an optional message line, title image and progress bar placed near
 * the top. Strings passed before the first onLayout are buffered in mDelayedStrings and only
 * animated once real bounds are known. After that, setStrings replaces the labels and addStrings
 * or addStringPosition append to them. Every label reads mLayoutHeight in its constructor, which
 * animateString sets just before creating it. transitionOutAsync fades the whole view and then
 * clear() removes every child before the callback runs.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;

import java.util.ArrayList;
import java.util.List;

public class CoolSlidingTextView extends ViewGroup {
    /**
     * Durations in milliseconds for the whole-view fades started by transitionOutAsync and
     * transitionIn.
     */
    private final static int FADE_OUT_DURATION = 800;
    private final static int FADE_IN_DURATION = 300;

    /**
     * Called once transitionOutAsync has finished; when the view has no handler it is called at
     * once and the view is not cleared.
     */
    public interface OutCallbacks {
        void onCoolSlidingViewCleared();
    }

    /**
     * Bounds of the random label alpha on the 0..255 scale.
     */
    private final static int LABEL_OPACITY_MIN = 48;
    private final static int LABEL_OPACITY_MAX = 240;

    /**
     * Text label whose size, color and opacity are picked at random when it is built, then
     * measured at once so addSlidingLabel can read its size.
     */
    private class Label extends TextView {
        public Label(String text, Context context) {
            super(context);

            // The size is a quarter of mLayoutHeight scaled by 0.5 plus 0.4 times a random draw.
            // For example, a height of 400 and a draw of 0.5 give 0.7 * 100 = 70 px, floored at 10
            // px.
            float textSize = (float)(((0.5 + Numbers.random() * 0.4) * mLayoutHeight / 4));
            if (textSize < 10)
                textSize = 10;

            // Alpha is 48 plus the draw times 192, so a draw of 0.5 gives 144.
            int textAlpha = (int) Math.round(LABEL_OPACITY_MIN + Numbers.random() * (LABEL_OPACITY_MAX - LABEL_OPACITY_MIN));
            int textColor;
            if (isSpecialText1(text)) {
                // this is the Load or Result text
                textAlpha = LABEL_OPACITY_MAX;
                // Texts starting with "Load" or "Resu" are fully opaque, 20% larger and take the
                // theme text color.
                textSize *= 1.2;
                textColor = context.getResources().getColor(R.color.TextColor);
            }
            else {
                // for remaining text
                if (mAlphaMultiplier < 1.0) {
                    // A multiplier below 1 dims the label, and the compound assignment truncates:
                    // 144 * 0.4 becomes 57.
                    textAlpha *= mAlphaMultiplier;
                    // The size is divided by (2 + m) / 3, so m = 0.4 divides by 0.8 and dimmer
                    // labels come out larger.
                    textSize = (int)(textSize / ((2.0 + mAlphaMultiplier) / 3));
                }

                // randomized dark color around hue 184
                float[] hsv = new float[]{
                        (float)(184.0 + 40.0 * Numbers.triangSample()),
                        (float)(0.1 + 0.2 * Numbers.random()), //S - 0.1, 0.3
                        0.1f
                };

                // Value 0.1 keeps every ordinary label dark whatever its hue and saturation.
                textColor = Color.HSVToColor(hsv);
            }

            // Keeps the RGB bits of the color and replaces its alpha byte with textAlpha.
            setTextColor((textColor & 0xFFFFFF) | (textAlpha << 24));
            // Pixel units tie the text size to the view height rather than to screen density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(textSize));
            setText(text);

            // A spec of 0 is UNSPECIFIED with size 0, so the label measures to its natural text
            // size.
            measure(0, 0); //MeasureSpec
        }
    }

    /**
     * Case-sensitive prefix test shared by the Label styling and the fast start in
     * addSlidingLabel.
     */
    private static boolean isSpecialText1(String text) {
        return text.startsWith("Load") || text.startsWith("Resu");
    }

    /**
     * Fractions of height, each set only to a positive value. The min value is the lowest y for a
     * label as a share of mLayoutHeight, and the max value scales the view height into
     * mLayoutHeight.
     */
    private Double mLayoutMinHeightConstraint = null;
    private Double mLayoutMaxHeightConstraint = null;
    private int mLayoutWidth, mLayoutHeight;
    private TextView mUserTextView;
    private ImageView mUserImageView;
    private ProgressBar mUserProgressBar;
    private List<Label> mLabels;
    /**
     * When false, setStrings, addStrings and addStringPosition do nothing.
     */
    private boolean mAnimationsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * Stays true until the first onLayout; while it is true, strings are buffered instead of
     * animated.
     */
    private boolean mWaitTillFirstLayout = true;
    private List<String> mDelayedStrings = null;

    private double mAlphaMultiplier = 1.0;

    public CoolSlidingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAnimations(boolean enable) { mAnimationsEnabled = enable; }

    public void setStringsAlphaMultiplier(double multiplier) { mAlphaMultiplier = multiplier; }

    /**
     * Removes the current labels first. Before the first layout it replaces the buffer, whereas
     * addStrings appends to it.
     */
    public void setStrings(List<String> strings) {
        if (mAnimationsEnabled) {
            if (mLabels != null) {
                for (Label l : mLabels) {
                    l.clearAnimation();
                    removeView(l);
                }
                mLabels = null;
            }

            if (mWaitTillFirstLayout)
                mDelayedStrings = strings;
            else
                animateNewStrings(strings, getWidth(), getHeight());
        }
    }

    public void addStrings(List<String> strings) {
        if (mAnimationsEnabled) {
            if (mWaitTillFirstLayout) {
                if (mDelayedStrings == null)
                    mDelayedStrings = new ArrayList<String>();
                mDelayedStrings.addAll(strings);
            }
            else
                animateStrings(strings, getWidth(), getHeight());
        }
    }

    /**
     * A null position is ignored. Before the first layout the string is buffered without its
     * position, so onLayout spreads it with the others.
     */
    public void addStringPosition(String string, Double y_position) {
        if (y_position == null || (!mAnimationsEnabled)) return;
        if (mWaitTillFirstLayout) {
            if (mDelayedStrings == null)
                mDelayedStrings = new ArrayList<String>();
            mDelayedStrings.add(string);
        }
        else
            animateString(string, getWidth(), getHeight(), 1.0, y_position);
    }

    /**
     * True before any label exists and after clear or setStrings.
     */
    public boolean getIsEmpty() {
        return mLabels == null || mLabels.size() < 1;
    }

    public void setMessage(String string) {
        getUserTextView().setText(string);
        relayoutUserWidgets();
    }

    public void setTitleImageResource(int imageResourceId) {
        getUserImageView().setImageResource(imageResourceId);
        relayoutUserWidgets();
    }

    public void setProgressMax(int max) {
        getUserProgressBar().setMax(max);
    }

    public void setProgressValue(int progress) {
        getUserProgressBar().setProgress(progress);
    }

    /**
     * Null or non-positive arguments leave the earlier value, so a constraint once set is never
     * removed here.
     */
    public void setLayoutHeightConstraint(Double minHeightNorm, Double maxHeightNorm) {
        if (minHeightNorm != null && minHeightNorm > 0)
            mLayoutMinHeightConstraint = minHeightNorm;
        if (maxHeightNorm != null && maxHeightNorm > 0)
            mLayoutMaxHeightConstraint = maxHeightNorm;
    }

    /**
     * Fields are nulled so the lazy getters create fresh widgets on next use. mWaitTillFirstLayout
     * is not reset.
     */
    public void clear() {
        ArrayList<View> views = new ArrayList<View>();

        if (mUserTextView != null) {
            views.add(mUserTextView);
            mUserTextView = null;
        }

        if (mUserImageView != null) {
            views.add(mUserImageView);
            mUserImageView = null;
        }

        if (mUserProgressBar != null) {
            views.add(mUserProgressBar);
            mUserProgressBar = null;
        }

        if (mLabels != null) {
            views.addAll(mLabels);
        }
        mLabels = null;

        for (View view : views) {
            view.clearAnimation();
            removeView(view);
        }
    }

    public void transitionOutAsync(final OutCallbacks callbacks) {
        if (getHandler() == null) {
            Logger.apierror("NULL handler?");
            callbacks.onCoolSlidingViewCleared();
        } else {
            AniUtils.animateFadeOut(this, FADE_OUT_DURATION, new AniUtils.AniCallbacks() {
                @Override
                public void onEnd() {
                    clear();
                    callbacks.onCoolSlidingViewCleared();
                }
            });
        }
    }

    public void transitionIn() {
        AniUtils.animateFadeIn(this, FADE_IN_DURATION, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first layout animates buffered strings and places the user widgets. Later
        // layouts leave all children where their own layout calls put them.
        if (mWaitTillFirstLayout) {
            mWaitTillFirstLayout = false;

            if (mDelayedStrings != null && !mDelayedStrings.isEmpty()) {
                animateNewStrings(mDelayedStrings, r - l, b - t);
                mDelayedStrings = null;
            }

            relayoutUserWidgets();
        }
    }

    private void animateString(String text, int width, int height, double yHintNorm, Double y_pos) {
        if (mLabels == null)
            mLabels = new ArrayList<Label>();

        mLayoutWidth = width;
        // For example, a max constraint of 0.5 and a height of 600 give mLayoutHeight 300.
        mLayoutHeight = mLayoutMaxHeightConstraint != null ? (int) (mLayoutMaxHeightConstraint * height) : height;

        // create a velocity vector
        float maxXSpeed = Math.max(50, Math.min(mLayoutWidth, mLayoutHeight) / 3);
        // The speed is in px per second. For a 300x600 area, maxXSpeed is max(50, 300 / 3) = 100,
        // so vx ranges from 30 to 100 with a random sign.
        float vx = (float) (maxXSpeed * (0.3 + Math.random() * 0.7));
        if (Math.random() > 0.5)
            vx = -vx;
        addSlidingLabel(text, vx, yHintNorm, y_pos);
    }

    private void animateStrings(List<String> strings, int width, int height) {
        if (mLabels == null)
            mLabels = new ArrayList<Label>();

        // The vertical hint spreads the strings evenly: 4 strings get 0.125, 0.375, 0.625 and
        // 0.875.
        for (int n = 0, nCount = strings.size(); n < nCount; ++n)
            animateString(strings.get(n), width, height, (n + 0.5) / nCount, null);
    }

    private void animateNewStrings(List<String> strings, int width, int height) {
        mLabels = new ArrayList<Label>();
        animateStrings(strings, width, height);
    }

    /**
     * Created on first use as white 26 sp text and added as a child.
     */
    private TextView getUserTextView() {
        if (mUserTextView == null) {
            mUserTextView = new TextView(getContext());
            mUserTextView.setTextColor(Color.WHITE);
            mUserTextView.setTextSize(26);
            addView(mUserTextView);
        }
        return mUserTextView;
    }

    private ImageView getUserImageView() {
        if (mUserImageView == null) {
            mUserImageView = new ImageView(getContext());
            addView(mUserImageView);
        }
        return mUserImageView;
    }

    private ProgressBar getUserProgressBar() {
        if (mUserProgressBar == null) {
            // The horizontal style comes from the default style attribute argument.
            mUserProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            addView(mUserProgressBar);
            relayoutUserWidgets();
        }
        return mUserProgressBar;
    }

    /**
     * Before the first layout the width and height are 0, which is why onLayout calls this again.
     */
    private void relayoutUserWidgets() {
        final int W = getWidth();
        final int H = getHeight();

        int pbTop = 0;

        if (mUserTextView != null) {
            mUserTextView.measure(
                MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(H, MeasureSpec.UNSPECIFIED));

            int tw = mUserTextView.getMeasuredWidth(), th = mUserTextView.getMeasuredHeight();
            // Centered horizontally and vertically centered on H/16, but at least 10 px from the
            // top. For example, H 800 and th 40 give 50 - 20 = 30.
            int l = (W - tw) / 2, t = Math.max(10, H * 1 / 16 - th / 2);
            mUserTextView.layout(l, t, l + tw, t + th);
            // The progress bar is to go 8 px below the text.
            pbTop = t + th + 8;
        }

        if (mUserImageView != null) {
            mUserImageView.measure(
                MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(H, MeasureSpec.UNSPECIFIED));

            int tw = mUserImageView.getMeasuredWidth(), th = mUserImageView.getMeasuredHeight();
            // The image uses the same top as the text, so when both exist they overlap and pbTop
            // ends up below the image.
            int l = (W - tw) / 2, t = Math.max(10, H * 1 / 16 - th / 2);
            int r = l + tw;
            mUserImageView.layout(l, t, r, t + th);
            pbTop = t + th + 8;
        }

        if (mUserProgressBar != null) {
            // An exact width of W - 80 leaves a 40 px margin on each side once centered.
            mUserProgressBar.measure(
                MeasureSpec.makeMeasureSpec(W - 80, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(H, MeasureSpec.UNSPECIFIED));

            int tw = mUserProgressBar.getMeasuredWidth(), th = mUserProgressBar.getMeasuredHeight();
            if (th > 16)
                th = 16;

            int l = (W - tw) / 2, r = l + tw;
            // Below the text or image the bar is th px tall, capped at 16. With neither present it
            // spans the full width, 8 dp from the top and 16 dp tall.
            if (pbTop > 0) {
                int b = pbTop > 0 ? pbTop + th : Math.min(H - 10, H * 7 / 8 + th / 2);
                int t = b - th;
                mUserProgressBar.layout(l, t, r, b);
            } else {
                int t = AniUtils.dp2px(8), b = t + AniUtils.dp2px(16);
                mUserProgressBar.layout(0, t, W, b);
            }
        }
    }

    private void addSlidingLabel(String text, float vx, double yHintNorm, Double y_pos) {
        Label label = new Label(text, getContext());
        addView(label);
        mLabels.add(label);

        // Special texts start right at the edge instead of at a random distance off-screen.
        boolean fastStart = isSpecialText1(text);
        boolean hackIsChapter = text.startsWith("BROWSER") || text.startsWith("Browser") || text.startsWith("METAL") || text.startsWith("Metal")
                || text.startsWith("MULTI") || text.startsWith("Multi") || text.endsWith("CORE") || text.endsWith("Core");
        // Texts that look like section names are forced to travel leftward and also start at once.
        if (hackIsChapter && vx > 0.0f) {
            vx = -vx;
            fastStart = true;
        }

        int lWidth = label.getMeasuredWidth(), lHeight = label.getMeasuredHeight();
        // The hint maps to 10%–100% of the free height, plus jitter of half a label height times
        // triangSample. For example, height 400, label 40 and hint 0.5 give 0.55 * 360 = 198
        // before jitter.
        int y = (int)((0.1 + 0.9 * yHintNorm) * (mLayoutHeight - lHeight) + Numbers.triangSample() / 2.0 * lHeight);
        // An explicit position overrides the hint as a fraction of the free height.
        if (y_pos != null)
            y = (int)((mLayoutHeight - lHeight) * y_pos);
        if (mLayoutMinHeightConstraint != null && y < mLayoutHeight * mLayoutMinHeightConstraint)
            y = (int)(mLayoutHeight * mLayoutMinHeightConstraint);
        // With fastLoad 0 a label starts just past the edge; with 1 it starts up to one more label
        // width farther out, so entries are staggered.
        float fastLoad = fastStart ? 0.0f : 1.0f;

        int xStop, xStart;
        // Rightward labels run from left of 0 to the right edge; leftward ones run from the right
        // edge to one label width past 0.
        if (vx > 0) {
            xStop = mLayoutWidth;
            xStart = (int) (-lWidth * (1.0 + fastLoad * Numbers.random()));
        } else {
            xStop = -lWidth;
            xStart = (int) (mLayoutWidth + lWidth * (fastLoad * Numbers.random()));
        }

        // time = distance / speed :)
        int duration = (int) (1000 * (xStop - xStart) / vx);

        // The label is laid out at its start point; the animation only shifts where it is drawn.
        label.layout(xStart, y, xStart + lWidth, y + lHeight);

        TranslateAnimation ani = new TranslateAnimation(0, xStop - xStart, 0, 0);
        ani.setDuration(duration);
        // Each repeat jumps back to xStart, giving an endless scroll.
        ani.setRepeatCount(Animation.INFINITE);
        ani.setInterpolator(new LinearInterpolator());

        label.startAnimation(ani);
    }
}
