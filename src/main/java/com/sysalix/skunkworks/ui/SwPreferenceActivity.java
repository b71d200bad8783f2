package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import com.sysalix.skunkworks.utils.Logger;

/**
 * A PreferenceActivity without padding around the list and with the "go up" button enabled.
 */
@SuppressLint("Registered")
public class SwPreferenceActivity extends PreferenceActivity {

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   protected void onCreate( Bundle savedInstanceState ) {

      super.onCreate( savedInstanceState );

      // remove extra padding put around preference list
      View content = findViewById( android.R.id.list );
      if ( content != null ) {
         content.setPadding(0, 0, 0, 0);
      }

      // enable "go up" button if we have an action bar
      ActionBar ab = getActionBar();
      if ( ab != null ) {
         ab.setDisplayHomeAsUpEnabled( true );
      }
   }

   // simple wrappers to make sure we don't allow crashes in any preference
   // listener/updaters if an incorrect ID is passed.

   protected void setPreferenceSummary( String prefKey, String message ) {

      // A key that is not found is logged instead of throwing, so a wrong key only leaves the
      // preference unchanged.
      Preference preference = findPreference( prefKey );
      if ( preference != null ) {
         preference.setSummary( message );
      } else {
         Logger.apierror( "Error setting summary of preference " + prefKey );
      }
   }

   protected void setPreferenceOnClick( String prefKey, Preference.OnPreferenceClickListener listener )
   {
      Preference preference = findPreference( prefKey );
      if ( preference != null )
      {
         preference.setOnPreferenceClickListener( listener );
      }
      else
      {
         Logger.apierror( "Error setting click handler of preference " + prefKey );
      }
   }

   protected void setPreferenceEnabled( String prefKey, boolean enabled ) {

      Preference preference = findPreference( prefKey );
      if ( preference != null ) {
         preference.setEnabled( enabled );
         // XXX: is there anything else we want to do to reflect enabled/disabled?
      } else {
         Logger.apierror( "Error disabling preference " + prefKey );
      }
   }

}
