/*
 * Fills an about screen built from a preferences resource. After inflating the entries, it sets
 * summaries to fixed text, the app version, the browser user agent and the app data directory. It
 * also hooks four entries to dialogs in Dialogs. The keys passed to the helper calls must match
 * entries in that resource.
 */
package com.sysalix.vellamo;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Html;
import android.webkit.WebView;

import com.sysalix.skunkworks.ui.SwPreferenceActivity;
import com.sysalix.vellamo.shared.VellamoInfo;

/** A preferences page displaying an "About" screen with some useful information. */
public class AboutActivity extends SwPreferenceActivity {
        
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The later summary and click calls look up entries by key, so this inflation has to come
        // before them.
        addPreferencesFromResource(R.xml.activity_about);

        // Show the about text
        setPreferenceSummary("about-text",
                Html.fromHtml(getString(R.string.dialog_about_text)).toString());
        
        // show the app version
        setPreferenceSummary("about-appversion", "Vellamo " + VellamoInfo.VERSION_STRING);
    
        // obtain and show the user agent
        try {
            // A throwaway WebView is built only to read its default user agent. If creating it or
            // reading the string throws, the catch below disables the entry instead of crashing
            // the screen.
            WebView dummy = new WebView(this);
            String ua = dummy.getSettings().getUserAgentString();
            // The view is released as soon as the string has been read, since it is never shown.
            dummy.destroy();
            setPreferenceSummary("about-useragent", ua);
        }
        catch (Exception e) {
            setPreferenceEnabled("about-useragent", false);
        }
        
        // Add some dialog click listeners so we can show extra information dialogs from here.
        setPreferenceOnClick("about-transparency", new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Dialogs.showTransparencyWebsite(AboutActivity.this);
                // Returning true tells the preference framework that the click was handled.
                return true;
            }
        });

        setPreferenceOnClick("about-opensource", new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Dialogs.showAcknowledgements(AboutActivity.this);
                return true;
            }
        });

        setPreferenceOnClick("about-privacy", new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Dialogs.showPrivacyNotice(AboutActivity.this);
                return true;
            }
        });

        setPreferenceOnClick("about-eula", new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Dialogs.showEulaDialog(AboutActivity.this, null);
                return true;
            }
        });

        // Update datapath with the designated app path
        setPreferenceSummary("about-datapath", getFilesDir().getParent() + "/");
    }
}
