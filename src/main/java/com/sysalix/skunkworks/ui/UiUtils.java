package com.sysalix.skunkworks.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sysalix.skunkworks.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Utility functions for managing views and resources
 */
public class UiUtils {

   /**
    * Get a LayoutInflater
    *
    * @param context  Using this context as a base
    * @return A LayoutInflater for the passed Context
    */
   public static LayoutInflater getLayoutInflater(Context context) {

      return LayoutInflater.from(context);
   }

   /**
    * Set a views background to null, using the right method
    *
    * @param view
    */

   public static void removeBackground(View view) {

      setBackground(view, null);
   }

   /**
    * Just for fun, set the view's background to a random color
    *
    * @param  view whose background will be changed
    */
   public static void setRandomColorBackground(View view) {

      view.setBackgroundColor(Color.rgb(
            (int)(255 * Math.random()),
            (int)(255 * Math.random()),
            (int)(255 * Math.random())));
   }

   /**
    * Set a view or viewgroup's background to the passed drawable, using the correct method.
    * A null drawable will remove any background the View had.
    *
    * @param view        The View whose background is being set (or removed)
    * @param drawable
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   public static void setBackground( View view, Drawable drawable ) {

      // setBackground exists from Jelly Bean on. Older versions use the deprecated
      // setBackgroundDrawable.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
         view.setBackground(drawable);
      } else {
         view.setBackgroundDrawable(drawable);
      }
   }

   /**
    * Remove the view from its ViewGroup parent right away.
    *
    * @param view  A view to remove
    */
   public static void removeViewFromParent( View view ) {
      if (view != null) {

         ViewParent parent = view.getParent();
         if (parent instanceof ViewGroup) {

            ((ViewGroup) parent).removeView(view);
         } else {
            Logger.warn("UiUtils: Can't remove the view from a non ViewGroup parent.");
         }
      }
   }

   /**
    * Remove the view from its parent and add it back at the end of the parent's children.
    *
    * @param view
    */
   public static void removeAndReaddViewToParent( View view ) {

      if ( view != null ) {

         // The view is hidden while it is moved, so it is never drawn mid-move. It stays GONE if
         // the parent is not a ViewGroup.
         view.setVisibility(View.GONE);

         ViewParent parent = view.getParent();
         if (parent instanceof ViewGroup) {

            ((ViewGroup) parent).removeView(view);
            ((ViewGroup) parent).addView(view);

            view.setVisibility(View.VISIBLE);
         } else {
            Logger.warn("UiUtils: Can't remove and add back the view from a non ViewGroup parent.");
         }
      }
   }

   public static void removeViewFromParentLater( View view ) {

      if (view != null) {

         // The posted Runnable holds the view only weakly. If the view is collected first, get()
         // returns null and removeViewFromParent ignores it.
         final WeakReference<View> viewRef = new WeakReference<View>( view );

         view.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (viewRef != null) {
                  removeViewFromParent(viewRef.get());
               } else {
                  Logger.warn("UiUtils: Can't remove the non-existing view.");
               }
            }
         }, 0);
      }
   }

   /**
    * Enable or disable a view hierarchy.  Should work with a ViewGroup full of Views.
    *
    * @param view
    * @param enable
    */
   public static void setEnabledRecursive( View view, boolean enable ) {

      // The parent is changed before its children, visiting the whole subtree depth-first.
      view.setEnabled( enable );

      if ( view instanceof ViewGroup ) {

         ViewGroup vg = (ViewGroup) view;

         int count = vg.getChildCount();
         for ( int idx = 0; idx < count; ++idx ) {

            View v = vg.getChildAt( idx );

            setEnabledRecursive( v,  enable ); // recursion
         }
      }
   }

   /**
    * Substitute Resources object.
    *
    * This variant of the Resources object lets any drawable resource ID be
    * remapped to some specific drawable of your choice when loaded through
    * getDrawable().
    */
   public static class ResourcesOverride extends Resources {

      private SparseIntArray mTranslationMap;

      public ResourcesOverride( Resources orig ) {

         super( orig.getAssets(), orig.getDisplayMetrics(), orig.getConfiguration() );
      }

      /**
       * Add translation from an android system resource here to your drawable, by name.
       */
      public void addAndroidTranslation( String nameInR, int withDrawableId ) {

         try {

            // Reflection on the internal R class finds the system drawable ID by name. Any failure
            // is logged and no mapping is added.
            Class<?> resources = Class.forName("com.android.internal.R$drawable");
            Object drawableToReplace = resources.getField(nameInR).get(null);

            this.addTranslation((Integer) drawableToReplace, withDrawableId);
         }
         catch( Exception e ) {
            Logger.apierror("can't find resource to translate: R.drawable." + nameInR );
         }
      }

      /**
       * Add the translation from resource X to resource Y when using getDrawable()
       *
       * @param from       Translate from - this is the resource ID we want translated (substituted)
       * @param to         Translate to - this is the resource ID we want to end up with
       */
      public void addTranslation( int from, int to ) {

         if ( mTranslationMap == null ) {
            mTranslationMap = new SparseIntArray();
         }

         // append is meant for ascending keys. SparseIntArray handles out-of-order keys, but at
         // extra cost.
         mTranslationMap.append(from, to);
      }

      @Override
      public Drawable getDrawable( int id ) throws NotFoundException {

         int xc = id;

         if ( mTranslationMap != null ) {
            // A missing key returns 0, which is treated as having no mapping. A mapping to 0
            // therefore has no effect.
            xc = mTranslationMap.get(id);

            if ( xc == 0 ) // not a valid indirection, so no translation
               xc = id;    // XXX: make some noise if this isn't intended
         }

         return super.getDrawable( xc );
      }
   }
}
