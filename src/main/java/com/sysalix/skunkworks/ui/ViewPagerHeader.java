/*
 * Draws a three-label page title strip that follows a pager's scrolling, with an optional progress
 * underline along the bottom edge. A pager reports page names through onViewPagerInitialized and
 * scroll offsets through onViewPagerTransition. The transition handler picks the nearest page and,
 * when that page changes, refills the left, center and right labels with the previous, current and
 * next names. It then lays the labels out by hand from the scroll offset. Tapping a label asks the
 * pager given to setViewPagerForPageSwitching to jump to that label's page, and all text and
 * underline styling is read once from XML attributes.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalix.vellamo.R;

import java.util.ArrayList;

public class ViewPagerHeader extends ViewGroup
                             implements ViewPager.Delegate {
   private final static int DEFAULT_UNDERLINE_HEIGHT_PX = AniUtils.dp2px(16);
   private final static boolean DEFAULT_UNDERLINE_ENABLED = false;
   private final static int DEFAULT_UNDERLINE_COLOR = Color.WHITE;
   private final static int DEFAULT_UNDERLINE_BACK_COLOR = Color.GRAY;
   private final static int DEFAULT_UNDERLINE_ALPHA_MAX = 255;
   private final static int DEFAULT_TEXT_COLOR = Color.BLACK;
   private final static int DEFAULT_TEXT_COLOR_INACTIVE = Color.GRAY;
   private final static int DEFAULT_TEXT_SIZE_PX = AniUtils.dp2px(28);


   /**
    * Minimum gap kept between the center label and its neighbours in updateLabelsPosition; it is
    * raw pixels, not scaled by density.
    */
   private final static int LABEL_LAYOUT_SPACING = 40;
   
   private final int mUnderlineHeight;
   private final boolean mUnderlineEnabled;
   
   private final int mTextColor;
   private final int mTextColorInactive;
   private final int mTextSizePx;
   private final String mFontFamilyName;
   private final boolean mTextAllCaps;
   
   private final Paint mUnderlinePaint;
   private final Paint mUnderlineBackPaint;

   // 0: left, 1: center, 2: right
   private final Label[] mFixedLabels = new Label[] { null, null, null };
   /**
    * Holds the very list passed to onViewPagerInitialized, not a copy, so onViewPagerCleared
    * empties the caller's list as well.
    */
   private ArrayList<String> mNames;
   private int mNamesCount = 0;
   private int mUnderlineAlpha = DEFAULT_UNDERLINE_ALPHA_MAX;
   
   /**
    * Starts at -1 so the first transition with a non-negative page always refills the labels.
    */
   private int mPreviousPage = -1;
   private int mCurrentPage = 0;
   /**
    * mCurrentPx is the horizontal shift of the current page's center from the view's center;
    * mCurrentNx is the fractional page position used by the underline.
    */
   private int mCurrentPx = 0;
   private float mCurrentNx = 0;
   
   private ViewPager mViewPager = null;
   
   public ViewPagerHeader(Context context, AttributeSet attrs) {
      super(context,attrs);

      TypedArray a;
      a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerHeader,
                                         0, 0);

      mUnderlineEnabled =
         a.getBoolean(R.styleable.ViewPagerHeader_underlineEnabled, DEFAULT_UNDERLINE_ENABLED);
      mUnderlineHeight =
         a.getDimensionPixelSize(R.styleable.ViewPagerHeader_underlineHeight, DEFAULT_UNDERLINE_HEIGHT_PX);
      final int underlineColor =
         a.getColor(R.styleable.ViewPagerHeader_underlineColor, DEFAULT_UNDERLINE_COLOR);
      final int underlineBackColor =
            a.getColor(R.styleable.ViewPagerHeader_underlineBackColor, DEFAULT_UNDERLINE_BACK_COLOR);

      mFontFamilyName =
         a.getString(R.styleable.ViewPagerHeader_android_fontFamily);
      mTextColor = a.getColor(R.styleable.ViewPagerHeader_android_textColor, DEFAULT_TEXT_COLOR);
      mTextColorInactive =
         a.getColor(R.styleable.ViewPagerHeader_inactiveTextColor, DEFAULT_TEXT_COLOR_INACTIVE);
      mTextSizePx =
         a.getDimensionPixelSize(R.styleable.ViewPagerHeader_android_textSize, DEFAULT_TEXT_SIZE_PX);
      mTextAllCaps =
         a.getBoolean(R.styleable.ViewPagerHeader_android_textAllCaps, false);
      
      a.recycle();
      
      // The paints exist only when the underline is enabled; onDraw reads them only under the same
      // flag, and setWillNotDraw(true) skips onDraw altogether otherwise.
      if (mUnderlineEnabled) {
         mUnderlinePaint = new Paint();
         mUnderlinePaint.setColor(underlineColor);
         mUnderlineBackPaint = new Paint();
         mUnderlineBackPaint.setColor(underlineBackColor);
         setWillNotDraw(false);
      } else {
         mUnderlinePaint = null;
         mUnderlineBackPaint = null;
         setWillNotDraw(true);
      }

      // Labels are built after every style field is read, because the Label constructor reads
      // those fields from this instance; they are added in slot order left, center, right,
      // matching mFixedLabels.
      for (int idx = 0; idx < 3; ++idx) {
         mFixedLabels[idx] = new Label(context);
         addView(mFixedLabels[idx], new LayoutParams(-1,-1));
      }
      
      // In the layout editor there is no pager, so sample names fill the labels for the preview.
      if (this.isInEditMode()) {
         ArrayList<String> names = new ArrayList<String>();
         names.add("Example One");
         names.add("2nd Example");
         names.add("Example Three");
         onViewPagerInitialized(names);
      }
   }
   
   public void setViewPagerForPageSwitching(ViewPager vp) {
      mViewPager = vp;
   }
   
   // ViewPager.Delegate impl
   @Override
   public void onViewPagerInitialized(ArrayList<String> pageNames) {
      mNames = pageNames;
      mNamesCount = pageNames.size();
      reassignLabelsText();
   }
   
   @Override
   public void onViewPagerCleared() {
      mNames.clear();
      mNamesCount = 0;
      invalidate();
   }
   
   @Override
   public void onViewPagerPageChanged(int pageIdx) {
   }
   
   @Override
   public void onViewPagerTransition(int pageIdx, float nx, int px) {
      final int vpWidth = getWidth();
              
      // Past the halfway point the next page counts as current. With width 1000 and pageIdx 2, px
      // 600 makes page 3 current with mCurrentPx 400, which puts its label 400 px right of center.
      // With px 300, page 2 stays current and mCurrentPx is -300; mCurrentNx is 2 plus nx in both
      // cases.
      if (px > vpWidth/2) {
         mCurrentPage = pageIdx + 1;
         mCurrentPx = vpWidth - px;
         mCurrentNx = (pageIdx + nx);
      } else {
         mCurrentPage = pageIdx;
         mCurrentPx = -px;
         mCurrentNx = (pageIdx + nx);
      }
      
      // Text is reassigned only when the nearest page changes, since setLabel remeasures every
      // label; positions are updated on each call.
      if (mPreviousPage != mCurrentPage) {
         reassignLabelsText();
         mPreviousPage = mCurrentPage;
      }
      updateLabelsPosition(vpWidth);
      
      // Each scroll event restores full opacity and restarts the one-second wait, so the fader
      // only begins once scrolling pauses.
      if (mUnderlineEnabled) {
         mUnderlineAlpha = DEFAULT_UNDERLINE_ALPHA_MAX;
         removeCallbacks(mProgressAlphaFader);
         postDelayed(mProgressAlphaFader, 1000);
      }
   }
   
   /**
    * Each run moves the alpha 10% of the way from its current value toward alphaMin. It reposts
    * itself after 50 ms while the value still changes and is not below alphaMin, and it
    * invalidates only the underline strip.
    */
   private final Runnable mProgressAlphaFader = new Runnable() {
      @Override public void run() {
         if (mUnderlineEnabled) {
            // step the underline alpha towards alphaMin
            int alphaMin = DEFAULT_UNDERLINE_ALPHA_MAX;
            int alpha = (int)((alphaMin) +
                  (mUnderlineAlpha-(alphaMin))*.90);
            if ((alpha != mUnderlineAlpha) && (alpha >= alphaMin)) {
               mUnderlineAlpha = alpha;
               postDelayed(mProgressAlphaFader, 50);

               final int h = getHeight();
               final int t = h - mUnderlineHeight;
               final int w = getWidth();

               postInvalidate(0, t, w, h);
            }
         }
      }
   };
   
   /**
    * Uses the page index stored in the tapped label; nothing happens until a pager has been set.
    */
   private void onPageLabelClicked(int pageIdx) {
      if (mViewPager != null) {
         mViewPager.setCurrentItem(pageIdx);
      }
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // Labels are positioned by hand rather than by a layout pass, so a size change needs a full
      // reposition.
      if (changed) {
         updateLabelsPosition(getWidth());
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (mNamesCount >= 1) {
         if (mUnderlineEnabled) {
            final int vpWidth = getWidth();
            // Each page owns an equal share of the width. With mCurrentNx 1.5, width 900 and three
            // names, the highlight spans 450 to 750, and the back color covers 0–450 and 750–900.
            int progressLeft = (int)(mCurrentNx * vpWidth / mNamesCount);
            int progressRight = (int)((mCurrentNx+1) * vpWidth / mNamesCount);
            
            final int b = getHeight();
            final int t = b - mUnderlineHeight;
            
            mUnderlinePaint.setAlpha(mUnderlineAlpha);
            if (progressLeft > 0) {
               canvas.drawRect(0, t, progressLeft , b, mUnderlineBackPaint);
            }
            canvas.drawRect(progressLeft, t, progressRight, b, mUnderlinePaint);
            if (progressRight < vpWidth) {
               canvas.drawRect(progressRight, t, vpWidth, b, mUnderlineBackPaint);
            }
         }
      }
   }
   
   /**
    * TextView for one slot; it keeps its page index for clicks and its measured size in mW and mH
    * for updateLabelsPosition.
    */
   @TargetApi(14)
   private class Label extends TextView {
      // Index groups the page nav operation with ViewPager
      private int mIdx;
      public int mW = 0;
      public int mH = 0;
      
      public Label(Context c) { 
         super(c);
         // A zero color or size leaves the TextView default in place.
         if (mTextColor != 0) {
            setTextColor(mTextColor);
         }
         if (mTextSizePx != 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePx);
         }
         if ((mFontFamilyName != null) && !mFontFamilyName.isEmpty()) {
            setTypeface(Typeface.create(mFontFamilyName, Typeface.NORMAL));
         }
         // setAllCaps needs API 14, hence the version check and the TargetApi on the class.
         if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(mTextAllCaps);
         }
         setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               // mIdx is read at click time, so a click follows whichever page setLabel last
               // assigned.
               onPageLabelClicked(mIdx);
            }
         });
      }
      
      // And call measure to get the new size
      @SuppressLint("WrongCall")
      public void setLabel(String label, boolean active, int idx) {
         mIdx = idx;
         // Null or empty names hide the label with GONE; reassignLabelsText passes an empty string
         // for slots before the first or after the last page.
         setVisibility((label != null) && !label.isEmpty() ? VISIBLE : GONE);
         
         setText(label);
         setTextColor(
               active ? mTextColor : mTextColorInactive);
         // Both measure specs of 0 mean UNSPECIFIED with no size, so the label measures to its
         // natural text size, which is then cached.
         onMeasure(0, 0);    
         mW = getMeasuredWidth();
         mW += 0;
         mH = getMeasuredHeight();
      }
      
      public void setLeftCenter(int l, int yCenter, int parentHeight ) {
         // Centers the label on yCenter; (mH+1)/2 rounds up, so a 35 px label gets a box from
         // yCenter-18 to yCenter+18.
         int minY = (mH+1)/2;
         layout(l, yCenter-minY, mW+l, yCenter+minY);
      }
   }
   
   /**
    * Slots 0, 1 and 2 show pages current-1, current and current+1, and only the center slot uses
    * the active color. On the first page, slot 0 gets page -1, which is out of range, so its text
    * is empty and it hides.
    */
   private void reassignLabelsText() {
      final int start = mCurrentPage-1;

      for (int idx = 0; idx < 3; ++idx) {
         final int iterPage = start+idx;
         boolean active = (idx == 1);
         String name = "";
         if ((iterPage >= 0) && (iterPage < mNamesCount)) {
            name = mNames.get(iterPage);
         }
         mFixedLabels[idx].setLabel(name, active, iterPage);
      }
   }
   
   /**
    * Places the center label from the scroll offset, then puts the side labels a page width away
    * and pushes them outward to keep LABEL_LAYOUT_SPACING. With width 1000, mCurrentPx -300 and
    * 200 px labels, the center label starts at 100. The left label is clamped to -100, then moved
    * to -141 to clear 60. The right label starts at 1100 and is clamped to 900.
    */
   private void updateLabelsPosition(int pageWidth) {
      final int pageHeight = getHeight();
      final int viewCenter = pageHeight/2;
      Label centerLabel = mFixedLabels[1];
      
      int pageCenterPx = (pageWidth)/2;
      int pageCenterX = pageCenterPx + mCurrentPx;
      
      int centerLabelLeft = pageCenterX - centerLabel.mW/2;
      // The center label may slide at most half a page past the left edge, and its midpoint may
      // not go beyond the right edge.
      if (centerLabelLeft < -pageWidth/2) {
         centerLabelLeft = -pageWidth/2;
      } else if ((centerLabelLeft + centerLabel.mW/2) > pageWidth) {
         centerLabelLeft = pageWidth - centerLabel.mW/2;
      }
      
      centerLabel.setLeftCenter(centerLabelLeft, viewCenter, pageHeight);
      
      int centerLabelRight = centerLabelLeft + centerLabel.mW;
      // From here these two hold the center label's edges widened by the spacing, used as limits
      // for the side labels.
      centerLabelLeft -= LABEL_LAYOUT_SPACING;
      centerLabelRight += LABEL_LAYOUT_SPACING;

      Label leftLabel = mFixedLabels[0];
      int leftLabelLeft = pageCenterX - pageWidth - leftLabel.mW/2;

      // The left label never goes more than half off the left edge, and the spacing rule below
      // wins when both rules apply.
      if (leftLabelLeft < -leftLabel.mW/2) {
         leftLabelLeft = -leftLabel.mW/2;
      }
      if ((leftLabelLeft + leftLabel.mW) >= centerLabelLeft) {
         leftLabelLeft = centerLabelLeft - leftLabel.mW - 1;
      }
      
      leftLabel.setLeftCenter(leftLabelLeft, viewCenter, pageHeight);
      
      Label rightLabel = mFixedLabels[2];
      int rightLabelLeft = pageCenterX + pageWidth - rightLabel.mW/2;
      
      // The right label's midpoint is kept at the right edge at most, but the overlap check after
      // it can still push the label further right.
      if (rightLabelLeft + rightLabel.mW/2 > pageWidth) {
         rightLabelLeft = pageWidth - rightLabel.mW/2;
      }
      if (rightLabelLeft <= centerLabelRight) {
         rightLabelLeft = centerLabelRight + 1;
      }
      rightLabel.setLeftCenter(rightLabelLeft, viewCenter, pageHeight);
   }
}
