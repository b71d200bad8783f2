package com.sysalix.skunkworks.ui.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The ScrollView holding a CardsContainerList. One view inside it can be made to scroll at a
 * speed relative to the cards (parallax): a relative speed of -0.5 moves it on screen at half the
 * scroll distance, 0 moves it with the cards.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CardsContainerScroller extends ScrollView {

   private View mRelativeSpeedView;
   private double mRelativeSpeed;

   public CardsContainerScroller(Context context) {
      super(context);
   }

   public CardsContainerScroller(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public CardsContainerScroller(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   /**
    * Makes view (a descendant) follow the scroll at relativeSpeed with respect to the cards; a
    * null view drops the previous one, which is put back in place.
    */
   public void setScrollViewAtRelativeSpeed(View view, double relativeSpeed) {
      // The old view is no longer updated, so it is put back before being dropped.
      if (mRelativeSpeedView != null && mRelativeSpeedView != view) {
         mRelativeSpeedView.setTranslationY(0);
      }
      mRelativeSpeedView = view;
      mRelativeSpeed = relativeSpeed;
      applyRelativeSpeed();
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // Runs on every scroll change so the view keeps following the cards.
      applyRelativeSpeed();
   }

   private void applyRelativeSpeed() {
      if (mRelativeSpeedView != null) {
         // For example, with relative speed -0.5 and scrollY 200, the translation is +100. The
         // content has moved up 200, so the view moves up only 100 on screen.
         mRelativeSpeedView.setTranslationY((float)(-mRelativeSpeed * getScrollY()));
      }
   }
}
