/*
 * Runs one benchmark session received as a parcel in the starting Intent, using a state machine
 * (Startup, Benchmarking, BenchmarkingInterruped, Results, Leaving) whose transitions all go
 * through setNextState. Startup connects to the benchmark service and then runs two parallel
 * steps, the tutorial question and asset unpacking; each sets a ready flag, and startSequence3
 * continues only once both are set. Benchmarking walks the session's id list: each benchmark is
 * built by reflection, placed in a runner view (reused when it supports the benchmark), loaded,
 * run and its result collected, with each runner callback starting the next step. Results averages
 * the scores into chapter scores, stores them, shows them and submits them to a server; Leaving
 * either logs the data for automatic runs or fades out and finishes. A back press is remembered in
 * mStateBackPending and acted on at the next checkpoint.
 */
package com.sysalix.vellamo.benchmarks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.CoolSlidingTextView;
import com.sysalix.skunkworks.ui.FeedbackLayerView;
import com.sysalix.skunkworks.ui.FontUtils;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.LocalAssetsUnpacker;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.VellamoActivity;
import com.sysalix.vellamo.VellamoSession;
import com.sysalix.vellamo.benchmarks.html5.AbstractHTML5Benchmark;
import com.sysalix.vellamo.benchmarks.metal.AbstractMetalBenchmark;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.ServerUplink;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterScore;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity is itself the callback target for dialogs, the service connector, the runner view,
 * the score morpher, the server uplink and clicks, so every asynchronous step returns into a
 * method of this class, which then starts the following step.
 */
public class BenchmarksActivity extends Activity
	implements BenchmarksDialogs.DialogsCallbacks, BenchmarkServiceConnector.Callbacks, RunnerView.Callbacks, ScoresMorpher.Callbacks, ServerUplink.UplinkCallback, View.OnClickListener {

	/* STATIC DATA */
	private static final int SCREEN_FADEOUT_TIME = 500;
	/**
	 * Durations in milliseconds. The results view fades in over this time, while
	 * SCREEN_FADEOUT_TIME is applied twice in a row when leaving (results view, then transit
	 * view), so the whole fade-out takes about 1000 ms.
	 */
	private static final int RESULTS_FADEIN_TIME = 1000;
	/**
	 * Base period of the bubble animations; translating chapter bubbles add i * 333 ms, so bubble
	 * 0 swings in 2000 ms and bubble 1 in 2333 ms, which keeps them out of step.
	 */
	private static final int BUBBLE_SWING_PERIOD = 2000;
	/**
	 * Extra key that carries the error text to VellamoActivity when this activity has to give up
	 * at once.
	 */
	private final static String INTENT_EXTRA_ERROR = "benchmark-error";
	/**
	 * Pattern for Vibrator.vibrate with repeat index -1: the entries alternate off and on
	 * durations in milliseconds and are played once when the results view is built.
	 */
	private static final long[] mVJingle = { 0, 50, 40, 50, 40, 50 };

	/* OBJECTS */
	private BenchmarkSessionParcel mSession;
	private Vibrator mVibratorManager;
	private RelativeLayout mDisplayContainer;
	/**
	 * Transit view from the layout; it is visible during unpacking and behind the results, and
	 * hidden and cleared while a runner view is displayed.
	 */
	private CoolSlidingTextView mDisplayedCoolView;
	/**
	 * Runner currently attached to the container; null until the first plug, and kept from one
	 * benchmark to the next when it supports the next benchmark.
	 */
	private RunnerView mDisplayedRunnerView;
	/**
	 * Inflated only in switchDisplayToResultsView, so it stays null unless the Results state was
	 * reached with at least one result.
	 */
	private View mDisplayedResultsView;
	/**
	 * Reports session and benchmark start and end to the benchmark service and delivers its
	 * connection events back through the Callbacks methods.
	 */
	private BenchmarkServiceConnector mBenchmarkServiceConnector;
	/**
	 * Created on the first submission and reused for retries; while it is non-null, back presses
	 * in the Results state are ignored.
	 */
	private ProgressDialog mSubmissionProgress;

	/* TESTING DATA */
	private boolean mShowTutorialBeforeBenchmark;
	/**
	 * One entry is appended per completed benchmark, in run order; the same benchmark id may
	 * appear more than once, and its runs are averaged when scores are computed.
	 */
	private final ArrayList<BenchmarkResult> mTestingResults = new ArrayList<BenchmarkResult>();
	/**
	 * Rebuilt by showResults1_ComputeResults and holds only official chapters whose benchmarks all
	 * have results.
	 */
	private ArrayList<VChapterScore> mChapterScores = new ArrayList<VChapterScore>();
	/**
	 * Rounded score of results that belong to no complete official chapter; it stays 0 when there
	 * are none.
	 */
	private int mCustomChapterScore = 0;
	/**
	 * Stays null unless at least one result failed; a non-null list makes the failed bubble
	 * appear.
	 */
	private ArrayList<HashMap<String, String>> mFailureData = null;
	private ScoresMorpher mScoresMorpher;

	/* AUTOMATIC DATA */
	private ArrayList<String> mAutomaticStrings = new ArrayList<String>();

	/* STATE DATA */
	private static enum State { S_Undefined, S_Startup, S_Benchmarking, S_BenchmarkingInterruped, S_Results, S_Leaving };
	/**
	 * Starts as S_Undefined, which lets only the first switch to S_Startup begin the connection
	 * sequence.
	 */
	private State mState = State.S_Undefined;
	/**
	 * Set in onPause and cleared in onResume; startSequence3 returns early while it is true, and
	 * onResume calls that step again.
	 */
	private boolean mStateActivityIsPaused = false;
	/**
	 * Set by the first back press in Startup or Benchmarking and cleared only by
	 * stateHandlePendingBack.
	 */
	private boolean mStateBackPending = false;
	/**
	 * Startup readiness flags for the tutorial question and the asset unpacking; whichever
	 * parallel branch finishes last passes the check in startSequence3.
	 */
	private boolean mStartupTutorialReady = false;
	private boolean mStartupUnpackReady = false;
	/**
	 * Non-null from factorBenchmark until disposal or interruption; null means no benchmark is in
	 * flight.
	 */
	private AbstractBenchmark mCurrentBenchmark = null;
	/**
	 * Set true only after a successful submission; it is passed to the service in sayQuit and
	 * decides the "s:" line of the automatic log.
	 */
	private boolean mResultsHaveBeenSubmitted = false;

	/* INTERNAL */
	private final Handler mHandler = new Handler();

	
	/**
	 * @return This activity's handler
	 */
	public Handler getHandler() { return mHandler; }



	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the activity lifecycle                                               *
	*                                                                                                             *
	**************************************************************************************************************/

	/* CONSTRUCTOR */
	@Override protected void onCreate ( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );


		// init Vellamo global info
		VellamoInfo.initFrom( this );


		// catch intent
		final Intent startIntent = getIntent();
		// Without an Intent or a session parcel there is nothing to run, so the activity finishes
		// and reopens the main activity with the error text.
		if ( startIntent == null )
		{ directlyStartVellamoActivityWithError( "BenchmarkActivity created with no intent.", 1 ); return; }


		// scavange Intent for Session
		mSession = (BenchmarkSessionParcel)startIntent.getParcelableExtra( "com.sysalix.vellamo/BenchmarkSessionParcel" );
		if ( mSession == null )
		{ directlyStartVellamoActivityWithError( "BenchmarkActivity intent contains no Session.", 2 ); return; }


		// set orientation
		VellamoInfo.applyOrientationSettingToActivity( this, true );


		// attach to Battery service
		BatteryStatus.wireToActivity( this, null );


		// attach to BenchmarkSevice
		mBenchmarkServiceConnector = new BenchmarkServiceConnector( this, this );



		// finish setup before getting into State.Startup
		final Window window = getWindow();
		// Full screen, with the screen kept on while this window is shown, so the display does not
		// switch off during long runs.
		window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		window.setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		window.setBackgroundDrawable( new ColorDrawable( Color.BLACK ) );
		setContentView( R.layout.activity_benchmarks );
		mDisplayContainer = (RelativeLayout)findViewById( R.id.act_ba_container );
		mDisplayedCoolView = (CoolSlidingTextView)findViewById( R.id.act_ba_transit_view );
		// Heavy animations on the transit view follow the global setting; the results view later
		// also requires SDK 14 or newer.
		mDisplayedCoolView.setEnableAnimations( VellamoInfo.ENABLE_HEAVY_ANIM );
		mDisplayedRunnerView = null;
		mDisplayedResultsView = null;
		mSubmissionProgress = null;
		mVibratorManager = (Vibrator)getSystemService( Context.VIBRATOR_SERVICE );
		// Only the transit view is shown here; the session itself starts when onStart moves the
		// state to S_Startup.
		switchDisplayToUnpackingView();
	}

	/**
	 * Finishes this activity first. Code 3 (broken service connection) restarts through
	 * VellamoSession, while any other code starts VellamoActivity as a new task with the error
	 * text attached.
	 */
	private void directlyStartVellamoActivityWithError ( final String error, final int errorCode )
	{
		Logger.apierror( "BenchmarksActivity: emergency restart of Vellamo due to error (" + errorCode + "): " + error );
		finish();
		if ( errorCode == 3 )
		{
			VellamoSession.doRestartVellamoActivityForProblem( this, null );
		}
		else
		{
			final Intent vellamoWithErrorIntent = new Intent( this, VellamoActivity.class );
			vellamoWithErrorIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			vellamoWithErrorIntent.putExtra( INTENT_EXTRA_ERROR, error );
			startActivity( vellamoWithErrorIntent );
		}
	}



	/* LifecycleEvents */
	@Override protected void onStart ( )
	{
		super.onStart();
		// From S_Undefined this begins connecting to the service; on any later onStart
		// setNextState either rejects the same state or restores the old one, so the state does
		// not change.
		setNextState( State.S_Startup );
	}
	@Override protected void onPause ( )
	{

		super.onPause();
		// Set even when finishing, so startup callbacks that arrive later do not move the screen
		// forward.
		mStateActivityIsPaused = true;
		// A finishing activity only unwires the battery monitor; otherwise a running benchmark
		// becomes interrupted, which unloads it and leaves the session.
		if ( isFinishing() )
		{
			if ( BatteryStatus.isWired() ) BatteryStatus.unwireFromActivity( this );
		}
		else
		{
			switch ( mState )
			{
			case S_Benchmarking:
				setNextState( State.S_BenchmarkingInterruped );
				break;
			}
		}
	}
	@Override protected void onResume ( )
	{
		// Read before clearing so that a startup paused during step 3 can retry that step now.
		final boolean wasPaused = mStateActivityIsPaused;
		mStateActivityIsPaused = false;


		super.onResume();


		switch ( mState )
		{
		case S_Startup:
			// startSequence3 re-checks both ready flags and a pending back, so calling it again
			// here is harmless if startup has not finished.
			if ( wasPaused ) startSequence3_ClearScreen();
			break;

		default:
		}
	}
	@Override protected void onStop ( )
	{
		// The isWired check prevents a second unwire when onPause already did it for a finishing
		// activity.
		if ( BatteryStatus.isWired() ) BatteryStatus.unwireFromActivity( this );


		super.onStop();
	}



	/* ONBACKPRESSED OPERATOR */
	@Override public void onBackPressed ( )
	{
		if ( isFinishing() ) return;
		switch ( mState )
		{
		case S_Startup:
			// Every back press while unpacking is still running asks the unpacker to stop; the
			// first press also marks back as pending so startSequence3 leaves instead of starting
			// the benchmarks.
			if ( !mStartupUnpackReady ) LocalAssetsUnpacker.getInstance( this ).tryStopAllAsyncUnpackings();
			if ( !mStateBackPending ) { mStateBackPending = true; displayPassivePopup( getString(R.string.ba_state_startup_back) ); }
			else displayPassivePopup( getString(R.string.ba_state_startup_back2) );
			break;

		case S_Benchmarking:
			// The first press only warns and tells the runner; the pending flag is then acted on
			// when the next benchmark would load or the sequence ends. A second press interrupts
			// at once.
			if ( !mStateBackPending )
			{
				mStateBackPending = true;
				displayPassivePopup( getString(R.string.ba_state_benchmarking_back) );
				if ( mDisplayedRunnerView != null ) mDisplayedRunnerView.aboutToQuitBenchmarking();
			}
			else { displayPassivePopup( getString(R.string.ba_state_benchmarking_back2) ); stateHandlePendingBack(); }
			break;

		case S_BenchmarkingInterruped:
			// An interrupted session has nothing to resume, so back simply leaves.
			displayPassivePopup( getString(R.string.ba_state_interrupted_back) );
			setNextState( State.S_Leaving );
			break;

		case S_Results:
			// Once the submission dialog exists, back does nothing until the server answers.
			if ( mSubmissionProgress == null )
			{
				displayPassivePopup( getString(R.string.ba_state_results_back) );
				setNextState( State.S_Leaving );
			}
			break;

		case S_Leaving:
			// Automatic runs stop after writing the log in the Leaving state, so here a back press
			// is what finishes the activity.
			if ( mSession.IsAutomatic ) leaveSequence1_endBenchmarksActivity();
			break;
		}
	}

	/* RunnerViewCallbacks */
	@Override public void onRunnerViewRequestStop ( )
	{
		// A stop request from the runner takes the same two-press path as the hardware back key.
		onBackPressed();
	}





	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the main state machine                                               *
	*                                                                                                             *
	**************************************************************************************************************/

	public void displayPassivePopup ( final String msg ) { Logger.userMessagePassive( msg, this ); }
	public void displayPassivePopup ( final int resid ) { Logger.userMessagePassive( getString( resid ), this ); }

	/**
	 * The new state is stored before its entry sequence runs, because those sequences can call
	 * setNextState again synchronously; for example, S_BenchmarkingInterruped immediately goes on
	 * to S_Leaving.
	 */
	private void setNextState ( final State state )
	{
		final State oldState = mState;
		// Entering the state already held is rejected, which is what makes a second onStart
		// harmless.
		if ( oldState == state ) { Logger.apierror( "BenchmarksActivity.setNextState: already in " + state ); return; }
		// A pending back is only logged here and stays set.
		if ( mStateBackPending ) Logger.apierror( "BenchmarksActivity.setNextState: back pending when switching to " + state + ". Should've been handled." );
		mState = state;

		switch ( mState )
		{
		case S_Startup:
			// Startup runs only from the initial state; from any other state the previous state is
			// put back.
			if ( oldState == State.S_Undefined )
			{ startSequence0_ConnectService(); }
			else
			{ Logger.notImplemented( "Start from a different state: " + oldState ); mState = oldState; return; }
			break;

		case S_Benchmarking:
			// Benchmarks start only straight from Startup.
			if ( oldState == State.S_Startup )
			{ startNextBenchmark0_StartSequence(); }
			else if ( oldState == State.S_BenchmarkingInterruped )
			{ Logger.notImplemented( "Resuming from an interruption" ); return; }
			else
			{ Logger.notImplemented( "Start from a different state: " + oldState ); return; }
			break;

		case S_BenchmarkingInterruped:
			interruptBenchmarks0_StopBenchmarking();
			break;

		case S_Results:
			// Results are computed only when coming from Benchmarking.
			if ( oldState == State.S_Benchmarking )
			{ showResults0_Morph(); }
			else
			{ Logger.notImplemented( "Showing results from an unknown state" ); return; }
			break;

		case S_Leaving:
			leaveSequence0_Leave();
			break;
		}
	}

	/**
	 * Returns true when it switched state, so the caller must stop its own sequence. Only Startup
	 * (leave) and Benchmarking (interrupt) act; in other states the flag is cleared and false is
	 * returned.
	 */
	private boolean stateHandlePendingBack ( )
	{
		if ( !mStateBackPending ) return false;
		mStateBackPending = false;
		switch ( mState )
		{
		case S_Startup: setNextState( State.S_Leaving ); return true;
		case S_Benchmarking: setNextState( State.S_BenchmarkingInterruped ); return true;
		}
		return false;
	}







	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the startup state/sequence                                           *
	*                                                                                                             *
	**************************************************************************************************************/

	/* Start Sequence */
	/* 0 - try to connect to the BenchmarkService */
	private void startSequence0_ConnectService ( )
	{
		// Asynchronous: the outcome arrives in onBenchmarkServiceConnected,
		// onBenchmarkServiceConnectionBroken or onBenchmarkServiceException.
		mBenchmarkServiceConnector.connectToBenchmarkService();
	}
	/* A - service should be connected, start parallel init sequences */
	@Override public void onBenchmarkServiceConnected ( )
	{
		startSequence1_ParallelStart();
	}
	/* B0 - had a brief but intense relationship with the benchmark service */
	@Override public void onBenchmarkServiceConnectionBroken ( )
	{
		displayPassivePopup( R.string.ba_usererror_no_service_conn );
		// Code 3 makes directlyStartVellamoActivityWithError restart through VellamoSession
		// instead of passing the error text.
		directlyStartVellamoActivityWithError( "BenchmarkService connection broken", 3 );
	}
	/* B1 - something happened while talking to the Service */
	@Override public void onBenchmarkServiceException ( final Exception ex )
	{
		displayPassivePopup( R.string.ba_usererror_comm_error );
		directlyStartVellamoActivityWithError( "BenchmarkService communication exception", 4 );
	}





	/* 1 - show init graphics and start parallel init sequences */
	private void startSequence1_ParallelStart ( )
	{
		// show transition view
		mDisplayedCoolView.setImageResource( R.drawable.vellamo_type );
		// Both branches end by calling startSequence3, which passes only once both ready flags are
		// set; for example, if unpacking finishes first, step 3 returns, and the tutorial answer
		// later lets it proceed.
		startSequence2_Parallel_CheckTutorial();
		startSequence2_Parallel_UnpackAssets();
	}
	/* 2.a - check if the Tutorial should be displayed/asked for */
	private void startSequence2_Parallel_CheckTutorial ( )
	{
		// The tutorial runs before each benchmark only when the setting is on and the run is not
		// automatic.
		mShowTutorialBeforeBenchmark = VellamoInfo.getSettingsEnableBenchmarksTutorial( this ) && !mSession.IsAutomatic;
		final boolean alreadyAsked = IRemember.test( this, "ba-tutorial-asked", false );
		// The question is asked at most once per install: only when it was never asked, the
		// tutorial setting is off and the run is manual. The flag is stored before the dialog
		// appears, and the answer comes back in onTutorialResponse.
		if ( !alreadyAsked && !mShowTutorialBeforeBenchmark && !mSession.IsAutomatic )
		{
			IRemember.set( this, "ba-tutorial-asked", true );
			BenchmarksDialogs.showTutorialRequestDialog( this, this );
		}
		else
		{
			mStartupTutorialReady = true;
			startSequence3_ClearScreen();
		}
	}
	/* A - about to start/jump to the first benchmark */
	@Override public void onTutorialResponse ( final boolean yesplease )
	{ mShowTutorialBeforeBenchmark = yesplease; mStartupTutorialReady = true; startSequence3_ClearScreen(); }

	/* 2.b - check what asset folders we need to unpack and unpack them */
	private void startSequence2_Parallel_UnpackAssets ( )
	{
		// prepare unique list of assets to unpack
		final ArrayList<String> unpack_list = new ArrayList<String>();
		// Only benchmarks after LastBenchmarkIndex are scanned; for example, with
		// LastBenchmarkIndex 1 and five ids, indices 2 to 4 are checked.
		final int start_idx = mSession.LastBenchmarkIndex + 1, max_idx = mSession.BenchmarkSequence.size();
		for ( int i = start_idx; i < max_idx; ++i )
		{
			final String bid = mSession.BenchmarkSequence.get( i );
			// Ids whose identity cannot be read are skipped here; creating them later fails on its
			// own and they are skipped there too.
			final AbstractBenchmark.Identity avid = AbstractBenchmark.ID( bid );
			if ( avid == null ) { Logger.apierror( "BenchmarkActivity: cannot read IDENTITY of " + bid + ". Skipping."  ); continue; }

			final String asset_folder = avid.getAssetFolder();
			// Null or empty folders and folders already listed are skipped, so each folder is
			// unpacked once.
			if ( (asset_folder == null) || (asset_folder.length() <= 0) || unpack_list.contains( asset_folder ) ) continue;
			unpack_list.add( asset_folder );
		}


		// start unpacker
		if ( !unpack_list.isEmpty() )
		{
			final LocalAssetsUnpacker unpacker = LocalAssetsUnpacker.getInstance( this );
			unpacker.startAsyncUnpacking( unpack_list, new LocalAssetsUnpacker.Callbacks() {
				@Override public void onUnpackingBegin ( final int size )
				{
					// The progress maximum is the size reported by the unpacker, and each progress
					// callback moves the transit view's bar.
					mDisplayedCoolView.setMax( size );
					mDisplayedCoolView.setProgress( 0 );
					// The sliding strings name the chapters found in the whole sequence, followed
					// by the loading message.
					ArrayList<String> sl = getLoadingStringsFromBenchmarkIds( getResources(), mSession.BenchmarkSequence );
					sl.add( getString( R.string.ba_loading_message ) );
					mDisplayedCoolView.setStrings( sl );
				}
				@Override public void onUnpackingProgress ( final int progress )
				{ mDisplayedCoolView.setProgress( progress ); }
												
				@Override public void onUnpackingEnd ( final boolean success )
				{
					// Failed unpacking only warns; startup still goes on, and benchmarks that need
					// the missing files must cope with that themselves.
					if ( !success )
					{
						displayPassivePopup( "Couldn't copy all the Assets to disk. Some Benchmarks may not work." );
						Logger.warn( "BenchmarksActivity.onUnpackingEnd: error unpacking, continuing anyway." );
					}
					mStartupUnpackReady = true;
					startSequence3_ClearScreen();
				}
			} );
		}
		else { mStartupUnpackReady = true; startSequence3_ClearScreen(); }
	}

	/* 3 - clear screen (showing whatever from the Unpacking sequence on it */
	private void startSequence3_ClearScreen ( )
	{
		// pre-conditions or wait
		if ( !mStartupTutorialReady || !mStartupUnpackReady ) return;
		// A paused activity must not start benchmarks; onResume calls this step again.
		if ( mStateActivityIsPaused ) return;
		// A back press during startup takes effect here by switching to S_Leaving instead of
		// starting the first benchmark.
		if ( stateHandlePendingBack() ) return;


		// When the transit view shows content, it slides out first and the first benchmark starts
		// from its cleared callback.
		if ( mDisplayedCoolView.getHasContent() )
		{
			mDisplayedCoolView.transitionOutAsync( new CoolSlidingTextView.OutCallbacks() {
				@Override public void onCoolSlidingViewCleared ( ) { startSequence4_FirstBenchmark(); }
			} );
		}
		else
		{ startSequence4_FirstBenchmark(); }
	}

	/* 4 - go to the first benchmark */
	private void startSequence4_FirstBenchmark ( )
	{
		setNextState( State.S_Benchmarking );
	}





	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the actual benchmark 1-2-3                                           *
	*                                                                                                             *
	**************************************************************************************************************/

	/* start (the first benchmark) */
	private void startNextBenchmark0_StartSequence ( )
	{
		// The service hears about the session start once, before the first benchmark is loaded.
		mBenchmarkServiceConnector.saySessionStarted();
		startNextBenchmark1_LoadNextBenchmark();
	}
	/* load next benchmark from class */
	private void startNextBenchmark1_LoadNextBenchmark ( )
	{
		// handle pending back
		if ( stateHandlePendingBack() ) return;


		// load next benchmark and interface
		Logger.apiAssert( mCurrentBenchmark == null );
		// The next index comes from LastBenchmarkIndex, so the session parcel always records the
		// last benchmark that was attempted.
		final int next_idx = mSession.LastBenchmarkIndex + 1;
		// Reaching the end here ends the sequence normally, so results are still shown.
		if ( next_idx >= mSession.BenchmarkSequence.size() )
		{ Logger.apierror( "BenchmarkActivity.startNextBenchmark: shouldn't be here with no benchmarks" ); onBenchmarkSequenceEnded(); return; }
		// The index moves forward before the benchmark is built, so a broken benchmark is skipped
		// rather than retried.
		mSession.LastBenchmarkIndex = next_idx;


		// skip to next benchmark if broken
		final String bid = mSession.BenchmarkSequence.get( mSession.LastBenchmarkIndex );
		// The service is told about the start even if construction then fails.
		mBenchmarkServiceConnector.sayBenchmarkStarted( bid );
		mCurrentBenchmark = factorBenchmark( bid );
		// Each broken id adds one recursive call, which either loads the following id or ends the
		// sequence once the index passes the last entry.
		if ( mCurrentBenchmark == null )
		{ Logger.apierror( "BenchmarkActivity: cannot create benchmark of type " + bid + ". Skipping." ); startNextBenchmark1_LoadNextBenchmark(); return; }


		// already have a runner? if we can use it, then do, otherwise first unplug the old one
		// otherwise load a new one. always plug the new runner and load the new benchmark.
		// if anything fails, remove the current benchmark from memory and go to next
		if ( mDisplayedRunnerView != null )
		{
			// A runner that supports the new benchmark is kept and only loaded again; otherwise
			// the old runner is unplugged asynchronously and the new one is plugged from
			// onRunnerViewUnplugged.
			if ( mDisplayedRunnerView.supports( mCurrentBenchmark ) )
			{ startNextBenchmarkX_LoadNextBenchmark(); }
			else
			{ startNextBenchmarkX_UnplugPreviousRunnerView(); }
		}
		else
		{ startNextBenchmarkX_PlugNextRunnerView(); }
	}
	/* 1a unplug the old runner (it doesn't support the new benchmark) */
	private void startNextBenchmarkX_UnplugPreviousRunnerView ( )
	{
		// Completion arrives in onRunnerViewUnplugged, which goes on to plug the next runner.
		mDisplayedRunnerView.unplugAsync();
	}
	/* 1a - unplug ended successfully */
	@Override public void onRunnerViewUnplugged ( )
	{
		startNextBenchmarkX_PlugNextRunnerView();
	}
	/* 1b init next runner*/
	private void startNextBenchmarkX_PlugNextRunnerView ( )
	{
		// get interface (and disconnect/destroy the previous one if appropriate)
		final RunnerView runner = getRunnerViewForBenchmark( mDisplayedRunnerView, mCurrentBenchmark, mSession.BenchmarkSequence, this, this );
		// Without a runner the benchmark is dropped and the loop moves to the next id.
		if ( runner == null )
		{ Logger.apierror( "BenchmarkActivity: cannot create runnerview for benchmark " + mCurrentBenchmark.getBenchmarkId() + ". Skipping." ); mCurrentBenchmark = null; startNextBenchmark1_LoadNextBenchmark(); return; }


		// plug in interface
		switchDisplayToRunnerView( runner );
		// Plugging is asynchronous and continues in onRunnerViewPlugged.
		runner.plugAsync();
	}
	/* 2 load benchmark */
	@Override public void onRunnerViewPlugged ( )
	{
		startNextBenchmarkX_LoadNextBenchmark();
	}
	/* 2a load benchmark */
	private void startNextBenchmarkX_LoadNextBenchmark ( )
	{
		// A false return means the load failed at once; on success the loaded callback arrives in
		// onBenchmarkLoaded.
		if ( !mDisplayedRunnerView.loadBenchmarkAsync( mCurrentBenchmark, mSession.LastBenchmarkIndex ) )
		{ Logger.apierror( "BenchmarkActivity: cannot load benchmark into the runnerview " + mCurrentBenchmark.getBenchmarkId() + ". Skipping." ); mCurrentBenchmark = null; startNextBenchmark1_LoadNextBenchmark(); return; }
	}
	/* 3 - start benchmark execution */
	@Override public void onBenchmarkLoaded ( )
	{
		// need to pop tutorial before running benchmark?
		if ( !mShowTutorialBeforeBenchmark || (mCurrentBenchmark == null) )
		{ startNextBenchmark2_RunBenchmark(); return; }
		// With the tutorial on, an explanation dialog comes before every benchmark, and running
		// waits for onExplanationDismissed.
		BenchmarksDialogs.showExplanationDialog( this, mCurrentBenchmark, this );
	}
	/* 3a - wait for the tutorial to be dismissed */
	@Override public void onExplanationDismissed ( )
	{
		startNextBenchmark2_RunBenchmark();
	}
	/* 3b run the benchmark */
	private void startNextBenchmark2_RunBenchmark ( )
	{
		// Execution is asynchronous and ends in onBenchmarkExecutionEnded.
		final boolean ok = mDisplayedRunnerView.runBenchmarkAsync();
		if ( !ok ) Logger.notImplemented();
	}
	/* 4 - stop execution and get result */
	@Override public void onBenchmarkExecutionEnded ( final AbstractBenchmark benchmark )
	{


		// After an interruption has cleared mCurrentBenchmark, a late end callback is logged and
		// its result is dropped.
		if ( mCurrentBenchmark == null )
		{ Logger.apierror( "BenchmarksActivity.onBenchmarkExecutionEnded: no benchmark" ); return; }


		// get result
		mTestingResults.add( benchmark.getResult() );
		// The result has already been stored, and the service is told about the end before the
		// benchmark is disposed.
		mBenchmarkServiceConnector.sayBenchmarkEnded( benchmark.getBenchmarkId() );
		saveResumableState();
		startNextBenchmark3_DisposeBenchmark();
	}
	private void saveResumableState ( )
	{
	}
	/* 5 - dispose */
	private void startNextBenchmark3_DisposeBenchmark ( )
	{
		// unload benchmark from the runner
		mDisplayedRunnerView.unloadAndDeleteBenchmark();
		// The reference is dropped and System.gc() requests a collection before the next benchmark
		// is built.
		mCurrentBenchmark = null;
		System.gc();


		// For example, with three ids the sequence ends after index 2 finishes; otherwise the loop
		// loads the next one.
		if ( mSession.LastBenchmarkIndex >= (mSession.BenchmarkSequence.size() - 1) )
		{ onBenchmarkSequenceEnded(); }
		else
		{ startNextBenchmark1_LoadNextBenchmark(); }
	}
	/* 6 - shutdown */
	public void onBenchmarkSequenceEnded ( )
	{


		// The service hears that the session ended even when a pending back then skips the
		// results.
		mBenchmarkServiceConnector.saySessionEnded();
		// A pending back from Benchmarking turns into an interruption and then leaving, so no
		// results are computed or shown.
		if ( stateHandlePendingBack() ) return;
		setNextState( State.S_Results );
	}





	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the interruption state/sequence                                      *
	*                                                                                                             *
	**************************************************************************************************************/

	/* 0 - stop execution */
	private void interruptBenchmarks0_StopBenchmarking ( )
	{
		// Both must exist for there to be something to unload; either way the state then moves on
		// to leaving.
		if ( (mDisplayedRunnerView != null) && (mCurrentBenchmark != null) )
		{
			// unload benchmark from the runner
			mDisplayedRunnerView.unloadAndDeleteBenchmark();
			mCurrentBenchmark = null;
		}


		// ciao!
		setNextState( State.S_Leaving );
	}





	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the results/upload state/sequence                                    *
	*                                                                                                             *
	**************************************************************************************************************/

	/* 0 - morph score */
	private void showResults0_Morph ( )
	{
		// With no results at all there is nothing to show or submit, so the state goes straight to
		// leaving.
		if ( mTestingResults.isEmpty() ) { onSubmissionDenied( true ); }
		else
		{
			switchDisplayToResultsView();
			// The morpher animates the raw results and continues in onScoresMorphingEnded.
			mScoresMorpher = new ScoresMorpher( this, this );
			mScoresMorpher.startMorphing( mTestingResults );
		}
	}
	/* A - end sequence */
	@Override public void onScoresMorphingEnded ( )
	{
		mScoresMorpher = null;
		showResults1_ComputeResults();
	}
	/* 1 - compute results */
	private void showResults1_ComputeResults ( )
	{
		// Grouping results by benchmark id keeps repeated runs of one benchmark together so that
		// they can be averaged.
		mChapterScores = new ArrayList<VChapterScore>();


		// group results per Benchmark
		final HashMap< String, ArrayList< BenchmarkResult > > classBenchsMap = new HashMap< String, ArrayList< BenchmarkResult > >();
		for ( final BenchmarkResult result : mTestingResults )
		{
			final String bid = result.getBenchmarkId();
			if ( !classBenchsMap.containsKey( bid ) ) classBenchsMap.put( bid, new ArrayList< BenchmarkResult >() );
			final ArrayList< BenchmarkResult > classBenchs = classBenchsMap.get( bid );
			classBenchs.add( result );
		}


		// create scores for official tests (enumerate benchmarks)
		for ( final VChapter chapter : VChapter.OfficialChapters )
		{
			final ArrayList< BenchmarksList.Description > bdescs = BenchmarksList.getInstance( this ).getDescriptions( chapter );
			Logger.apiAssert( !bdescs.isEmpty() );
			// A chapter is scored only if every benchmark listed for it has at least one result;
			// for a partial chapter the loop breaks, its results stay in the map, and they end up
			// in the custom bucket below.
			boolean chapterHadData = !bdescs.isEmpty();
			for ( final BenchmarksList.Description bdesc : bdescs )
			{
				if ( !classBenchsMap.containsKey( bdesc.benchmarkId ) )
				{ chapterHadData = false; break; }
			}
			if ( !chapterHadData ) continue;


			final ArrayList< ArrayList< BenchmarkResult > > benchmarksSequence = new ArrayList< ArrayList< BenchmarkResult > >();
			for ( final BenchmarksList.Description bdesc : bdescs )
			{
				// Removing the groups as they are used means that whatever remains after the loop
				// belongs to no complete official chapter.
				final ArrayList< BenchmarkResult > bclass_results = classBenchsMap.remove( bdesc.benchmarkId );
				benchmarksSequence.add( bclass_results );
			}


			// sum up the chapter stats
			final ChapterStats stats = computeChapterStats( benchmarksSequence );


			// apply trouble flag from service
			stats.troubleFlags |= mSession.Trouble.getTroubleForChapter( chapter );


			// save in Vellamo and in our dataset
			writePersistentResult( this, chapter, stats );
			// The list keeps the unrounded score, while the stored result and the log line use the
			// rounded one.
			mChapterScores.add( new VChapterScore( chapter, stats.score, stats.troubleFlags ) );
			// Automatic log line format: "c: " followed by the chapter id, the rounded score and
			// the trouble flags, separated by commas.
			mAutomaticStrings.add( "c: " + chapter.toChapterId() + "," + String.valueOf( stats.roundedScore ) + "," + String.valueOf( stats.troubleFlags ) );
		}


		// if there are results left in the map, they are from the custom test
		if ( !classBenchsMap.isEmpty() )
		{
			// prepare chapter in sequence
			final ArrayList< ArrayList< BenchmarkResult > > benchmarksSequence = new ArrayList< ArrayList< BenchmarkResult > >();
			// Custom groups follow HashMap key order, which has no fixed order; the sum does not
			// depend on it, but the order of allBenchmarks in the results page does.
			for ( final String cid : classBenchsMap.keySet() ) { benchmarksSequence.add( classBenchsMap.get( cid ) ); }


			// sum up the chapter stats
			final ChapterStats stats = computeChapterStats( benchmarksSequence );


			// apply trouble flag from service
			stats.troubleFlags |= mSession.Trouble.getTroubleForChapter( VChapter.SPECIAL_CHAPTER_CUSTOM );


			// save in Vellamo
			writePersistentResult( this, VChapter.SPECIAL_CHAPTER_CUSTOM, stats );
			mCustomChapterScore = stats.roundedScore;
			// When nothing is left over, the else branch clears the stored custom score instead.
			mAutomaticStrings.add( "c: " + VChapter.SPECIAL_CHAPTER_CUSTOM.toChapterId() + "," + String.valueOf( mCustomChapterScore ) + "," + String.valueOf( stats.troubleFlags ) );


		}
		else { clearPersistentResult( this, VChapter.SPECIAL_CHAPTER_CUSTOM ); }


		// save failures
		mFailureData = null;
		for ( final BenchmarkResult r : mTestingResults )
		{
			if ( !r.getHasFailed() ) continue;
			// A null failure reason is stored as an empty string, so the failure dialog always
			// receives three strings.
			final String failed_code = String.valueOf( r.getFailedCode() ), failed_reason = r.getFailedReason();
			final HashMap<String, String> h = new HashMap<String, String>(); h.put( "name", r.getPrettyName() ); h.put( "code", failed_code ); h.put( "reason", (failed_reason == null) ? ("") : (failed_reason) );
			// Created only on the first failure, which keeps the failed bubble hidden when every
			// benchmark passed.
			if ( mFailureData == null ) mFailureData = new ArrayList<HashMap<String, String>>();
			mFailureData.add( h );
		}

		for ( final BenchmarkResult r : mTestingResults )
		{
			final String bid = r.getBenchmarkId(), chid = r.getChapterId();
			final int fail_code = r.getFailedCode();
			// String.valueOf on a null Double score prints "null" in the automatic line.
			final String score = String.valueOf( r.getScore() );
			final double duration = r.getDuration();
			// One "b:" line per result: id, chapter id, fail code, score and duration, separated
			// by commas.
			mAutomaticStrings.add( "b: " + bid + "," + chid + "," + fail_code + "," + score+ "," + duration );
		}


		// end sequence
		showResults2_DisplayResults();
	}
	/* 2 - show results (and get the submission answer) */
	private void showResults2_DisplayResults ( )
	{
		// put values in the results view
		populateResultsView();


		// if this is automatic run, submit directly
		if ( mSession.IsAutomatic )
		{
			// Automatic runs hide both buttons and submit without asking.
			findViewById( R.id.act_ba_results_btn_no ).setVisibility( View.GONE );
			findViewById( R.id.act_ba_results_btn_yes ).setVisibility( View.GONE );
			doSubmitJson();
			return;
		}


		// use the previously remembered submission answer, if any
		final String last_answer = IRemember.testString( this, "ba-submit-autoanswer", null );
		// A stored "yes" submits at once and a stored "no" leaves without submitting; with no
		// stored answer the activity waits for the buttons. Only the yes button writes an answer,
		// via its checkbox.
		if ( "yes".equals( last_answer ) )
		{
			onSubmissionAllowed();
		}
		else if ( "no".equals( last_answer ) )
		{
			onSubmissionDenied( false );
		}
	}
	/* s - save in Vellamo application */
	private static void writePersistentResult ( final Context context, final VChapter chapter, final ChapterStats stats )
	{
		// A results web page is generated, and its path is stored together with the rounded score
		// and the current date.
		final String resultsfullp = BenchmarkResultsHTMLRender.generateResultsWebPage( context, stats.roundedScore, stats.troubleFlags, stats.allBenchmarks, chapter.toPrettyName( context.getResources() ), chapter.toChapterId().toLowerCase() );
		VellamoInfo.setChapterScore( context, chapter, stats.roundedScore, new Date(), resultsfullp );
	}
	private static void clearPersistentResult ( final Context context, final VChapter chapter )
	{
		// A score of -1 with null date and path marks the custom chapter as having no result.
		VellamoInfo.setChapterScore( context, chapter, -1, null, null );
	}
	/* s - compute stats */
	private static ChapterStats computeChapterStats ( final ArrayList<ArrayList<BenchmarkResult>> benchmarksSequence )
	{
		// sum up all
		final ChapterStats stats = new ChapterStats();
		// Every result of the chapter, failed ones included, goes into allBenchmarks for the
		// results page.
		stats.allBenchmarks = new ArrayList<BenchmarkResult>();
		for ( final ArrayList<BenchmarkResult> benchmark_results : benchmarksSequence )
		{
			stats.allBenchmarks.addAll( benchmark_results );
			double bscore = 0.0;
			int bpasses = 0;
			for ( final BenchmarkResult result : benchmark_results )
			{
				final Double score = result.getScore();
				// Failed runs and runs without a score are left out of the average.
				if ( result.getHasFailed() || (score == null) ) continue;
				++bpasses; bscore += score;
			}
			// Example: benchmark A has runs scoring 10 and 20, giving 15; benchmark B failed every
			// run, so chapterFailures becomes 1 and B adds nothing; the chapter score is 15.
			if ( bpasses < 1 ) { ++( stats.chapterFailures ); continue; }
			bscore /= (double)bpasses;
			stats.score += bscore;
		}


		// round
		stats.roundedScore = (int)Math.round( stats.score );


		// add trouble flags (failures in chapter)
		if ( stats.chapterFailures > 0 ) stats.troubleFlags |= 1L;
		// Bit 1 is set in troubleFlags when any benchmark had no passing run; the caller then adds
		// the service's trouble flags with OR.
		return stats;
	}
	/**
	 * Mutable holder filled by computeChapterStats and read by writePersistentResult and the
	 * chapter score list.
	 */
	private static class ChapterStats
	{
		public ArrayList<BenchmarkResult> allBenchmarks;
		/**
		 * Sum of the per-benchmark averages, not their mean.
		 */
		public double score;
		public int roundedScore;
		/**
		 * Number of benchmarks in the chapter with no passing run.
		 */
		public int chapterFailures;
		public long troubleFlags;


		/* INIT/CLONE */
		public ChapterStats ( )
		{
			score = 0.0; roundedScore = 0;
			chapterFailures = 0;
			troubleFlags = 0;
		}
	}



	/* CLICK INTERPRETER */
	@Override public void onClick ( final View v )
	{
		// The three score bubble views all release the bubble layer; the yes button stores "yes"
		// for later sessions only when the acknowledge checkbox is ticked.
		switch ( v.getId() )
		{
		case R.id.act_ba_results_suppbubble: BenchmarksDialogs.showFailedDialog( this, mFailureData ); break;
		case R.id.act_ba_results_img_0: case R.id.act_ba_results_img_1: case R.id.act_ba_results_img_single_test: releaseResultsBubbles(); break;
		case R.id.act_ba_results_btn_no: onSubmissionDenied( false ); break;
		case R.id.act_ba_results_btn_yes: { final CheckBox cb = (CheckBox)findViewById( R.id.dialog_submitscore_acknowledge ); if ( cb.isChecked() ) IRemember.setString( this, "ba-submit-autoanswer", "yes" ); onSubmissionAllowed(); } break;
		}
	}

	/* SUBMISSION ALLOWED/DENIED */
	@Override public void onSubmissionAllowed ( )
	{
		// The bubbles are released before submitting so the feedback plays while waiting.
		releaseResultsBubbles();
		doSubmitJson();
	}
	private void doSubmitJson ( )
	{
		// The dialog is created once and shown again on every submission attempt.
		if ( mSubmissionProgress == null )
		{
			mSubmissionProgress = new ProgressDialog( this );
			mSubmissionProgress.setMessage( getString( R.string.dialog_server_submission_waitmessage ) );
			// It cannot be cancelled, and back presses are ignored while it exists, so the user
			// waits for the server's answer.
			mSubmissionProgress.setCancelable( false );
		}
		mSubmissionProgress.show();
		// Chapter scores and raw results are sent together with the device id; the answer comes
		// back in onSubmissionSuccessful or onSubmissionFailed.
		ServerUplink.submitData( ServerUplink.buildDataSubmissionObject( VellamoInfo.PERSISTENT_DID, mTestingResults, mChapterScores ), this, 3 );
	}
	@Override public void onSubmissionSuccessful ( final String did, final String sid )
	{


		if ( mSubmissionProgress != null ) mSubmissionProgress.dismiss();


		// set Device and Submission Id for this (and others to come, and the history)
		if ( VellamoInfo.PERSISTENT_DID == null ) VellamoInfo.setDeviceId( this, did );
		// The device id is stored only when none exists yet; the submission id is stored as the
		// last one and then once for each submitted chapter.
		VellamoInfo.setSubmissionLastId( this, sid );
		for ( final VChapterScore cs : mChapterScores )
		{
			switch ( cs.getChapter() )
			{
			case CHAPTER_HTML5: VellamoInfo.setSubmissionHtml5Id( this, sid ); break;
			case CHAPTER_METAL: VellamoInfo.setSubmissionMetalId( this, sid ); break;
			default: Logger.notImplemented(); break;
			}
		}


		// email result
		if ( VellamoInfo.getSettingsEmailResults( this ) )
		{ final String recip = VellamoInfo.getSettingsEmailRecipient( this ); if ( recip != null ) saveEmailBodyToFile(); }


		// that's all folks
		mResultsHaveBeenSubmitted = true;
		// When email results are enabled and a recipient is set, the email body was written to a
		// file above; then the session leaves.
		setNextState( State.S_Leaving );
	}
	@Override public void onSubmissionFailed ( )
	{


		if ( mSubmissionProgress != null ) mSubmissionProgress.dismiss();


		// deny (without counting) and let user start again when convenient
		displayPassivePopup( getString( R.string.ba_dialog_submit_submissionerror ) );
		// After a failed submission the scores already written locally remain, and the session
		// leaves.
		onSubmissionDenied( true );
	}
	@Override public void onSubmissionDenied ( final boolean withoutPopup )
	{
		// The withoutPopup argument does not change anything here; both denial paths go straight
		// to leaving.
		mResultsHaveBeenSubmitted = false;
		setNextState( State.S_Leaving );
	}
	/* (r) email */
	private void saveEmailBodyToFile ( )
	{
		final Resources r = getResources();


		// prepare a table of Strings (that we will eventually parse to fill a file)
		final ArrayList<String[]> bigStringTable = new ArrayList<String[]>( 20 );


		// add the device information
		final String device_name = new StringBuilder( String.valueOf( AndroidTargetInfo.getPrettyModelName() ) ).append(" ").append(Build.PRODUCT).toString();
		// Each row has two cells, a label and a value, which are later padded into two text
		// columns.
		bigStringTable.add( new String[] { getString( R.string.email_body_device ), device_name } );
		bigStringTable.add( new String[] { getString( R.string.email_body_date ), Numbers.dateToLocaleString( new Date() ) } );


		// add the Chapter Table (if required)
		if ( !mChapterScores.isEmpty() )
		{
			// A pair of empty cells makes a blank separator line in the output.
			bigStringTable.add( new String[] { "", "" } );
			bigStringTable.add( new String[] { getString( R.string.email_body_chapter ), getString( R.string.email_body_score ) } );
			for ( final VChapterScore cr : mChapterScores ) bigStringTable.add( cr.toEmailTableRow( r ) );
		}


		// add the Benchmark Table
		bigStringTable.add( new String[] { "", "" } );
		bigStringTable.add( new String[] { getString( R.string.email_body_benchmark ), getString( R.string.email_body_score ) } );
		for ( final BenchmarkResult result : mTestingResults ) bigStringTable.add( result.toEmailTableRow() );


		// compute length and pad
		int min_col_pad = 0;
		// The first column width is the longest label plus two spaces; for example, if the longest
		// label has 9 characters, every label is padded to 11.
		for ( int i = 0; i < bigStringTable.size(); ++i )
		{ final int len = bigStringTable.get( i )[0].length(); if ( len > min_col_pad ) min_col_pad = len; }
		min_col_pad += 2;


		final StringBuilder email_generator = new StringBuilder();
		for ( int i = 0; i < bigStringTable.size(); ++i )
		{
			final String[] row_entries = bigStringTable.get( i );
			email_generator.append( row_entries[0] );
			for ( int len = row_entries[0].length(); len < min_col_pad; ++len ) email_generator.append( ' ' );
			email_generator.append( row_entries[1] ).append( '\n' );
		}
		// The body is only written to a package file; nothing here sends it.
		FileUtils.writePackageFile( this, "email_results_body.txt", email_generator.toString() );
	}







	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the quitting state/sequence                                          *
	*                                                                                                             *
	**************************************************************************************************************/

	/* 0 - leave (automatic runs only write their data to the log) */
	private void leaveSequence0_Leave ( )
	{
		// Automatic runs print tagged lines between start and end markers and stay open; the next
		// back press in S_Leaving finishes the activity.
		if ( mSession.IsAutomatic )
		{
			Log.e("VAUTOMATIC","<automatic>");
			// Commas in the device name become underscores because the log lines use commas as
			// separators.
			Log.e("VAUTOMATIC", "d: " + VellamoInfo.DEVICE_PRETTYNAME.replace(',', '_') );
			Log.e("VAUTOMATIC", "s: " + ( mResultsHaveBeenSubmitted ? ( VellamoInfo.LAST_SID ) : ( "null" ) ) );
			// A missing or empty automatic id is written as the text "null".
			Log.e("VAUTOMATIC", "i: " + ( ( (mSession.AutomaticId != null) && (mSession.AutomaticId.length() > 0) ) ? ( mSession.AutomaticId ) : ( "null" ) ) );
			for ( final String s : mAutomaticStrings )
			{ Log.e("VAUTOMATIC", s); }
			Log.e("VAUTOMATIC","</automatic>");
			displayPassivePopup( "Automatic data written on the log." );
			return;
		}


		leaveSequence1_Fadeout();
	}
	/* 1 - fade out */
	private void leaveSequence1_Fadeout ( )
	{
		// The fade is skipped when there is no visible results view or light animations are off;
		// in that case the activity ends at once.
		if ( (mDisplayedResultsView == null) || (mDisplayedCoolView == null) || !VellamoInfo.ENABLE_LIGHT_ANIM || (mDisplayedResultsView.getVisibility() != View.VISIBLE) )
		{
			if ( mDisplayedResultsView != null ) mDisplayedResultsView.setVisibility( View.GONE );
			leaveSequence1_endBenchmarksActivity();
			return;
		}


		mDisplayedResultsView.clearAnimation();
		// The results view fades first, then the transit view, and only then does the activity
		// end.
		AniUtils.animateFadeOut( mDisplayedResultsView, SCREEN_FADEOUT_TIME, new AniUtils.AniCallbacks() {
			@Override
			public void onEnd ( ) { AniUtils.animateFadeOut( mDisplayedCoolView, SCREEN_FADEOUT_TIME, new AniUtils.AniCallbacks() { @Override public void onEnd() { leaveSequence1_endBenchmarksActivity(); } } ); }
		} );
	}
	/* 2 - end benchmarks activity */
	private void leaveSequence1_endBenchmarksActivity ( )
	{


		// The service is told whether results were submitted before the connection is dropped, and
		// only then does the activity finish.
		mBenchmarkServiceConnector.sayQuit( mResultsHaveBeenSubmitted );
		mBenchmarkServiceConnector.disconnectFromBenchmarkService();
		finish();
	}






	/**************************************************************************************************************
	*                                                                                                             *
	*            Code and methods related to the utils or robotics                                                *
	*                                                                                                             *
	**************************************************************************************************************/

	/* (r) get interface */
	private static RunnerView getRunnerViewForBenchmark ( RunnerView runner, final AbstractBenchmark benchmark, final ArrayList<String> bid_sequence, final Context context, final RunnerView.Callbacks callbacks )
	{
		// The runner kind follows the benchmark's base class, and an existing runner is reused
		// only if it is already that kind; an HTML5 runner receives the sequence length, a Metal
		// runner the full id list, and any other type gives null.
		if ( benchmark instanceof AbstractHTML5Benchmark )
		{
			if ( runner instanceof RunnerHTML5 ) return runner;
			runner = new RunnerHTML5( context, bid_sequence.size(), callbacks );
		}
		else if ( benchmark instanceof AbstractMetalBenchmark )
		{
			if ( runner instanceof RunnerMetal ) return runner;
			runner = new RunnerMetal( context, bid_sequence, callbacks );
		}
		else { Logger.apierror( "getRunnerForBenchmarkId: asking for an invalid type of runner." ); runner = null; }
		return runner;
	}





	/* (r) build the benchmark object from its class name */
	private AbstractBenchmark factorBenchmark ( final String bid )
	{
		try
		{
			// The benchmark id is used as a fully qualified class name, which needs a public
			// constructor taking this activity; any exception is logged and null returned.
			final Class<?> theClass = Class.forName( bid );
			final Constructor<?> theConstructor;

			theConstructor = theClass.getConstructor( BenchmarksActivity.class );

			final Object instance = theConstructor.newInstance( this );
			return (AbstractBenchmark)instance;
		}
		catch ( final Exception ex )
		{
			Logger.dumpTrace( ex );
			return null;
		}
	}

	/* (r) Display operators */
	private void switchDisplayToUnpackingView ( )
	{
		if ( mDisplayedRunnerView != null )
		{
			mDisplayedRunnerView.clearAnimation();
			mDisplayContainer.removeView( mDisplayedRunnerView );
			mDisplayedRunnerView = null;
		}
		// The transit animation is played only when the view was not already visible.
		if ( mDisplayedCoolView.getVisibility() != View.VISIBLE )
		{ mDisplayedCoolView.setVisibility( View.VISIBLE ); mDisplayedCoolView.transitionIn(); }
	}
	private void switchDisplayToRunnerView ( final RunnerView runner )
	{
		if ( mDisplayedRunnerView != null )
		{
			// Plugging the runner that is already shown is a no-op, so it is not removed and added
			// again.
			if ( mDisplayedRunnerView == runner ) return;
			mDisplayedRunnerView.clearAnimation();
			mDisplayContainer.removeView( mDisplayedRunnerView );
			mDisplayedRunnerView = null;
			System.gc();
		}
		// The transit view is hidden and cleared while a runner is shown.
		mDisplayedCoolView.setVisibility( View.GONE );
		mDisplayedCoolView.clear();
		mDisplayedRunnerView = runner;
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		mDisplayContainer.addView( mDisplayedRunnerView, params );
	}
	private void switchDisplayToResultsView ( )
	{
		if ( mDisplayedRunnerView != null )
		{
			mDisplayedRunnerView.clearAnimation();
			mDisplayContainer.removeView( mDisplayedRunnerView );
			mDisplayedRunnerView = null;
		}
		mDisplayedCoolView.setBackgroundResource( R.drawable.back_mermaid_leave );
		mDisplayedCoolView.setImageResource( R.drawable.vellamo_type );
		mDisplayedCoolView.setEnableAnimations( VellamoInfo.ENABLE_HEAVY_ANIM && (Build.VERSION.SDK_INT >= 14) );
		if ( mDisplayedCoolView.getVisibility() != View.VISIBLE )
		{ mDisplayedCoolView.setVisibility( View.VISIBLE ); mDisplayedCoolView.transitionIn(); }
		// The results layout is inflated without a parent and then added over the transit view.
		mDisplayedResultsView = getLayoutInflater(). inflate( R.layout.benchmarks_results, null );
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		mDisplayContainer.addView( mDisplayedResultsView, params );
		// It stays hidden until populateResultsView fades it in; the leave sequence checks this
		// visibility before fading.
		mDisplayedResultsView.setVisibility( View.GONE );
		final FeedbackLayerView fbv_main = (FeedbackLayerView)findViewById( R.id.act_ba_results_bubblelicious ); if ( fbv_main != null ) fbv_main.setDrawableId( R.drawable.results_small_bubble );
		// The null check covers devices that return no vibrator service.
		if ( mVibratorManager != null ) mVibratorManager.vibrate( mVJingle, -1 );
	}
	@SuppressWarnings("deprecation") private void populateResultsView ( )
	{


		// set up mermaid animation
		mDisplayedCoolView.setLayoutHeightConstraint( 0.1, 0.7 );
		mDisplayedCoolView.setStringsAlphaMultiplier( 0.3 );
		mDisplayedCoolView.addStringPosition( getString( R.string.ba_outro_message ), 0.9 );


		// score bubbles
		final ArrayList<String> strings = new ArrayList<String>();
		// With no official chapter the single bubble shows the custom score, which reads 0 when
		// there are no leftover results.
		if ( mChapterScores.isEmpty() )
		{
			if ( mCustomChapterScore != 0 ) strings.add( String.valueOf( mCustomChapterScore ) );
			final TextView img_single = (TextView)findViewById( R.id.act_ba_results_img_single_test );
			img_single.setText( String.valueOf( mCustomChapterScore ) );
			img_single.setVisibility( View.VISIBLE );
			img_single.setOnClickListener( this );
			if ( VellamoInfo.ENABLE_LIGHT_ANIM )
			{
				// Grows from 1 to 1.08 around the view's centre, reversing without end, each
				// direction lasting BUBBLE_SWING_PERIOD.
				final ScaleAnimation animScaling = new ScaleAnimation( 1F, 1.08F, 1F, 1.08F, ScaleAnimation.RELATIVE_TO_SELF, .5F, ScaleAnimation.RELATIVE_TO_SELF, .5F );
				animScaling.setDuration( BUBBLE_SWING_PERIOD ); animScaling.setRepeatCount( Animation.INFINITE ); animScaling.setRepeatMode( Animation.REVERSE );
				animScaling.setFillAfter( true );
				img_single.clearAnimation();
				img_single.setAnimation( animScaling );
			}
		}
		else
		{
			for ( int i = 0; i < mChapterScores.size(); ++i )
			{
				long cScore = Math.round( mChapterScores.get( i ).getScore() );
				final String cScoreString = (""+cScore);
				strings.add( cScoreString );


				// bubble views are looked up by name, one per chapter index
				final int imgId = getResources().getIdentifier( "act_ba_results_img_"+i, "id", getPackageName() );
				if ( imgId == 0 ) continue;


				final TextView img_view = (TextView)findViewById( imgId );
				switch ( mChapterScores.get( i ).getChapter() )
				{
				case CHAPTER_HTML5: img_view.setBackgroundResource( R.drawable.results_html5_bubble ); break;
				case CHAPTER_METAL: img_view.setBackgroundResource( R.drawable.results_metal_bubble ); break;
				default: Logger.notImplemented(); break;
				}
				// Scores longer than three digits get one leading space, shorter ones two; for
				// example "950" becomes "  950" and "1210" becomes " 1210".
				final String offset = (cScoreString.length() > 3) ? (" ") : ("  ");
				img_view.setText( offset + cScore );
				img_view.setVisibility( View.VISIBLE );
				img_view.setOnClickListener( this );
				if ( VellamoInfo.ENABLE_LIGHT_ANIM )
				{
					float ani_initial = 0F;
					// Each bubble drifts randomly up or down by a tenth of its own height.
					float endY = (Math.random() > 0.5) ? (+.1F) : (-.1F);


					final TranslateAnimation animTranslation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, ani_initial, Animation.RELATIVE_TO_SELF, endY );
					animTranslation.setDuration( (i * 333) + BUBBLE_SWING_PERIOD ); animTranslation.setRepeatCount( Animation.INFINITE ); animTranslation.setRepeatMode( Animation.REVERSE );
					animTranslation.setFillAfter( true );
					animTranslation.setInterpolator( new AccelerateDecelerateInterpolator() );
					img_view.clearAnimation();
					img_view.setAnimation( animTranslation );

				}
			}
		}
		mDisplayedCoolView.addStrings( strings );


		// failed bubble
		if ( mFailureData != null )
		{
			final TextView failedBubble = (TextView)findViewById( R.id.act_ba_results_suppbubble );
			// The failed bubble shows how many results failed; clicking it opens the failure
			// dialog with mFailureData.
			failedBubble.setText( ("" + mFailureData.size()) );
			failedBubble.setVisibility( View.VISIBLE );
			failedBubble.setBackgroundResource( R.drawable.results_failed_bubble );
			failedBubble.setOnClickListener( this );
			if ( VellamoInfo.ENABLE_LIGHT_ANIM )
			{ failedBubble.setAnimation( AnimationUtils.loadAnimation( this, R.anim.results_failedbubble_pulse ) ); }
		}


		// rock flash
		if ( VellamoInfo.ENABLE_LIGHT_ANIM )
		{
			final ImageView rock_iv = (ImageView)findViewById( R.id.act_ba_results_jitter_rock );
			if ( rock_iv != null )
			{ rock_iv.setAnimation( AnimationUtils.loadAnimation( this, R.anim.results_jitterrock_flash ) ); }
		}


		// main frame
		final TextView textTitle = (TextView)findViewById( R.id.act_ba_results_title );
		FontUtils.applyLocalFontIfAvailable( "fonts/Roboto-Light.ttf", textTitle, getAssets() );
		// The plural title text is used when more than one chapter was scored.
		if ( mChapterScores.size() > 1 )
		{
			textTitle.setText( R.string.ba_dialog_submit_text1p );
		}


		// description text
		final TextView text_with_links = (TextView)findViewById( R.id.act_ba_results_description );
		// A LinkMovementMethod makes links in the description clickable.
		text_with_links.setMovementMethod( LinkMovementMethod.getInstance() );


		// buttons
		findViewById( R.id.act_ba_results_btn_no ).setOnClickListener( this );
		findViewById( R.id.act_ba_results_btn_yes ).setOnClickListener( this );


		// pop up back/morphing strings
		if ( VellamoInfo.ENABLE_LIGHT_ANIM )
		{
			// With light animations off the view is simply shown, which the leave sequence then
			// treats as visible.
			AniUtils.animateFadeIn( mDisplayedResultsView, RESULTS_FADEIN_TIME, null );
		}
		else { mDisplayedResultsView.setVisibility( View.VISIBLE ); }
	}
	private void releaseResultsBubbles ( )
	{
		// main group of score bubbles
		final FeedbackLayerView fbv_main = (FeedbackLayerView)findViewById( R.id.act_ba_results_bubblelicious );
		// The layer may be absent from the layout, in which case releasing the bubbles does
		// nothing.
		if ( fbv_main != null )
		{ fbv_main.performFeedback( 1 ); }
	}

	/* (r) Benchmark(Ids) -> Strings */
	private static ArrayList<String> getLoadingStringsFromBenchmarkIds ( final Resources r, final ArrayList<String> Ids )
	{
		// Ids are sorted by substring: ".html5." and ".metal." mark those chapters and anything
		// else counts as other. Each name is added at most once, in the fixed order HTML5, Metal,
		// Other, whatever the order of the ids.
		final ArrayList<String> rl = new ArrayList<String>();
		boolean has_html5 = false, has_metal = false, has_others = false;
		for ( final String bid : Ids )
		{
			if ( bid.contains( ".html5." ) ) { has_html5 = true; continue; }
			if ( bid.contains( ".metal." ) ) { has_metal = true; continue; }
			has_others = true; continue;
		}
		if ( has_html5 ) rl.add( VChapter.CHAPTER_HTML5.toPrettyName( r ) );
		if ( has_metal ) rl.add( VChapter.CHAPTER_METAL.toPrettyName( r ) );
		if ( has_others ) rl.add( VChapter.SPECIAL_CHAPTER_OTHER.toPrettyName( r ) );
		return rl;
	}

}
