package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sysalix.skunkworks.utils.Logger;

import java.util.ArrayList;

/**
 * This class supports the setup of several sibling views in this ViewGroup, and the ability
 * to switch between them immediately, or via some animation mechanism.  This class ONLY
 * makes sense when it has child views.
 */
public class SwViewSwitcherLayout extends RelativeLayout implements ViewGroup.OnHierarchyChangeListener {

   /**
    * The list is created lazily on the first child add. It stays in add order, which defines the
    * index used by switchToView.
    */
   private ArrayList<View> mSwitchableViews;
   private View mVisible;

   /**
    * Simply add new views to the inflated group via the built-in mechanism: just
    * make sure the new views' parent is this ViewGroup.
    *
    * @param context
    * @param attrs
    */
   public SwViewSwitcherLayout(Context context, AttributeSet attrs) {

      super(context, attrs);

      mSwitchableViews = null;    // nothing added yet.
      mVisible = null; // no views present

      this.setOnHierarchyChangeListener(this);		// catch when our subviews are added or removed so we can update our list.
   }

   /**
    * HierarchyChange notification. do careful life cycle management.
    */
   @Override
   public void onChildViewAdded(View parent, View child) {

      // XXX: Parent must be us.
      if ( mSwitchableViews == null ) {
         mSwitchableViews = new ArrayList<View>();
      }

      // A duplicate add is logged and ignored, so the view keeps its original index and
      // visibility.
      if ( mSwitchableViews.contains(child) ) {

         Logger.apierror("SwViewSwitcherLayout.onChildViewAdded: already there. skipping.");
      }
      else
      {
         mSwitchableViews.add(child);

         // Only the first child is shown. Every later child starts GONE.
         boolean isFirst = ( mSwitchableViews.size() == 1 );
         child.setVisibility( isFirst ? View.VISIBLE : View.GONE );
         if ( isFirst )
            mVisible = child;
      }
   }

   /**
    * HierarchyChange notification. Get rid of us as needed.
    */
   @Override
   public void onChildViewRemoved(View parent, View child) {
      // Removing the visible child leaves no view visible until the next switchToView.
      mSwitchableViews.remove(child);
      if ( mVisible == child )
      {
         mVisible = null;
      }
   }

   /**
    * Make the view at the given index the visible one.
    *
    * @param idx   0-based index, in the order the views were added to this layout.
    * @param animated     whether to animate the transition
    * @param offs         delay offset for the animations
    * @param dontMoveOut  if true, the currently visible view is animated out without moving
    * @return true if the visible view changed
    */

   public boolean switchToView( int idx, boolean animated, int offs, boolean dontMoveOut ) {

      // An index out of range, or the already visible index, gives no change and a false result.
      View new_active = getViewAt( idx );
      boolean result = false;

      if ( new_active != null && new_active != mVisible ) {

         int h = getHeight();

         if ( mVisible != null ) {

            if ( animated ) {

               // hide the currently visible view before doing a slider transition
               // XXX: Expecting only two views. maybe fix later
               int hide = h;
               // With dontMoveOut, the outgoing view animates with zero displacement.
               if ( dontMoveOut )
                  hide = 0;

               if ( idx == 0 ) {

                  AniUtils.animateOut( mVisible, 0, -hide, 600, offs+0 );
               }
               else {

                  AniUtils.animateOut( mVisible, 0, hide, 300, offs+150 );
               }
            }
            else{
               mVisible.setVisibility( View.GONE );
            }
         }

         if ( animated ) {

            if ( idx == 0 ) {

               AniUtils.animateIn( new_active, 0, h, 300, offs+0, false, null);
            }
            else {

               AniUtils.animateIn( new_active, 0, -h, 500, offs+0, false, null );
            }
         }
         else{
            new_active.setVisibility( View.VISIBLE );
         }

         mVisible = new_active;	// the new view is now the visible one
         result = true;
      }

      return result;
   }

   public int getViewCount() {
      return mSwitchableViews != null ? mSwitchableViews.size() : 0;
   }

   private View getViewAt( int idx ) {
      return ( mSwitchableViews != null && idx >= 0 && idx < mSwitchableViews.size() ) ? mSwitchableViews.get(idx) : null;
   }
}
