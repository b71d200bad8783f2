/*
 * Base for objects that build a group of cards for a CardsContainerList: subclasses create and
 * dispose of the card views, while the maker ID, gravity for new cards and stable-cards flag are
 * fixed at construction and only read back.
 */
package com.sysalix.skunkworks.ui.cards;

import android.content.Context;

import java.util.ArrayList;

public abstract class CardsMakerBase {

   public abstract ArrayList<CardsViewBase> createCards(Context context,
         CardsContainerList containerList, CardsContainerScroller scroller);
   public abstract void disposeCards();
   
   private final int mGravityCompat;
   private final boolean mStableCards;
   private final int mMakerId;
   
   public CardsMakerBase(int makerId, int gravityCompat, boolean stableCards) {
      mMakerId = makerId;
      mGravityCompat = gravityCompat;
      mStableCards = stableCards;
   }
   
   public int getCardsMakerId() {
      return mMakerId;
   }
   
   public int getNewCardsGravity() {
      return mGravityCompat;
   }
   
   public boolean getHasStableCards() {
      return mStableCards;
   }
}
