/*
 * Builds the results screen, which holds one scorecard per benchmark chapter plus a details pane,
 * and moves between them with a two-page view switcher. onCreateView reads the saved scores,
 * dates, submission ids and detail files from VellamoInfo, where a score of -1 means the chapter
 * has no result. It passes each chapter's values to initializeScorecard, which styles the card and
 * wires its buttons. The run-all and back buttons go to the fragment's own onClick. Every per-card
 * button goes to a ScoreViewClickHandler bound to that card, which can open the details page,
 * share, relaunch or maximize. The mShowingDetails flag is shared between the two and tracks which
 * page is up.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.FontUtils;
import com.sysalix.skunkworks.ui.SwViewSwitcherLayout;
import com.sysalix.skunkworks.ui.SwWebView;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.shared.ServerUplink;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.Date;

public class FragmentResults extends Fragment implements View.OnClickListener
{
  //===============================================================================================
  // CONSTANTS
  //===============================================================================================

  private static final boolean ENABLE_STICKYHEADERS = false;

  //===============================================================================================
  // DATA MEMBERS
  //===============================================================================================

  private SwViewSwitcherLayout mSwitcher            = null;
  /**
   * Container that receives the details renderer once it is first needed.
   */
  private LinearLayout         mResultsRenderHolder = null;
  /**
   * Created lazily by switchToDetailed and then reused for every chapter, so it stays null until
   * details are first opened.
   */
  private ResultsDetailsWebView mResultsRender      = null;
  private TextView             mResultsSubView      = null;
  /**
   * True while the switcher shows page 1, the details. It keeps repeated back or view taps from
   * switching again.
   */
  private boolean              mShowingDetails      = false;

  //===============================================================================================
  // UTILITY METHODS
  //===============================================================================================

  @SuppressWarnings("UnusedParameters")
  public static FragmentResults newInstance(int section)
  {
    FragmentResults fragment = new FragmentResults();
    return fragment;
  }

  //===============================================================================================
  // FRAGMENT HANDLING
  //===============================================================================================

  public FragmentResults()
  {
    super();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  { /* nop */  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The layout holds the switcher with the scores page and the details page, the launch-all box,
    // and three scorecards: custom, html5 and metal.
    View rootView = inflater.inflate(R.layout.fragment_results, container, false);

    // Find switcher
    mSwitcher = (SwViewSwitcherLayout)rootView.findViewById(R.id.frag_results_switcher);

    // Find the details views (the renderer itself is created on demand)
    final View detailedView = rootView.findViewById(R.id.frag_results_detailed);
    mResultsRenderHolder = (LinearLayout)detailedView.findViewById(R.id.results_detailed_holder);
    mResultsRender = null;
    mResultsSubView = (TextView)detailedView.findViewById(R.id.results_detailed_submission);

    // Hide the launch-all box once any score exists
    final boolean hasScores = (  (VellamoInfo.CHAPTER_HTML5_SCORE  != -1)
                              || (VellamoInfo.CHAPTER_METAL_SCORE  != -1)
                              || (VellamoInfo.CHAPTER_CUSTM_SCORE  != -1)
                              );
    // The launch-all prompt is shown only while all three chapters lack a score.
    if (hasScores)
      rootView.findViewById(R.id.frag_res_launchall).setVisibility(View.GONE);

    final View customScorecard = rootView.findViewById(R.id.frag_res_custom);
    // The custom card only appears when a custom score exists. Otherwise it is removed from layout
    // entirely with GONE.
    if (VellamoInfo.CHAPTER_CUSTM_SCORE != -1)
    {
      // Custom runs pass a null submission id, so initializeScorecard hides share and maximize and
      // never shows a bubble plot for this card.
      initializeScorecard(customScorecard, inflater, VChapter.SPECIAL_CHAPTER_OTHER, VellamoInfo.CHAPTER_CUSTM_SCORE, VellamoInfo.CHAPTER_CUSTM_DATE, null, VellamoInfo.CHAPTER_CUSTM_DETAILS);

      // The entrance animation plays only when the screen was opened to browse results.
      if (VellamoSession.sPurpose == VellamoSession.Purpose.BrowseResults)
      {
        if (VellamoInfo.ENABLE_HEAVY_ANIM)
        {
          // The card is kept INVISIBLE rather than GONE so it still takes its layout space. After
          // an 800 ms delay it fades in over 1000 ms.
          customScorecard.setVisibility(View.INVISIBLE);
          customScorecard.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              AniUtils.animateFadeIn(customScorecard, 1000, null);
            }
          }, 800);
        }
        else if (VellamoInfo.ENABLE_LIGHT_ANIM)
        {
          AniUtils.animateInDip(customScorecard, 0f, -150f, 300, 800, true, null);
        }
      }
    }
    else
    {
      customScorecard.setVisibility(View.GONE);
    }

    // The html5 and metal cards are always set up, with or without a score. Without one they show
    // the start ribbon and a run button instead.
    initializeScorecard(rootView.findViewById(R.id.frag_res_html5), inflater, VChapter.CHAPTER_BROWSER, VellamoInfo.CHAPTER_HTML5_SCORE, VellamoInfo.CHAPTER_HTML5_DATE, VellamoInfo.CHAPTER_HTML5_SID, VellamoInfo.CHAPTER_HTML5_DETAILS);
    initializeScorecard(rootView.findViewById(R.id.frag_res_metal), inflater, VChapter.CHAPTER_METAL, VellamoInfo.CHAPTER_METAL_SCORE, VellamoInfo.CHAPTER_METAL_DATE, VellamoInfo.CHAPTER_METAL_SID, VellamoInfo.CHAPTER_METAL_DETAILS);

    // Run-all and back are handled by this fragment's onClick. All the buttons inside a card go to
    // that card's own handler.
    rootView.findViewById(R.id.frag_res_b_runall).setOnClickListener(this);
    detailedView.findViewById(R.id.results_details_back).setOnClickListener(this);

    return rootView;
  }

  //===============================================================================================
  // LOGIC METHODS
  //===============================================================================================

  private void initializeScorecard(View scorecard, LayoutInflater inflater, VChapter chapter, int score, Date date, String submission, String details)
  {
    // Each flag records whether a piece of data exists: -1 marks a missing score, and null marks a
    // missing date, submission or details file. The flags decide which parts of the card are
    // shown.
    final boolean hasScore = score != -1;
    final boolean hasDate = date != null;
    final boolean hasDetails = details != null;
    final boolean hasSubmission = submission != null;

    // Find views
    final View headerButtons = scorecard.findViewById(R.id.scorecard_header_buttons);
    final TextView scoreview = (TextView)scorecard.findViewById(R.id.scorecard_score);
    final TextView chapview = (TextView)scorecard.findViewById(R.id.scorecard_header_title);
    final TextView datetime = (TextView)scorecard.findViewById(R.id.scorecard_header_time);
    final Button scorecardViewButton = (Button)scorecard.findViewById(R.id.scorecard_view);
    final View scorecardShareButton = scorecard.findViewById(R.id.scorecard_share);
    final View scorecardMaximizeButton = scorecard.findViewById(R.id.scorecard_header_maximize);
    final Button scorecardRunButton = (Button)scorecard.findViewById(R.id.scorecard_run);
    final Button scorecardBubbleButton = (Button)scorecard.findViewById(R.id.scorecard_show_bubblegraph);

    // Apply custom fonts
    FontUtils.applyLocalFontIfAvailable("fonts/Roboto-Light.ttf", chapview);

    // Initialize/customize depending on chapter
    switch (chapter)
    {
      // Each chapter gets its own header background, title, run label and bubble-button label. The
      // ribbon background depends on whether a score exists.
      case CHAPTER_BROWSER:
        headerButtons.setBackgroundResource(R.drawable.scorecard_header_html5_bg);
        scoreview.setBackgroundResource(hasScore ? R.drawable.scorecard_ribbon_html5_score : R.drawable.scorecard_ribbon_html5_start);
        chapview.setText(R.string.results_scorecard_html5_title);
        scorecardRunButton.setText(R.string.results_scorecard_html5_run);
        scorecardBubbleButton.setText(R.string.results_scorecard_html5_showbubbles);
        break;

      case CHAPTER_METAL:
        headerButtons.setBackgroundResource(R.drawable.scorecard_header_metal_bg);
        scoreview.setBackgroundResource(hasScore ? R.drawable.scorecard_ribbon_metal_score : R.drawable.scorecard_ribbon_metal_start);
        chapview.setText(R.string.results_scorecard_metal_title);
        scorecardRunButton.setText(R.string.results_scorecard_metal_run);
        scorecardBubbleButton.setText(R.string.results_scorecard_metal_showbubbles);
        break;

      // The custom chapter sets no run or bubble labels because its bubble area is hidden further
      // down.
      case SPECIAL_CHAPTER_OTHER:
        headerButtons.setBackgroundResource(R.drawable.scorecard_header_custom_bg);
        scoreview.setBackgroundResource(hasScore ? R.drawable.scorecard_ribbon_custom_score : R.drawable.scorecard_ribbon_custom_start);
        chapview.setText(R.string.results_scorecard_custom_title);
        break;

      default:
        Logger.notImplemented();
        break;
    }

    // Initialize button visibility/state
    if (!hasScore)
      scorecard.findViewById(R.id.scorecard_view_holder).setVisibility(View.GONE);
    // Without a submission id, the view button switches to its alternate label, and the share
    // holder and maximize button are removed.
    if (!hasDate)
      datetime.setVisibility(View.GONE);
    if (!hasSubmission)
    {
      scorecardViewButton.setText(R.string.results_scorecard_view_ext);
      scorecard.findViewById(R.id.scorecard_share_holder).setVisibility(View.GONE);
      scorecardMaximizeButton.setVisibility(View.GONE);
    }

    // Submission details button enable
    scorecardViewButton.setEnabled(hasDetails);

    // Date
    if (hasDate)
    {
      // The elapsed time is computed in seconds and then reduced by integer division. For example,
      // 7200 s gives 120 min, 2 h and 0 days.
      long diffSecs = Numbers.dateDifferenceS(date, new Date());
      int diffMins = (int)(diffSecs / 60);
      int diffHours = diffMins / 60;
      int diffDays = diffHours / 24;

      String text = null;
      // The first matching bucket wins. 45 s is under 2 min, so it reads as "45 seconds". 90 s
      // still gives 1 min, so it also uses seconds. 7200 s fails the hours check because 2 is not
      // under 2, so it falls to hours and shows 2. From 60 days on, the long-ago text is used.
      if (diffSecs < 30)
      {
        text = getString(R.string.fragment_results_time_justnow);
      }
      else if (diffMins < 2)
      {
        // Each template carries a placeholder such as $S that is replaced with the number as plain
        // text.
        text = getString(R.string.fragment_results_time_secondsago).replace("$S", String.valueOf(diffSecs));
      }
      else if (diffHours < 2)
      {
        text = getString(R.string.fragment_results_time_minutesago).replace("$M", String.valueOf(diffMins));
      }
      else if (diffDays < 2)
      {
        text = getString(R.string.fragment_results_time_hoursago).replace("$H", String.valueOf(diffHours));
      }
      else if (diffDays < 60)
      {
        text = getString(R.string.fragment_results_time_daysago).replace("$D", String.valueOf(diffDays));
      }
      else
      {
        text = getString(R.string.fragment_results_time_longago);
      }

      if (text != null)
        datetime.setText(text);
    }

    // Setup handlers
    final ScoreViewClickHandler handler = new ScoreViewClickHandler(scorecard, chapter, submission, score);
    // The score view always gets the handler. Its text is set only when a score exists, so empty
    // text later means no result and a tap starts a run.
    scoreview.setOnClickListener(handler);
    if (hasScore)
    {
      scoreview.setText(String.valueOf(score));
      scorecardViewButton.setOnClickListener(handler);
    }
    if (hasSubmission)
    {
      scorecardShareButton.setOnClickListener(handler);
      scorecardMaximizeButton.setOnClickListener(handler);
    }
    // The run button shows only when there is no score yet.
    scorecardRunButton.setVisibility(hasScore ? View.GONE : View.VISIBLE);
    scorecardRunButton.setOnClickListener(handler);

    // Bubble plot
    if (chapter == VChapter.SPECIAL_CHAPTER_OTHER)
    {
      scorecard.findViewById(R.id.scorecard_bubblegraph).setVisibility(View.GONE);
    }
    else
    {
      // With a submission id the plot is built right away. Without one, the show button is wired
      // so a tap injects it later, using the id the handler stored.
      if (submission != null)
        injectBubbleGraphInScorecard(scorecard, chapter.toChapterId(), submission);
      else
        scorecardBubbleButton.setOnClickListener(handler);
    }
  }

  /**
   * Swaps the show-plot button for a web view that loads the server's bubble plot for the chapter
   * and submission. It is static because it only touches the given card's views.
   */
  private static void injectBubbleGraphInScorecard(View scoreCard, String chapter, String submission)
  {
    Context context = scoreCard.getContext();
    // Without a context no inflater can be obtained, so the error is logged and the card is left
    // unchanged.
    if (context == null)
    {
      Logger.apierror("FragmentResults.injectBubbleGraphInScorecard: null context");
    }
    else
    {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final ViewGroup plotContainer = (ViewGroup)scoreCard.findViewById(R.id.scorecard_bubblegraph);
      plotContainer.setVisibility(View.VISIBLE);
      final Button showBtn = (Button)scoreCard.findViewById(R.id.scorecard_show_bubblegraph);
      // Hiding the show button and clearing its listener keeps the plot from being injected twice
      // into the same container.
      showBtn.setVisibility(View.GONE);
      showBtn.setOnClickListener(null);
      // With attachToRoot set to true, inflate returns the container itself, so the lookups below
      // search inside the container.
      final View plot = inflater.inflate(R.layout.sw_webview, plotContainer, true);
      final SwWebView plotWebview = (SwWebView)plot.findViewById(R.id.plot_swwebview);
      plotWebview.appendUserAgentString("Vellamo");
      plotWebview.setAutoQueryVersion("vellamo=Vellamo");
      plotWebview.setAutoQueryWidth(true);
      // The web view toggles the progress and no-network views that sit in the inflated layout.
      plotWebview.setExternalViews(plot.findViewById(R.id.plot_progress), plot.findViewById(R.id.plot_nonetwork));
      plotWebview.setDelayedLoadedUrl(ServerUplink.getBubblePlotUrl(chapter, submission));
    }
  }

  private void switchToScores()
  {
    mShowingDetails = false;
    // Page 0 of the switcher is the scorecards page, and this switch has no animation.
    mSwitcher.switchToView(0, false, 0, false);
    // The renderer's results are cleared so stale details are not shown the next time the page
    // opens.
    if (mResultsRender != null)
      mResultsRender.clearResults();
  }

  private void switchToDetailed(VChapter chapter)
  {
    mShowingDetails = true;

    // Create renderer
    if (mResultsRender == null)
    {
      // The renderer is built on first use with MATCH_PARENT in both directions and added to the
      // holder. Later calls reuse it.
      mResultsRender = new ResultsDetailsWebView(mResultsRenderHolder.getContext(), null);
      mResultsRenderHolder.addView(mResultsRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      mResultsRender.setVisibility(View.VISIBLE);
    }

    // Render details
    String detailsFile, sid;
    switch (chapter)
    {
      case CHAPTER_BROWSER:
        detailsFile = VellamoInfo.CHAPTER_HTML5_DETAILS;
        sid = VellamoInfo.CHAPTER_HTML5_SID;
        break;

      case CHAPTER_METAL:
        detailsFile = VellamoInfo.CHAPTER_METAL_DETAILS;
        sid = VellamoInfo.CHAPTER_METAL_SID;
        break;

      // The custom chapter has no submission id, so only its details file is used.
      case SPECIAL_CHAPTER_OTHER:
        detailsFile = VellamoInfo.CHAPTER_CUSTM_DETAILS;
        break;

      default:
        Logger.notImplemented();
        return;
    }
    // Only the details file is passed to the renderer. The sid chosen above is not read in this
    // method.
    mResultsRender.renderChapter(detailsFile);

    // Switch
    mSwitcher.switchToView(1, VellamoInfo.ENABLE_LIGHT_ANIM, 0, true);
  }

  //===============================================================================================
  // INTERFACE METHODS
  //===============================================================================================

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.results_details_back:
        // Back only acts while details are showing, so an extra tap does not switch or clear the
        // renderer again.
        if (mShowingDetails)
          switchToScores();
        break;

      case R.id.frag_res_b_runall:
        BenchmarkLauncher.startBenchmarkingAllChapters(getActivity());
        break;

      default:
        Logger.apierror("FragmentResults: missing hanlder for '" + view + "'");
        break;
    }
  }

  /**
   * This is a non-static inner class because it needs the fragment's mShowingDetails,
   * switchToDetailed and getActivity. Each instance is bound to one scorecard.
   */
  private class ScoreViewClickHandler implements View.OnClickListener
  {
    //---------------------------------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------------------------------

    private final View      mScorecard;
    private final VChapter  mChapter;
    private final String    mSubmissionId;
    private final int       mScore;

    //---------------------------------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------------------------------

    public ScoreViewClickHandler(View scorecard, VChapter chapter, String sid, int score)
    {
      super();
      mScorecard = scorecard;
      mChapter = chapter;
      mSubmissionId = sid;
      mScore = score;
    }

    //---------------------------------------------------------------------------------------------
    // OnClickListener interface
    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(final View btn)
    {
      switch (btn.getId())
      {
        case R.id.scorecard_view:
          // The mShowingDetails guard stops a second switch while the details page is already up.
          if (!mShowingDetails)
            switchToDetailed(mChapter);
          break;

        case R.id.scorecard_show_bubblegraph:
          injectBubbleGraphInScorecard(mScorecard, mChapter.toChapterId(), mSubmissionId);
          break;

        case R.id.scorecard_run:
          BenchmarkLauncher.startBenchmarkingChapter(getActivity(), mChapter);
          break;

        case R.id.scorecard_share:
          ShareManager.shareResultsWithSid(getActivity(), mSubmissionId, mScore, mChapter);
          break;

        case R.id.scorecard_score:
          // Non-empty text means initializeScorecard wrote a score, so the tap only draws
          // attention to it. Empty text means there is no score, so the chapter benchmark starts.
          if (((TextView)btn).getText().length() > 0)
            AniUtils.drawALotOfAttention(btn, 0, false);
          else
            BenchmarkLauncher.startBenchmarkingChapter(getActivity(), mChapter);
          break;

        case R.id.scorecard_header_maximize:
          ViewChapterActivity.launch(getActivity(), mChapter);
          break;

        default:
          Logger.notImplemented();
          break;
      }
    }
  }
}
