package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.sysalix.skunkworks.utils.Logger;

import java.util.ArrayList;

/**
 * This is a simple non-modal view overlay, similar to the sort of map "Legend"
 * that you'd find in a paper map.  This "Legend" is non-interactive: a single
 * touch anywhere on it fades it out and removes it.
 *
 * This view can be used as an overlay over other views, so its layout
 * has to consider the position of each anchor view within the parent of this
 * overlay, walking up through all the intermediate ancestors (the anchor's
 * immediate parent is not necessarily the common ancestor).  Since this view
 * overlays other views, it is not notified when those views change position.
 */
public class SwLegendOverlay extends ViewGroup implements View.OnClickListener {

   /**
    * Anchor codes select where an item sits relative to its anchor view in onLayout. Any other
    * value falls to the default case, which puts the item's top-left at the anchor's top-left.
    */
   private static final int ANCHOR_TOP_RIGHT         = 0;
   private static final int ANCHOR_TOP               = 1;
   private static final int ANCHOR_TOP_ALIGNED       = 2;
   private static final int ANCHOR_TOP_LEFT          = 3;
   private static final int ANCHOR_RIGHT             = 4;
   private static final int ANCHOR_RIGHT_ALIGNED     = 5;
   private static final int ANCHOR_CENTER            = 6;
   private static final int ANCHOR_LEFT              = 7;
   private static final int ANCHOR_LEFT_ALIGNED      = 8;
   private static final int ANCHOR_BOTTOM_RIGHT      = 9;
   private static final int ANCHOR_BOTTOM            = 10;
   private static final int ANCHOR_BOTTOM_ALIGNED    = 11;
   private static final int ANCHOR_BOTTOM_LEFT       = 12;

   /**
    * Fade durations in milliseconds, passed to AniUtils when showing and dismissing the overlay.
    */
   private static final int FADE_IN_DURATION         = 333;
   private static final int FADE_OUT_DURATION        = 333;


   /**
    *  Used to inform the listener that the user has dismissed this legend.
    */
   public interface Listener {

      void onLegendDismissed();

   }

   private Listener mListener = null;

   public void setListener( Listener listener ) {
      mListener = listener;
   }

   /*
    * Container for a single anchored view of the legend.
    */
   @SuppressLint("ViewConstructor")
   private static class LegendItem extends ViewGroup {

      private final int     mAnchorLocation;
      private final PointF  mOffset;
      private View          mViewSharingCommonAncestor;

      public LegendItem( View anchorToView, View anchoredView, int anchorLocation, PointF offset, SwLegendOverlay overlay ) {

         super( overlay.getContext() );

         // The anchor may be null here. It is replaced by the overlay after the view has been
         // adopted.
         mViewSharingCommonAncestor = anchorToView;
         mAnchorLocation            = anchorLocation;
         mOffset                    = offset;

         // decouple image from it's container, so we can make our own.
         if ( anchoredView.getParent() != null && anchoredView.getParent() instanceof ViewGroup ){
            ((ViewGroup) anchoredView.getParent()).removeView(anchoredView);
         }

         this.addView( anchoredView );


         if ( mViewSharingCommonAncestor == null )  // default anchorage is the overlay itself.
         {
            mViewSharingCommonAncestor = overlay;
         }
      }

      @Override
      protected void onLayout( boolean changed, int l, int t, int r, int b ) {

         // Every child is placed at 0,0 with its measured size. Extra children overlap instead of
         // tiling.
         final int count = getChildCount();
         int index;
         // lay out the parts
         for( index = 0; index < count; ++index )
         {
            View child = getChildAt( index );

            child.layout( 0, 0, child.getMeasuredWidth(), child.getMeasuredHeight() );
         }
      }

      @Override
      protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

         int totalWidth = 0;
         int totalHeight = 0;

         final int count = getChildCount();

         for( int index = 0; index < count; ++index )
         {
            View child = getChildAt( index );

            child.measure( widthMeasureSpec, heightMeasureSpec );

            totalWidth += child.getMeasuredWidth();
            totalHeight += child.getMeasuredHeight();
         }

         setMeasuredDimension( totalWidth, totalHeight );
      }
   }

   /**
    *
    * @param context  A Context object for this view
    * @param attrs    standard
    */
   public SwLegendOverlay( Context context, AttributeSet attrs ) {

      super( context, attrs );

      mListener = null;

      setOnClickListener(this);
      setWillNotDraw( true );
   }

   /**
    * Add an image to the list of items being displayed by this overlay, returning
    * a token that can be used to uniquely reference the item.
    *
    * This variant of the method uses a zero offset for the item.
    *
    * @param anchorTo        The view to which the created LegendItem will be anchored to in the parent view
    * @param imageResourceId An identifier for the resource (Drawable) being displayed
    * @param anchor          The location of the LegendItem anchored to 'anchorTo'
    * @return                view object representing the overlay item.
    */
   public LegendItem addImageItem( View anchorTo, int imageResourceId, int anchor ) {

      ImageView imgView = new ImageView( getContext() );

      imgView.setImageResource(imageResourceId);

      // A zero offset leaves the position exactly as the anchor code computes it.
      LegendItem litem = new LegendItem( anchorTo, imgView, anchor, new PointF(0,0), this );

      this.addView( litem );

      return litem;
   }

   /**
    * Add an image to the list of items being displayed by this overlay, returning
    * a token that can be used to uniquely reference the item.
    *
    * @param anchorTo        The view to which the created LegendItem will be anchored to in the parent view
    * @param imageResourceId An identifier for the resource (Drawable) being displayed
    * @param anchor          The location of the LegendItem anchored to 'anchorTo'
    * @param offset          An (x,y) offset in pixels used as a "delta" to the calculated default position.
    * @return  Handle to the inserted LegendItem.
    */
   public LegendItem addImageItem( View anchorTo, int imageResourceId, int anchor, PointF offset ) {

      ImageView imgView = new ImageView( getContext() );

      imgView.setImageResource(imageResourceId);

      LegendItem litem = new LegendItem( anchorTo, imgView, anchor, offset, this );

      this.addView( litem );

      return litem;
   }

   /**
    * Add a generic view to the list of views being displayed by this overlay, returning
    * a token that can be used to uniquely reference the item.
    *
    * This variant of the method uses a zero offset for the item.
    *
    * @param anchorView      The View to which the location of the overlay item is to be anchored
    * @param view            A generic view that can be a custom Viewgroup
    * @param anchor          The location of the LegendItem anchored to 'anchorView'
    * @return                view object representing the overlay item, or null if view is null.
    */
   public LegendItem addViewItem( View anchorView, View view, int anchor ) {

      // A null view adds nothing and returns null, which keeps the LegendItem constructor from
      // dereferencing it.
      LegendItem litem = null;

      if ( view != null )
      {
         litem = new LegendItem( anchorView, view, anchor, new PointF(0,0), this );

         this.addView( litem );
      }

      return litem;
   }

   /**
    * Add a generic view to the list of views being displayed by this overlay, returning
    * a token that can be used to uniquely reference the item.
    *
    * @param anchorView      The View to which the location of the overlay item is to be anchored
    * @param view            A generic view that can be a custom Viewgroup
    * @param anchor          The location of the LegendItem anchored to 'anchorView'
    * @param offset          An (x,y) offset in pixels used as a "delta" to the calculated default position.
    * @return                view object representing the overlay item, or null if view is null.
    */
   public LegendItem addViewItem( View anchorView, View view, int anchor, PointF offset ) {
      LegendItem litem = null;

      if ( view != null )
      {
         litem = new LegendItem( anchorView, view, anchor, offset, this );

         this.addView( litem );
      }

      return litem;
   }

   /**
    * Find the LegendItem hosting the given view.
    *
    * @param attachedView   A view previously inserted (added) via one of the add methods.
    * @return               Returns the LegendItem hosting the view, or null if the view was not found to be hosted by the object.
    */
   public LegendItem getLegendItem( View attachedView ) {

      // Every child is cast to LegendItem, so this overlay must only contain views added through
      // the add methods. Returns the first match.
      final int count = getChildCount();
      LegendItem result = null;

      for( int index = 0; index < count; ++index )
      {
         LegendItem litem = (LegendItem) getChildAt( index );

         if ( litem.getChildAt( 0 ).equals( attachedView ) ) {
            result = (LegendItem) getChildAt( index );
            break;
         }
      }

      return result;
   }

   /**
    * Not implemented.
    *
    * @param items  A list of LegendItems to be inserted in the overlay
    */
   public void setItems( ArrayList<LegendItem> items ) {
      Logger.notImplemented();
   }

   /**
    * Fade this overlay in.
    */
   public void fadeInInitially() {

      AniUtils.animateFadeIn( this, FADE_IN_DURATION, null );
   }

   @Override
   protected void onLayout( boolean changed, int l, int t, int r, int b ) {

      // Children are measured here rather than in onMeasure. Each LegendItem is measured with an
      // UNSPECIFIED spec so it takes its natural size.
      final int count = getChildCount();

      // figure out where we reference overall
      for( int index = 0; index < count; ++index )
      {
         LegendItem child = (LegendItem) getChildAt( index );

         if ( child != null ) {

            // find the rect of all our elements to know how big to measure
            child.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ),
                           MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );

            // figure out where our anchor view is within our view's space
            int[] locAnchoree = new int[2];

            // The anchor's position is expressed in this overlay's parent's coordinates. The
            // result is used as this overlay's own coordinates, so the overlay should sit at 0,0
            // in that parent.
            findViewPositionInThis( child.mViewSharingCommonAncestor, locAnchoree );

            // place the rect where it should go
            int left = 0, top = 0, right = 0, bottom = 0;

            int width       = child.getMeasuredWidth();
            int height      = child.getMeasuredHeight();
            // These are the anchor's current width and height. Anchors that move or resize later
            // are not noticed until the next layout pass.
            int vwidth      = child.mViewSharingCommonAncestor.getWidth();
            int vheight     = child.mViewSharingCommonAncestor.getHeight();
            // in unscrollable view, the absolute positions:

            left   = locAnchoree[0];
            top    = locAnchoree[1];
            bottom = top + vheight;

            switch( child.mAnchorLocation ) {

               case ANCHOR_LEFT_ALIGNED:
                  left -= width;
                  top  += 0;
                  break;

               case ANCHOR_LEFT:
                  left -= width;
                  // Centres vertically on the anchor. For example, an anchor 100 high and an item
                  // 40 high give top += 50 - 20 = 30.
                  top  += ( vheight / 2 ) - ( height / 2 );
                  break;

               case ANCHOR_TOP_LEFT:
                  left -= width;
                  top  -= height;
                  break;

               case ANCHOR_TOP_ALIGNED:
                  left += 0;
                  top  -= height;
                  break;

               case ANCHOR_TOP:
                  left += ( vwidth / 2 ) - ( width / 2 );
                  top  -= height;
                  break;

               case ANCHOR_TOP_RIGHT:
                  left += vwidth;
                  top  -= height;
                  break;

               case ANCHOR_RIGHT:
                  left += vwidth;
                  top  += ( vheight / 2 ) - ( height / 2 );
                  break;

               case ANCHOR_RIGHT_ALIGNED:
                  left += vwidth;
                  top  += 0;
                  break;

               case ANCHOR_BOTTOM_RIGHT:
                  left += vwidth;
                  top  = bottom;
                  break;

               case ANCHOR_BOTTOM:
                  left   += ( vwidth / 2 ) - ( width / 2 );
                  top = bottom;
                  break;

               case ANCHOR_BOTTOM_LEFT:
                  left -= width;
                  top = bottom;
                  break;

               case ANCHOR_BOTTOM_ALIGNED:
                  left += 0;
                  top = bottom;
                  break;

               case ANCHOR_CENTER:
                  left += ( vwidth / 2 ) - ( width / 2 );
                  top   += ( vheight / 2 ) - ( height / 2 );
                  break;

               default:
                  break;
            }

            // The offset is applied after the anchor rule and is truncated to whole pixels.
            left   += child.mOffset.x;
            top    += child.mOffset.y;

            right = left + width;
            bottom = top + height;

            // make sure our child is onscreen
            View ourParent = (View)this.getParent();

            // Clamping uses the parent's size. Bottom and right are clamped first, then top and
            // left, so an item larger than the parent stays pinned at 0,0 and overflows to the
            // right and bottom.
            int  sheight = ourParent.getHeight();
            int  swidth = ourParent.getWidth();

            if ( bottom > sheight  ) {

               top -= (bottom-sheight); // if needed, move us up a bit
               bottom = sheight;
            }

            if ( right  > swidth ) {

               left -= (right-swidth);   // if needed, move us left a bit
               right = swidth;
            }

            if ( top < 0 )
            {
               bottom += -top;
               top = 0;
            }

            if ( left < 0 ) {

               right += -left;
               left = 0;
            }

            // show the item and place it at the computed rect
            child.setVisibility( View.VISIBLE );
            child.layout( left, top, right, bottom );

         }
      }
   }

   /**
    * Sums getLeft and getTop up the ancestor chain until it reaches this overlay's parent, giving
    * coordinates in that parent's space. Scroll offsets and transforms are not included. If the
    * target is not under that parent, the walk runs to the root.
    */
   private void findViewPositionInThis( View target, int[] location )
   {
      int finalX = target.getLeft();
      int finalY = target.getTop();

      ViewParent viewParent = target.getParent();

      // accumulate offset must not include our parentage - just view to our most immediate child in our hierarchy.
      while ( viewParent instanceof View )
      {
         View view = (View) viewParent;

         if (view == this.getParent() )
         {
            break;
         }

         finalX += view.getLeft();
         finalY += view.getTop();

         viewParent = view.getParent();
      }

      location[0] = finalX;
      location[1] = finalY;
   }

   /*
    * clear on any click
    */
   @Override
   public void onClick(View view) {

      // Any click starts the fade-out. Dismissal happens only when the animation ends.
      AniUtils.animateFadeOut( this, FADE_OUT_DURATION, mFadeOutCallback );
   }

   private final AniUtils.AniCallbacks mFadeOutCallback = new AniUtils.AniCallbacks() {

      @Override
      public void onEnd() {
         dismiss();
      };
   };

   private void dismiss() {
      // Removal is posted to a later pass rather than done now, so the view is not detached while
      // its own animation callback is still running.
      UiUtils.removeViewFromParentLater(this);
      if ( mListener != null ) {
         mListener.onLegendDismissed();
      }
   }

}
