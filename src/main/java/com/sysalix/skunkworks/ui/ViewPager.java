package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * An extension of support lib's ViewPager that reports its state through delegates.
 *
 * <p>
 * This version of ViewPager can have a delegate (a Delegate for lifecycle and page
 * changes), a scroll delegate (a delegate for continuous normalized scroll updates),
 * and a page change delegate notified of every page selection.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

   private Delegate mDelegate;
   private ScrollDelegate mScrollDelegate;
   private UserPageChangeDelegate mUserPageChangeDelegate;

   private int mPageCount = 0;
   private int mLastState = 0;
   private int mLastPage = 0;
   private float mLastNx = 0;
   private int mLastPx = 0;
   private int mLastSelPage = 0;

   public interface Delegate {

      void onViewPagerInitialized( ArrayList<String> pages );

      void onViewPagerCleared();

      void onViewPagerPageChanged( int page );

      void onViewPagerTransition( int from_page, float nx, int px );

   }

   /**
    * A delegate notified whenever the selected page changes.
    */
   public interface UserPageChangeDelegate {

      void onViewPagerUserChangedPage( int page );
   }

   /**
    * Provides a normalized scroll amount between 0 and 1 across all pages.  The
    * callback rate is the same as Delegate.onViewPagerTransition.
    */
   public interface ScrollDelegate {

      void onViewPagerScrolled( float amount );
   }
   /**
    * Internal listener of the support ViewPager.
    *
    * page, nx, px represent the last 'known' scroll position and offset of the page as we scrolled
    * around.
    */
   private final OnPageChangeListener mPageChangeListener = new OnPageChangeListener() {

      /**
       * Track the last scroll state.
       */
      @Override
      public void onPageScrollStateChanged( int state ) {

         mLastState = state; // track state of last callback
      }

      /**
       * Report the newly selected page to the delegates; when the pager is idle,
       * also report the settled scroll position.
       */
      @Override
      public void onPageSelected( int position ) {

         mLastSelPage = position;

         if ( mDelegate != null ) {

            mDelegate.onViewPagerPageChanged( mLastSelPage );
         }

         if ( mUserPageChangeDelegate != null ) {

            mUserPageChangeDelegate.onViewPagerUserChangedPage( mLastSelPage );
         }

         // When idle, as with a programmatic selection without scrolling, a settled position is
         // reported, so delegates still get a transition callback.
         if ( mLastState == ViewPager.SCROLL_STATE_IDLE ) {

            int nx = 0;

            onPageScrolled( position, (float) nx, 0 );
         }
      }

      /**
       * Record the latest scroll position and forward it to the delegates.
       */
      @Override
      public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

         mLastPage = position;
         mLastNx = positionOffset;
         mLastPx = positionOffsetPixels;

         if ( mDelegate != null ) {

            mDelegate.onViewPagerTransition( mLastPage, mLastNx, mLastPx );
         }

         if ( mScrollDelegate != null ) {

            mPageCount = getAdapter() != null ? getAdapter().getCount() : 0;
            // normalized scroll position, 0-1
            float progress = ( mLastPage + mLastNx ) / (float) ( mPageCount - 1 );
            if ( mPageCount > 1 ) {

               mScrollDelegate.onViewPagerScrolled(progress);
            }
         }

      }
   };

   /**
    * @param context
    * @param attrs
    */
   public ViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);

      // our own listener on the underlying ViewPager.
      super.setOnPageChangeListener( mPageChangeListener );
   }

   /**
    * Assign a delegate to this View
    * @param delegate
    */
   public void setDelegate( Delegate delegate ) {

      // The old delegate is told it is cleared before the replacement gets the current labels,
      // page and scroll position.
      if ( mDelegate != null ) {
         mDelegate.onViewPagerCleared();
      }

      mDelegate = delegate;

      if ( mDelegate != null ) {
         mDelegate.onViewPagerInitialized( getPageLabels() );
         mDelegate.onViewPagerPageChanged( mLastSelPage );
         // update new guy as to where we are.
         mDelegate.onViewPagerTransition( mLastPage, mLastNx, mLastPx );
      }
   }

   /**
    * Set the delegate for the normalized and continuous scroll-state event
    * @param delegate
    */
   public void setScrollDelegate( ScrollDelegate delegate ) {

      mScrollDelegate = delegate;

      if ( mScrollDelegate != null ) {

         // mPageCount is refreshed from the current adapter before computing progress.
         mPageCount = getAdapter() != null ? getAdapter().getCount() : 0;
         float progress = ( mLastPage + mLastNx ) / (float) ( mPageCount - 1 );
         if ( mPageCount > 1 ) {

            mScrollDelegate.onViewPagerScrolled(progress);
         }
      }
   }

   /**
    * Assign a delegate notified of page selection changes.
    * @param delegate
    */
   public void setUserPageChangeDelegate( UserPageChangeDelegate delegate ) {

      mUserPageChangeDelegate = delegate;
   }

   /**
    * Get the page titles as an array: you can insert this into delegate methods for
    * the titles of pages.
    *
    * @return ArrayList containing names of the inserted pager views.
    */
   private ArrayList<String> getPageLabels() {

      PagerAdapter adapter;
      ArrayList<String> names = new ArrayList<String>();

      adapter = getAdapter();

      if ( adapter != null ) {

         mPageCount = adapter.getCount();

         for ( int i = 0; i < mPageCount; ++i ) {

            // Page titles are converted to String, so any CharSequence type is accepted.
            CharSequence title = adapter.getPageTitle(i);
            names.add( title != null ? title.toString() : null );
         }
      }

      return names;
   }

}
