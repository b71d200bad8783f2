/*
 * Shows a full-screen comparison between this device and the device named in a challenge. launch
 * packs the challenge into the intent as a JSON string. onCreate unpacks it and quits if the extra
 * is missing or unreadable; otherwise it builds the layout and calls initUi. initUi shows one web
 * comparison panel per chapter only when both sides have a session id for it, and hides the
 * others.
 */
package com.sysalix.vellamo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.FontUtils;
import com.sysalix.skunkworks.ui.SwWebView;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.shared.ServerUplink;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

/** 
 * Full-screen page comparing this device against the device of a challenge.
 * */
public class ChallengeActivity extends Activity implements View.OnClickListener {
    /**
     * Extra key shared by launch and onCreate; its payload is the string from
     * ChallengeParcel.toJSON.
     */
    private static String EXTRA_CHALLENGE = "challenge";
    private ChallengeParcel mChallenge = null;

    public static void launch(Activity currentActivity, ChallengeParcel challenge) {
        Intent intent = new Intent(currentActivity, ChallengeActivity.class);
        // The challenge travels as its JSON text, which onCreate turns back into a parcel with
        // fromJSON.
        intent.putExtra(EXTRA_CHALLENGE, challenge.toJSON());
        currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The FIRST thing we do is get device information
        VellamoInfo.initFrom(this);
        
        Intent intent = getIntent();
        // A missing intent or missing extra ends the activity before any layout is set.
        if (intent == null || !intent.hasExtra(EXTRA_CHALLENGE)) {
            Logger.apierror("ChallengeActivity with no intent / no extra. quitting.");
            finish();
            return;
        }
        
        // Unpack the challenge
        String challengeJSON = intent.getStringExtra(EXTRA_CHALLENGE);
        // fromJSON logs and returns null on any parse failure, for example a missing prettyName,
        // and that ends the activity here.
        mChallenge = ChallengeParcel.fromJSON(challengeJSON);
        if (mChallenge == null) {
            Logger.apierror("ChallengeActivity with bad challenge.");
            finish();
            return;
        }
        else {
            
            // The no-title feature must be requested before setContentView, so it comes first in
            // this branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Create a solid black window background
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            
            // Activity execution starts from this layout
            setContentView(R.layout.activity_challenge);
            
            // initUi reads the device fields loaded by VellamoInfo.initFrom at the top of
            // onCreate, and mChallenge is known to be non-null here.
            initUi();
        }
    }

    private void initUi() {
        // A chapter can be compared only when both sides have a session id. For example, a
        // challenge carrying only an HTML5 id, on a device with both ids, gives cc_html5 true and
        // cc_metal false.
        boolean cc_html5 = (mChallenge.ChapHtml5Sid != null) && (VellamoInfo.CHAPTER_HTML5_SID != null);
        boolean cc_metal = (mChallenge.ChapMetalSid != null) && (VellamoInfo.CHAPTER_METAL_SID != null);
        
        TextView actTitle = (TextView)findViewById(R.id.act_ac_title);
        actTitle.setText(VellamoInfo.DEVICE_PRETTYNAME + " vs " + mChallenge.DevicePrettyName);
        TextView actText = (TextView)findViewById(R.id.act_ac_text);
        // The four cases pick the message: neither chapter comparable, only metal missing, only
        // HTML5 missing, or both available. With the example above, the metal message is shown.
        if (!cc_html5 && !cc_metal) {
            actText.setText(getString(R.string.ca_cantcompare));
        }
        else if (!cc_metal) {
            actText.setText(getString(R.string.ca_cantcompare_metal));
        }
        else if (!cc_html5) {
            actText.setText(getString(R.string.ca_cantcompare_html5));
        }
        else {
            actText.setText(getString(R.string.ca_cancompare));
        }
        
        View compareHtml5 = findViewById(R.id.act_ac_compare_html5);
        if (cc_html5) {
            SwWebView swWebView = (SwWebView)compareHtml5.findViewById(R.id.plot_swwebview);
            swWebView.appendUserAgentString("Vellamo");
            swWebView.setAutoQueryVersion("vellamo=Vellamo");
            swWebView.setAutoQueryWidth(true);
            swWebView.setExternalViews(
                    compareHtml5.findViewById(R.id.plot_progress),
                    compareHtml5.findViewById(R.id.plot_nonetwork));
            // The compare URL is built from the chapter id, this device's session id and then the
            // challenge's session id, in that order.
            swWebView.setDelayedLoadedUrl(
                    ServerUplink.getCompareUrl(VChapter.CHAPTER_BROWSER.toChapterId(),
                            VellamoInfo.CHAPTER_HTML5_SID, mChallenge.ChapHtml5Sid));
            
            // Apply local font to the title (not in web view, but in XML)
            FontUtils.applyLocalFontIfAvailable(
                    "fonts/Roboto-Light.ttf", 
                    (TextView) findViewById(R.id.act_ac_compare_html5_title));
        }
        else {
            // GONE removes both the title and the panel from the layout, so no empty space is
            // left.
            findViewById(R.id.act_ac_compare_html5_title).setVisibility(View.GONE);
            compareHtml5.setVisibility(View.GONE);
        }

        View compareMetal = findViewById(R.id.act_ac_compare_metal);
        if (cc_metal) {
            // Same setup as the HTML5 panel, but with the metal chapter id and the metal session
            // ids.
            SwWebView swWebView = (SwWebView)compareMetal.findViewById(R.id.plot_swwebview);
            swWebView.appendUserAgentString("Vellamo");
            swWebView.setAutoQueryVersion("vellamo=Vellamo");
            swWebView.setAutoQueryWidth(true);
            swWebView.setExternalViews(
                    compareMetal.findViewById(R.id.plot_progress),
                    compareMetal.findViewById(R.id.plot_nonetwork));
            swWebView.setDelayedLoadedUrl(
                    ServerUplink.getCompareUrl(VChapter.CHAPTER_METAL.toChapterId(),
                            VellamoInfo.CHAPTER_METAL_SID, mChallenge.ChapMetalSid));
            
            // Apply local font to the title (not in web view, but in XML)
            FontUtils.applyLocalFontIfAvailable(
                    "fonts/Roboto-Light.ttf", 
                    (TextView) findViewById(R.id.act_ac_compare_metal_title));
        }
        else {
            findViewById(R.id.act_ac_compare_metal_title).setVisibility(View.GONE);
            compareMetal.setVisibility(View.GONE);
        }
        
        // The only interaction here is the back button.
        findViewById(R.id.act_backbutton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it just closes the activity.
        if (v.getId() == R.id.act_backbutton) {
            finish();
        }
    }

}
