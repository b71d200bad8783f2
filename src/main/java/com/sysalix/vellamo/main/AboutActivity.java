/*
 * Fills the About preference screen with the title and app version, the about text converted from
 * HTML to plain text, the WebView user agent string and the app's data directory. It also sets
 * click handlers that open the acknowledgements, privacy notice and EULA dialogs. Tapping the
 * version entry counts down toward unlocking an advanced mode, whose flag is stored through
 * IRemember so that it survives restarts.
 */
package com.sysalix.vellamo.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Html;
import android.webkit.WebView;

import com.sysalix.skunkworks.ui.SwPreferenceActivity;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.ui.UIDialogs;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

public class AboutActivity extends SwPreferenceActivity {

    /**
     * Taps left before the advanced mode unlocks. Reaching 0 stores the unlock, and below 0 the
     * mode is already on.
     */
    private int mAdvancedModeCounter = 10;

    @Override
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	final Context context = getApplicationContext();
    	
    	// A stored unlock sets the counter to 0, so the first tap takes it to -1 and only reports
    	// that the mode is already active.
    	if (IRemember.test(context, "advanced-mode-31", false)) {
    		mAdvancedModeCounter = 0;
    	}

        // The title template holds $PRODUCT and $VERSION placeholders, which are replaced with the
        // product name and the version.
        setTitle(getString(R.string.activity_about_title_template)
                .replace("$PRODUCT", VellamoBuildConfig.PRODUCT_NAME)
                .replace("$VERSION", "3.2.6"));

        addPreferencesFromResource(R.xml.activity_about);
        
        setPreferenceSummary(
                "about-text",
                Html.fromHtml(getString(R.string.dialog_about_text)).toString());

        String appVersionText = VellamoBuildConfig.PRODUCT_NAME + " 3.2.6";
        // When this build flag is set, build details are appended to the version text.
        if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
            appVersionText += " (b3fe85a, web-vellamo, 2016-05-24 13:35)";
        }
        setPreferenceSummary(
               "about-appversion",
               appVersionText);
        
        /* tapping the version repeatedly unlocks the advanced mode */
        setPreferenceOnClick("about-appversion", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Example: starting from 10, taps one to nine show nothing. The tenth tap reaches
                // 0, stores the unlock and shows the activation message, and every later tap goes
                // negative and shows the already-active message. Returning false leaves the click
                // unconsumed.
                mAdvancedModeCounter--;
                
                if(mAdvancedModeCounter == 0){
                	IRemember.set(context, "advanced-mode-31", true);
                	Logger.userMessagePassive(R.string.menu_advanced_mode_activate, context);
                }else if(mAdvancedModeCounter < 0){
                	Logger.userMessagePassive(R.string.menu_advanced_mode_active, context);
                }
                
                return false;
            }
        });
        
        // A WebView is created only to read its default user agent, then destroyed at once. If
        // creating it throws, the entry is disabled instead of showing a value.
        try {
            WebView wv = new WebView(this);
            String ua = wv.getSettings().getUserAgentString();
            wv.destroy();
            setPreferenceSummary(
                    "about-useragent",
                    ua);
        } catch (Exception e) {
            setPreferenceEnabled("about-useragent", false);
        }
        
        setPreferenceOnClick("about-opensource", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UIDialogs.showAcknowledgements(AboutActivity.this);
                return true;
            }
        });
        
        setPreferenceOnClick("about-privacy", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UIDialogs.showPrivacyNotice(AboutActivity.this);
                return true;
            }
        });
        
        setPreferenceOnClick("about-eula", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) { UIDialogs.showEulaDialog(AboutActivity.this, null);
                return true;
            }
        });
        
        // Shows the parent of the app's files directory, with a trailing slash, as the data path.
        setPreferenceSummary("about-datapath", getFilesDir().getParent() + "/");
    }

}
