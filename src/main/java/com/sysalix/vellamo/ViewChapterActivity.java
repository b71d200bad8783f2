/*
 * Shows the scorecard screen for one benchmark chapter: launch() passes the chapter as an id
 * string in the intent, onCreate turns it back into a VChapter and quits at once if none was
 * given, and otherwise sets up a black full-screen window before inflating the layout.
 * customizeContentForChapter then picks the header art, title, SID and score for that chapter,
 * hides the share button unless both SID and score are usable, and points the plot web view at a
 * URL built from the chapter id and SID. One click listener serves the back and share buttons, and
 * mThiz gates sharing on the activity being resumed.
 */
package com.sysalix.vellamo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.FontUtils;
import com.sysalix.skunkworks.ui.SwWebView;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.shared.ServerUplink;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

public class ViewChapterActivity extends Activity {
    
    private Activity mThiz;
    /**
     * Intent extra key under which launch() stores the chapter id string that onCreate reads back.
     */
    private static final String EXTRA_CHAPTER = "chapter";
    
    private VChapter mChapter;
    private String mLastSID;
    private int mLastScore;

    public static void launch(Activity currentActivity, VChapter chapter) {
        Intent intent = new Intent(currentActivity, ViewChapterActivity.class);
        // The chapter travels as its id string; onCreate rebuilds it with VChapter.fromChapterId.
        intent.putExtra(EXTRA_CHAPTER, chapter.toChapterId());
        currentActivity.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Ensure that VellamoInfo variables are available
        VellamoInfo.initFrom(this);
        
        // Find out which chapter we should be looking at
        String cid = null;
        final Intent intent = getIntent();
        if (intent != null) {
            cid = intent.getStringExtra(EXTRA_CHAPTER);
        }
        // A missing intent or extra becomes SPECIAL_CHAPTER_NULL, so the check below ends the
        // activity in that case.
        mChapter = cid != null ? VChapter.fromChapterId(cid) : VChapter.SPECIAL_CHAPTER_NULL;
        if (mChapter == VChapter.SPECIAL_CHAPTER_NULL) {
            Logger.wtf("ViewChapterActivity started with no chapter. Quitting.");
            finish();
            // Returning here skips the window and layout setup for an activity that is already
            // finishing.
            return;
        }

        // Set up the window for the full screen mode (no borders, no status bar)
        final Window window = getWindow();
        // Window features must be requested before setContentView, so this block has to stay ahead
        // of the layout inflation below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        
        // Do the basic setup
        setContentView(R.layout.activity_view_chapter);
        // Relies on mChapter already being resolved and on the layout being set, since it looks up
        // views by id.
        customizeContentForChapter();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // mThiz is non-null only between onResume and onPause, so a share click acts only while
        // the activity is in the foreground.
        mThiz = this;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference makes a share click that arrives after pausing do nothing.
        mThiz = null;
    }
    
    private void customizeContentForChapter() {
        final View header = findViewById(R.id.act_header);
        final TextView headerText = (TextView)findViewById(R.id.act_header_text);
        FontUtils.applyLocalFontIfAvailable("fonts/Roboto-Light.ttf", headerText);
        
        // Each real chapter sets the header look and copies its last SID and score from
        // VellamoInfo; the other chapters leave mLastSID null, which later hides the share button.
        switch (mChapter) {
            
            case CHAPTER_BROWSER: {
                header.setBackgroundResource(R.drawable.scorecard_header_html5_bg);
                headerText.setText(R.string.results_scorecard_html5_title);
                mLastSID = VellamoInfo.CHAPTER_HTML5_SID;
                mLastScore = VellamoInfo.CHAPTER_HTML5_SCORE;
                break;
            }
            
            case CHAPTER_METAL: {
                header.setBackgroundResource(R.drawable.scorecard_header_metal_bg);
                headerText.setText(R.string.results_scorecard_metal_title);
                mLastSID = VellamoInfo.CHAPTER_METAL_SID;
                mLastScore = VellamoInfo.CHAPTER_METAL_SCORE;
                break;
            }
            
            case SPECIAL_CHAPTER_NULL:
            case SPECIAL_CHAPTER_OTHER:
            default: {
                // We shouldn't be in this activity with these chapter types
                Logger.notImplemented();
                break;
            }
        }

        // Sharing needs both a SID and a valid score
        final boolean canShareResults = mLastSID != null && mLastScore != -1;
        
        final View shareButton = findViewById(R.id.act_vc_share);
        if (canShareResults) {
            // The listener is attached only when the button stays visible, so a hidden button
            // never reaches the share branch.
            shareButton.setOnClickListener(mButtonsHandler);
        } else {
            shareButton.setVisibility(View.GONE);
        }
        
        final View plot = findViewById(R.id.act_vc_plot);
        final SwWebView plotWebview = (SwWebView)plot.findViewById(R.id.plot_swwebview);
        plotWebview.appendUserAgentString("Vellamo");
        plotWebview.setAutoQueryVersion("vellamo=Vellamo");
        plotWebview.setAutoQueryWidth(true);
        plotWebview.setConsoleLogFlags(0);
        // The plot's progress and no-network views from the same layout are handed to the web
        // view.
        plotWebview.setExternalViews(
                plot.findViewById(R.id.plot_progress),
                plot.findViewById(R.id.plot_nonetwork));
        // For the chapters without a case above, mLastSID is still null when the URL is built.
        final String url = ServerUplink.getBubblePlotUrl(mChapter.toChapterId(), mLastSID);
        plotWebview.setDelayedLoadedUrl(url);
        
        final View backButton = findViewById(R.id.act_backbutton);
        backButton.setOnClickListener(mButtonsHandler);
    }
    
    /**
     * One listener serves both buttons and dispatches on the clicked view's id.
     */
    private final View.OnClickListener mButtonsHandler = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.act_backbutton: {
                    finish();
                    break;
                }
                
                case R.id.act_vc_share: {
                    // We want to make sure that an Activity still exists
                    if (mThiz != null) {
                        // Passes the SID and score captured in customizeContentForChapter, which
                        // were checked to be non-null and not -1 before this listener was
                        // attached.
                        ShareManager.shareResultsWithSid(mThiz, mLastSID, mLastScore, mChapter);
                    }
                    break;
                }
            }
        }
    };

}
