/*
 * Shows the results of the last benchmark session as summary cards and lets the user upload them
 * or skip the upload. onPanelStart looks up the views and plays a short vibration. onPanelResume
 * then builds cards from the ChapterScoresManager's last session processor, or leaves at once when
 * there is none. The yes and no buttons lead to doSubmit and doSkipSubmission, and both disable
 * the buttons first. Upload results come back through the UploadSessionDelegate callbacks, which
 * set the status text and call the main activity's onSummaryCompleted after a delay. onPanelStart
 * must run before onPanelResume, because onPanelResume uses the cards list that onPanelStart
 * finds.
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.MotionFeedbackView;
import com.sysalix.skunkworks.ui.PanelSwitcher;
import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.BenchmarkingManager;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.scores.BenchmarkSessionProcessor;
import com.sysalix.vellamo.main.scores.ChapterScoresManager;
import com.sysalix.vellamo.main.ui.cards.CardsMakerSummary;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

public class UiSpaceExecutionSummary extends PanelSwitcher.SimpleSwitchablePanel implements BenchmarkSessionProcessor.UploadSessionDelegate {

    /**
     * How long the status text stays readable before the panel is dismissed; a failure message
     * stays up longer than a success.
     */
    private static final int DELAY_SUBMISSION_SUCCESSFUL = 1500; //milliseconds
    private static final int DELAY_SUBMISSION_FAILED     = 2500; //milliseconds

    /**
     * Vibrator pattern of alternating off and on times in milliseconds, starting with an off time:
     * no wait, 50 on, 40 off, 50 on, so two short pulses.
     */
    private static final long[] VJingle = new long[] { 0, 50, 40, 50 };

	private final IMainActivity mIMain;
	private final View mViewRoot;
	private final BenchmarkingManager mBenchmarkingManager;
	private final ChapterScoresManager mChapterScoresManager;

	/**
	 * Refreshed on every resume and null when there is no session; doSubmit can dereference it
	 * because the button listeners are installed only in the non-null branch.
	 */
	private BenchmarkSessionProcessor mLastSessionProcessor;

	private Vibrator mVibratorManager;
	private CardsContainerList mSummaryCardsList;
    private MotionFeedbackView mBubblesView;
	private TextView mSubmissionStatus;
	private View mButtonSubmit;
	private View mButtonSkip;
    private View mSubmissionBox;

	/**
	 * One listener shared by both buttons, told apart by view id; it is installed and removed as a
	 * whole through setButtonListeners.
	 */
	private final View.OnClickListener mButtonClickListeners = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 switch (v.getId()) {
			 	case R.id.button_no:
                    doSkipSubmission();
                    break;
			 	case R.id.button_yes:
                    doSubmit();
                    break;
				default:
				    // Any other view id is only logged.
				    Logger.notImplemented();
			}

		}
	};

	public UiSpaceExecutionSummary(IMainActivity iMain, PanelSwitcher switcher, View viewRoot) {
		super(switcher, viewRoot);

		mIMain = iMain;
		mBenchmarkingManager = iMain.getBenchmarkingManager();
		mChapterScoresManager = iMain.getChapterScoresManager();
		// The panel's own subtree inside the shared root; it stays hidden until the first resume
		// makes it visible.
		mViewRoot = viewRoot.findViewById(R.id.space_execution_summary);
		mViewRoot.setVisibility(View.GONE);
    }

	@Override
	protected void onPanelStart() {

		mVibratorManager = (Vibrator) mIMain.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		mSummaryCardsList = (CardsContainerList) mViewRoot.findViewById(R.id.cards_container);

		mBubblesView = (MotionFeedbackView) mViewRoot.findViewById(R.id.space_summary_bubblelicious);
		// The feedback view is optional in the layout; releaseResultsBubbles checks for null again
		// before using it.
		if (mBubblesView != null)
			mBubblesView.setDrawableId(R.drawable.img_deco_feedback_triangle);

		mSubmissionStatus = (TextView) mViewRoot.findViewById(R.id.space_summary_submission_status);
        mSubmissionBox = mViewRoot.findViewById(R.id.space_summary_textbox);

		mButtonSubmit = mViewRoot.findViewById(R.id.button_yes);
		mButtonSkip = mViewRoot.findViewById(R.id.button_no);

		TextView description = (TextView)mViewRoot.findViewById(R.id.space_summary_description);
        // LinkMovementMethod makes links in the description text respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());

		vibrateTheVellamoSong();
	}

	@Override
	protected void onPanelResume() {

		mViewRoot.setVisibility(View.VISIBLE);
		// Cards from an earlier resume are removed first so they don't pile up when the panel is
		// shown again.
		mSummaryCardsList.clearCards();

		if (VellamoInfo.ENABLE_HEAVY_ANIM)
			mSummaryCardsList.animateNextTransition();

		mLastSessionProcessor = mChapterScoresManager.getLastSessionProcessor();
        if (mLastSessionProcessor == null) {
            // nothing to submit, skip ahead
            doSkipSubmission();
        }
        else {
            // The cards are built from the session's scores together with the user's current
            // browser selection.
            CardsMakerSummary cardsMaker = new CardsMakerSummary(mLastSessionProcessor, mBenchmarkingManager.getBrowsersSelection());

            ArrayList<CardsViewBase> cards = cardsMaker.createCards(mIMain.getContext(), mSummaryCardsList, null);
            mSummaryCardsList.addCards(cards, cardsMaker.getCardsMakerId(), cardsMaker.getNewCardsGravity(), false);

            setButtonListeners(mButtonClickListeners);
        }
	}

	@Override
	protected void onPanelPause() {

		if (mSummaryCardsList != null)
			mSummaryCardsList.clearCards();
	}

	private void doSubmit() {

		// Buttons are disabled before the upload starts so a second tap can't submit the same
		// scores twice; this also slides the submission box out.
		setButtonListeners(null);
		releaseResultsBubbles();

		// The result arrives later through onSubmissionSuccessful or onSubmissionFailed on this
		// object.
		mLastSessionProcessor.submitAllNewChapterScores(this);
	}

    @Override
    public void onSubmissionSuccessful(String submissionId) {

        mSubmissionStatus.setText(R.string.summary_submit_result_ok);
        dismissThisSpace(DELAY_SUBMISSION_SUCCESSFUL);
    }

    @Override
    public void onSubmissionFailed(int errorCode, String errorMessage) {

        mSubmissionStatus.setText(R.string.summary_submit_result_failed);
        Logger.info("couldn't upload the submission (" + errorCode + ") because: " + errorMessage);
        dismissThisSpace(DELAY_SUBMISSION_FAILED);
    }

	private void doSkipSubmission() {
		setButtonListeners(null);
		dismissThisSpace(0);
	}

    /**
     * A positive timeout posts the completion call on the status view's handler. getHandler is
     * null when the view isn't attached, and in that case, or when the timeout is 0,
     * onSummaryCompleted runs at once. For example, a successful upload completes after 1500 ms,
     * while a skip completes immediately.
     */
    private void dismissThisSpace(int timeoutMs) {

        if (timeoutMs > 0 && mSubmissionStatus != null && mSubmissionStatus.getHandler() != null)
            mSubmissionStatus.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() { mIMain.onSummaryCompleted(); }
            }, timeoutMs);
        else
            mIMain.onSummaryCompleted();
    }

    private void releaseResultsBubbles() {
        if (mBubblesView != null)
            mBubblesView.performFeedback(1);
    }

    private void vibrateTheVellamoSong() {

        // The vibrator reference can be null, so the jingle is played only when it exists; a
        // repeat index of -1 plays the pattern once.
        if (mVibratorManager != null)
            mVibratorManager.vibrate(VJingle, -1);
    }

	@TargetApi(11)
	private void setButtonListeners(View.OnClickListener listener) {

		// A null listener stands for the disabled state, so one call both detaches the listeners
		// and turns the buttons off.
		final boolean buttonsEnabled = listener != null;

		if (mButtonSubmit != null) {
			mButtonSubmit.setOnClickListener(listener);
			mButtonSubmit.setEnabled(buttonsEnabled);

			// setAlpha is called only above API 11; disabled buttons are dimmed to 40 percent
			// opacity.
			if (Build.VERSION.SDK_INT > 11)
				mButtonSubmit.setAlpha(buttonsEnabled ? 1.0f : 0.4f);
		}

		if (mButtonSkip != null) {
			mButtonSkip.setOnClickListener(listener);
			mButtonSkip.setEnabled(buttonsEnabled);

			if (Build.VERSION.SDK_INT > 11)
				mButtonSkip.setAlpha(buttonsEnabled ? 1.0f : 0.4f);
		}

        if (mSubmissionBox != null) {
            // The box slides out by its own height over 200 ms only when the buttons are disabled;
            // enabling them again does not bring it back.
            if (!buttonsEnabled)
                AniUtils.animateOut(mSubmissionBox, 0, mSubmissionBox.getHeight(), 200, 0);
        }
	}

}
