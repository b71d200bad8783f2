package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

/**
 * A ListActivity without padding around the list and with the "go up" button enabled, like
 * SwPreferenceActivity.
 */
@SuppressLint("Registered")
public class SwListActivity extends ListActivity {

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   protected void onCreate( Bundle savedInstanceState ) {

      // getActionBar returns null when the theme has no action bar, so the button is only enabled
      // when one exists.
      super.onCreate( savedInstanceState );

      // enable "go up" button if we have an action bar
      ActionBar ab = getActionBar();
      if ( ab != null ) {
         ab.setDisplayHomeAsUpEnabled( true );
      }
   }

   @Override
   public void onContentChanged() {

      super.onContentChanged();

      // subclasses set their own content view after onCreate: remove the extra padding put
      // around the list once it is there
      View content = findViewById( android.R.id.list );
      // Runs on every content change, and the list is absent until a layout holding
      // android.R.id.list is set.
      if ( content != null ) {
         content.setPadding(0, 0, 0, 0);
      }
   }

}
