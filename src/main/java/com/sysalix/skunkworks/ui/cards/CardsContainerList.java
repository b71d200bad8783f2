/*
 * Stacks card views vertically and keeps, for each card maker ID, an ordered list of the cards
 * that maker added, so one maker's cards can be replaced or cleared without touching the others.
 * Cards enter through addCard or addCards, which set fresh layout params and margins before adding
 * the view at the start or end of the whole container. animateNextTransition snapshots card
 * positions and, on the next pre-draw after a layout change, animates moved and new views. When
 * swiping is enabled in XML, touch events are shared between normal view handling and a
 * SwipeHelper that lets dismissible cards be swiped sideways.
 */
package com.sysalix.skunkworks.ui.cards;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.android.systemui.SwipeHelper;
import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CardsContainerList extends LinearLayout {
   /**
    * Duration in ms for new cards and labels appearing in animateNextTransition.
    */
   private final static int DEFAULT_BASECARD_APPEAR_DURATION = 500;
   private final static boolean DEFAULT_ENABLE_SWIPING = false;
   
   private final SwipeHelper mSwipeHelper;
   /**
    * True while the swipe helper is tracking a card but has not yet claimed the gesture;
    * onTouchEvent then keeps offering events to the helper's intercept path.
    */
   private boolean mSwipeHelperDispatchToInterceptor;
   
   private final int mDimenMarginPx;
   private final int mDimenLeftSupersededMarginPx;
   /**
    * Maps a maker ID to its cards in the order that maker added them; the container's overall view
    * order is not stored here.
    */
   private final ArrayMap<Integer,ArrayList<Entry>> mEntrieslistsByMaker;
   
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   public CardsContainerList(Context context, AttributeSet attrs) {
      super(context, attrs);
      setOrientation(VERTICAL);
      
      mEntrieslistsByMaker = new ArrayMap<Integer,ArrayList<Entry>>();
      
      boolean enableCardsSwiper = DEFAULT_ENABLE_SWIPING;
      TypedArray a;
      a = context.obtainStyledAttributes(attrs, R.styleable.CardsContainerList,
                                         0, 0);
      enableCardsSwiper =
            a.getBoolean(R.styleable.CardsContainerList_enableSwiping, enableCardsSwiper);
      a.recycle();
      
      //Fill out members
      Resources r = context.getResources();
      mDimenMarginPx = (int)r.getDimension(R.dimen.CardMargin);
      mDimenLeftSupersededMarginPx =
            (int)r.getDimension(R.dimen.CardMarginSuperseded);
      
      // Only CHANGING is animated, so additions and removals change the layout without the
      // built-in appear and disappear effects.
      if (android.os.Build.VERSION.SDK_INT >=
             android.os.Build.VERSION_CODES.JELLY_BEAN) {     
         final LayoutTransition transition = new LayoutTransition();
         transition.disableTransitionType(LayoutTransition.APPEARING);
         transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
         transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
         transition.enableTransitionType(LayoutTransition.CHANGING);
         transition.disableTransitionType(LayoutTransition.DISAPPEARING);
         
         setLayoutTransition(transition);
      }

      final float densityScale = getResources().getDisplayMetrics().density;
      final float pagingTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();

      // Without swiping, mSwipeHelper is null and both touch methods fall back to the LinearLayout
      // handling.
      if (enableCardsSwiper) {
         mSwipeHelper = new SwipeHelper(SwipeHelper.X,
                                        mCardsSwiperCallbacks, densityScale, pagingTouchSlop);
         mSwipeHelper.setMinAlpha(0.1f);
         mSwipeHelperDispatchToInterceptor = true;
      } else {
         mSwipeHelper = null;
         mSwipeHelperDispatchToInterceptor = false;
      }
   }
   
   /**
    * Returns how many cards were added, 0 for a null list. The snapshot is taken before any view
    * is added so that it records the old positions.
    */
   public int addCards(ArrayList<CardsViewBase> cards,
         int cardsMakerId, int gravity, boolean animated) {
      int count = 0;
      if (cards != null) {
         if (animated) {
            animateNextTransition();
         }
         
         for (CardsViewBase iter : cards) {
            addCard(iter, cardsMakerId, gravity);
            ++count;
         }
      }
      return count;
   }
   
   /**
    * START puts the card first in both its maker's list and the whole container, ahead of other
    * makers' cards; END appends to both. Layout params are replaced before relayoutCard, which
    * needs LinearLayout params to set margins.
    */
   public void addCard(CardsViewBase card, int cardsMakerId, int gravity) {
      Logger.apiAssert(((gravity == Gravity.END) || (gravity == Gravity.START)),
                       "can just add to the start or end");

      Entry e = new Entry();
      e.card = card;
      ArrayList<Entry> entriesList = mEntrieslistsByMaker.get(cardsMakerId);
      if (entriesList == null) {
         entriesList = new ArrayList<Entry>();
         mEntrieslistsByMaker.put(cardsMakerId, entriesList);
      } 
      if (gravity == Gravity.START) {
         entriesList.add(0, e);
      } else if (gravity == Gravity.END) {
         entriesList.add(e);
      }
      
      card.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
      
      relayoutCard(card);
      if (gravity == Gravity.START) {
         addView(card, 0);
      } else if (gravity == Gravity.END) {
         addView(card);
      }
   }
   
   /**
    * Searches every maker's list by identity and removes each matching entry along with its view,
    * stopping after the first list that held the card. A card in no list stays in place even if it
    * is a child view.
    */
   public void removeCard(CardsViewBase card) {
      boolean found = false;
         
      cardMakers_Loop:
         for (ArrayList<Entry> entries : mEntrieslistsByMaker.values()) {
            Iterator<Entry> entryIt = entries.iterator();
            while (entryIt.hasNext()) {
               Entry entry = entryIt.next();
               if (entry.card == card) {
                  entryIt.remove();
                  found = true;
                  removeView(card);
               }
            }
            
            if (found) {
               break cardMakers_Loop;
            }
         }
      
   }
   
   /**
    * Not animated, and the maker's cards end up at the end of the container after other makers'
    * cards, whatever position they held before.
    */
   public void replaceCards(ArrayList<CardsViewBase> cards, int cardsMakerId) {
      clearCards(cardsMakerId);
      addCards(cards, cardsMakerId, Gravity.END, false);
   }
   
   /**
    * Removes every child view, including any not added through addCard.
    */
   public void clearCards() {
      mEntrieslistsByMaker.clear();
      removeAllViews();
   }
   
   /**
    * An unknown maker ID is ignored; other makers' cards stay where they are.
    */
   public void clearCards(int cardsMakerId) {
      ArrayList<Entry> entriesList =
            mEntrieslistsByMaker.get(cardsMakerId);
      if (entriesList != null) {
         for (Entry e : entriesList) {
            removeView(e.card);
         }
         mEntrieslistsByMaker.remove(cardsMakerId);
      }
   }
   
   /**
    * Must be called before the layout change it should animate, and only CardsViewBaseCard tops
    * are recorded. The listener runs once, on the next pre-draw when the new positions are known,
    * and returns true so that frame still draws.
    */
   public void animateNextTransition() {
      final ArrayMap<View,Integer> previousBaseCards =
            new ArrayMap<View,Integer>();
      
      final int childCount = getChildCount();
      for (int idx = 0; idx < childCount; ++idx) {
         final View view = getChildAt(idx);
         if (view instanceof CardsViewBaseCard) {
            previousBaseCards.put(view, view.getTop());
         }
      }
      getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
               @Override
               public boolean onPreDraw() {
                  getViewTreeObserver().removeOnPreDrawListener(this);

                  // Start offset (ms) used to stagger newly appearing views
                  int remainingLabelIdx = 50;
                  for (int idx = 0, l = getChildCount(); idx < l; ++idx) {
                     final View view = getChildAt(idx);
                     // A card that existed before starts at its old spot and slides to its new
                     // one. An old top of 300 and a new top of 420 give a delta of -120, a 250 ms
                     // move from 120 px above down to the final place.
                     if (previousBaseCards.containsKey(view)) {
                        int delta = previousBaseCards.get(view) - view.getTop();
                        previousBaseCards.remove(view);
                        Animation ani =
                              new TranslateAnimation(0, 0, delta, 0);
                        ani.setDuration(250);
                        view.startAnimation(ani);
                     } else {
                        // Views missing from the snapshot count as new, and each one adds 40 ms to
                        // the start offset, so successive new views get 50, 90 and 130. A card is
                        // passed an x-offset equal to its width plus its gap to the container's
                        // right edge: a 600 px card ending at 640 in a 680 px container gets 640.
                        if (view instanceof CardsViewBaseCard) {
                           AniUtils.animateIn(view, view.getWidth() +
                                 (getWidth()-view.getRight()),
                                 0, DEFAULT_BASECARD_APPEAR_DURATION,
                                 remainingLabelIdx, true, null);
                        } else if (view instanceof CardsViewBaseLabel) {
                           AniUtils.animateFadeIn(view,
                                 DEFAULT_BASECARD_APPEAR_DURATION, null);
                        }
                     remainingLabelIdx += 40;
                     }
                     

                  }
                  return true;
               }
            });
   }

   /**
    * Margins are rebuilt from scratch on each call, so repeated calls do not pile up. Attribute 1
    * gives left and right margins and attribute 2 a bottom margin, while the top margin is always
    * 0. The card's own CardLayoutParams are applied next, and the superseded margin is added last
    * on top of them.
    */
   public void relayoutCard(CardsViewBase card) {
      LinearLayout.LayoutParams layoutParams =
            (LinearLayout.LayoutParams)card.getLayoutParams();
      if (layoutParams == null) {
         Logger.apierror("card layoutParams are wrong. fix this");
         return;
      }
      
      final boolean isMarginH =
            card.getCardAttributeSet(1);
      final boolean isMarginV =
            card.getCardAttributeSet(2);
      final int marginH = isMarginH ? mDimenMarginPx : 0;
      final int marginV = isMarginV ? mDimenMarginPx : 0;
      
      layoutParams.leftMargin = marginH;
      layoutParams.topMargin = 0;
      layoutParams.rightMargin = marginH;
      layoutParams.bottomMargin = marginV;
      
      CardsViewBase.CardLayoutParams clp = card.getCardLayoutParams();
      if (clp != null) {
         clp.addTo(layoutParams);
      }
      // superseded cards get an extra left margin
      boolean isLeftLabel =
            card.getCardAttributeSet(4);
      if (isLeftLabel) {
         layoutParams.leftMargin += mDimenLeftSupersededMarginPx;
      }
   }

   @Override
   public void removeView(View view) {
      super.removeView(view);
      if (getChildCount() > 0) {
      }
   }
   
   private final SwipeHelper.Callback mCardsSwiperCallbacks =
         new SwipeHelper.Callback() {
            @Override
            public boolean canChildBeDismissed(View view) {
               // Only CardsViewBase children with attribute 16 set can be swiped away.
               boolean result = false;
               
               if (view instanceof CardsViewBase) {
                  result = ((CardsViewBase)view).getCardAttributeSet(16);
               }
               
               return result;
            }
            @Override
            public View getChildAtPosition(MotionEvent ev) {
               // Returns the first visible CardsViewBaseCard whose vertical span contains the
               // touch y. Bounds are inclusive, so a y on a shared edge picks the upper card;
               // labels and gaps return null, so no swipe starts there.
               final int touchY = (int)ev.getY();
               for (int i = 0, l = getChildCount(); i < l; ++i) {
                  final View child = getChildAt(i);
                  if ((touchY >= child.getTop()) && (touchY <= child.getBottom()) &&
                        (child.getVisibility() != GONE) &&
                        (child instanceof CardsViewBaseCard)) {
                     return child;
                  }
               }
               return null;
            }
            @Override
            public View getChildContentView(View view) {
               return view;
            }
            @Override
            public void onBeginDrag(View v) {
            }
            @Override
            public void onChildDismissed(View view) {
               // The container does not remove the view here; what follows a swipe is left to the
               // card's onCardSwiped.
               if (view instanceof CardsViewBase) {
                  ((CardsViewBase)view).onCardSwiped();
               }
            }
            @Override
            public void onDragCancelled(View v) {
            }
         };
         
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      final boolean result;
      
      if (mSwipeHelper == null) {
         result = super.onInterceptTouchEvent(ev);
      } else {
         // The helper sees every event first. If it has a card under the finger but has not
         // claimed the gesture, the flag makes onTouchEvent keep asking it to intercept.
         final boolean swipeTouch = mSwipeHelper.onInterceptTouchEvent(ev);
         final boolean curView = mSwipeHelper.getHasCurView();
         mSwipeHelperDispatchToInterceptor = !swipeTouch && curView;

         result = swipeTouch || super.onInterceptTouchEvent(ev);
      }
      return result;
   }

   @SuppressLint("ClickableViewAccessibility")
   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      boolean result = true;
      
      if (mSwipeHelper == null) {
         result = super.onTouchEvent(ev);
      } else {
         // While the flag holds, events go to the helper's intercept method. If the helper still
         // has a card and has not claimed the gesture, the event is consumed here and nothing else
         // handles it; once it claims or loses the card, the flag clears.
         if (mSwipeHelperDispatchToInterceptor) {
            final boolean wasIntercept = mSwipeHelper.onInterceptTouchEvent(ev);
            mSwipeHelperDispatchToInterceptor = !wasIntercept;
            final boolean curView = mSwipeHelper.getHasCurView();
            
            mSwipeHelperDispatchToInterceptor =
                  curView ? mSwipeHelperDispatchToInterceptor : false;
            
            if (mSwipeHelperDispatchToInterceptor) {
               return result;
            }
         }
         // The helper's onTouchEvent runs only while it has a current card; otherwise, or if it
         // declines, the LinearLayout handling decides.
         final boolean swipeTouch = mSwipeHelper.getHasCurView() ?
               mSwipeHelper.onTouchEvent(ev) : false;
               result = swipeTouch || super.onTouchEvent(ev);
      }

      return result;
   }
   
   /**
    * One tracked card; removeCard matches entries by reference.
    */
   private static class Entry {
      CardsViewBase card;
   }
}
