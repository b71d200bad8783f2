/*
 * Drives the app's main screen through a chain of launch stages, from splash screen and EULA to
 * layout inflation, welcome cards, menu, changelog, legend, emailing results and crash recovery.
 * Each stage calls the next either directly or from a callback: a dialog answer, an animation end,
 * the welcome-card pager being dismissed or the legend being dismissed. doResume and doPause must
 * alternate; between them the accelerometer tilts the title and battery updates feed
 * updateActionsStatus. That method turns the low-battery and no-network flags and the
 * safeguard-override setting into one-time notifications and enabled or disabled launcher buttons.
 */
package com.sysalix.vellamo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.HorizontalPager;
import com.sysalix.skunkworks.ui.NotificationsGroup;
import com.sysalix.skunkworks.ui.SwLegendOverlay;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VellamoInfo;

/**
 * Listens for battery, dialog, welcome-card pager, accelerometer and legend events; each callback
 * either advances the launch chain or refreshes status, so all of them run against the same fields
 * set up in the constructor and stage 2.
 */
public class VellamoUi
	implements
		BatteryStatus.LevelStatusCallback,
		Dialogs.DialogsCallbacks,
		HorizontalPager.Delegate,
		SensorEventListener,
		SwLegendOverlay.Listener
{

	/*
	 * A holder for things that should be returned to Activity through call-backs.
	 */
	public interface Callbacks
	{
		/*
		 * Invoked when the launch sequence of the UI has completed.
		 */
		void onUiStartupCompleted(boolean in_onRestart);

		/*
		 * Invoked when the user really wants to quit Vellamo. The handler should do whatever
		 * is necessary to safely "wind-down" all on-going tasks and then finish() the Activity.
		 */
		void onUiTeardownRequest(boolean in_mayAnimoyHome);
	}

	static final boolean SHOW_PASSIVE_CHANGELOG = true;

	private final Callbacks mCallbacks;
	private final FragmentActivity mActivity;

	private View mViewMenu;
	private View mViewPagerHeader; // portrait-only
	private View mViewTitle;
	private NotificationsGroup mViewNotifications;
	private ViewPagerMain mViewPager;
	private View mViewBackground;
	private SwLegendOverlay mViewLegend;
	private MenuManager mMenuManager;
	/**
	 * Set in stage 2 by probing the inflated layout for the portrait pager id; it picks the pager
	 * view, its adapter and the page index used for results.
	 */
	private boolean mLayoutIsPortrait;

	/**
	 * True only between doResume and doPause; the asserts in both methods rely on it to catch
	 * unpaired calls.
	 */
	private boolean mIsRunning;
	/**
	 * Holds the last low-battery flag reported, so updateActionsStatus runs only when that flag
	 * flips.
	 */
	private boolean mIssueLowBattery;
	/**
	 * Set once to false in the constructor and read by updateActionsStatus.
	 */
	private final boolean mIssueNoNetwork;
	/**
	 * Together with mNotifiedNoNetwork, this makes each warning appear at most once for the
	 * lifetime of this object, even if the issue clears and returns.
	 */
	private boolean mNotifiedLowBattery;
	private boolean mNotifiedNoNetwork;
	private boolean mFastLaunchUi; // determines whether we play the animated launch sequence
	/**
	 * True when the layout has a welcome-cards view and they were never shown; it also delays
	 * loading the pager until the cards are dismissed.
	 */
	private boolean mWillShowCards;
	/**
	 * Guards loadContentIntoPager so the adapter is installed only once.
	 */
	private boolean mLoadedPagerContent;
	private Handler mHandlerForRunnables;
	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	/**
	 * Low-pass filtered sideways acceleration, already corrected for display rotation, in the
	 * sensor's units.
	 */
	private float mPhysicalRoll;

	/* package */ VellamoUi(FragmentActivity in_activity, Callbacks in_callbacks)
	{
		mActivity = in_activity;
		mCallbacks = in_callbacks;

		mIsRunning = false;
		mIssueLowBattery = false;
		mIssueNoNetwork = false;
		mNotifiedLowBattery = false;
		mNotifiedNoNetwork = false;
		mHandlerForRunnables = new Handler();

		// apply static settings
		VellamoInfo.applyOrientationSettingToActivity(mActivity, false);
		// requestWindowFeature must run before any content view is set, which is why it sits in
		// the constructor ahead of launchUi's setContentView.
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		if (VellamoInfo.ORIENTATION_LAND)
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// sensors
		mSensorManager = VellamoInfo.getSettingsEnableSensors(mActivity) && android.os.Build.VERSION.SDK_INT >= 11 ? (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE) : null;
		// The accelerometer can be null even when the manager exists; doResume checks only the
		// manager before registering.
		mAccelerometer = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		mPhysicalRoll = 0;
	}

	/**
	 * Marks the UI running, registers the accelerometer at game rate and battery updates, then
	 * refreshes notifications and button states in case conditions changed while paused.
	 */
	public void doResume()
	{
		Logger.apiAssert(!mIsRunning);

		mIsRunning = true;
		if (mSensorManager != null)
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		BatteryStatus.wireToContext(mActivity, this);
		updateActionsStatus();
	}

	/**
	 * Undoes exactly what doResume registered; calling it twice trips the assert.
	 */
	public void doPause()
	{
		Logger.apiAssert(mIsRunning);

		mIsRunning = false;
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		BatteryStatus.unwireFromContext(mActivity);
	}

	/**
	 * Removing the pending launch runnable stops stage 1 from firing on a destroyed activity;
	 * clearing the handler makes a second call a no-op.
	 */
	public void doDestroyUi()
	{
		if (mIsRunning)
			doPause();
		if (mHandlerForRunnables != null)
		{
			mHandlerForRunnables.removeCallbacks(mDelayedLaunchUi);
			mHandlerForRunnables = null;
		}
	}

	public void launchUi()
	{
		int delay;

		// The splash screen and entry animations are skipped when the session is not a normal
		// launch, returns from settings or recovers from a crash.
		mFastLaunchUi = VellamoSession.sPurpose != VellamoSession.Purpose.Normal || VellamoSession.sBackFromSettings || VellamoSession.sIsRecoveringCrash;
		mLoadedPagerContent = false;

		if (!mFastLaunchUi)
		{
			// Slow path: the splash screen stays up for the design delay before stage 1; the fast
			// path waits only 10 ms.
			delay = Design.TIMING_SPLASHSCREEN_REMOVE_MS;
			ImageView splashScreen = new ImageView(mActivity);
			splashScreen.setImageResource(R.drawable.splashscreen);
			splashScreen.setScaleType(ImageView.ScaleType.CENTER);
			splashScreen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mActivity.setContentView(splashScreen);
		}
		else
			delay = 10;

		// handler
		mHandlerForRunnables.postDelayed(mDelayedLaunchUi, delay);
	}

	/**
	 * Posted by launchUi; it starts the chain at the EULA check.
	 */
	private final Runnable mDelayedLaunchUi = new Runnable()
	{
		@Override
		public void run()
		{
			onLaunchStage1_Eula();
		}
	};

	/**
	 * A missing "eula-accepted" key reads as false, so a first launch shows the EULA dialog, and
	 * the chain resumes from onEulaAccepted or stops in onEulaRejected.
	 */
	private void onLaunchStage1_Eula()
	{
		// Check EULA
		boolean eulaAccepted = IRemember.test(mActivity, "eula-accepted", /* lets say "not accepted" */false);
		if (!eulaAccepted)
			Dialogs.showEulaDialog(mActivity, this);
		else
			onLaunchStage2_Inflate();
	}

	@Override
	public void onEulaAccepted()
	{
		// Persisting the flag first means later launches go straight to stage 2.
		IRemember.set(mActivity, "eula-accepted", true);
		onLaunchStage2_Inflate();
	}

	@Override
	public void onEulaRejected(boolean in_onBackPress)
	{
		// Clears any stored acceptance so the dialog returns next launch, then asks the activity
		// to close without its exit animation.
		IRemember.remove(mActivity, "eula-accepted");
		mCallbacks.onUiTeardownRequest(/*activity should not animate activity-away*/false);
	}

	private void onLaunchStage2_Inflate()
	{
		// remove the screen-filling splash screen
		mActivity.setContentView(R.layout.activity_vellamo);
		mLayoutIsPortrait = getView(R.id.act_main_pager_portrait) != null;
		mViewBackground = getView(R.id.act_main_viewpagerbackground);
		mViewTitle = getView(R.id.act_titlebar);
		mViewPagerHeader = getView(R.id.act_main_viewpagerheader);
		mViewMenu = getView(R.id.act_main_menu);

		// main panel
		mViewPager = (ViewPagerMain) getView(mLayoutIsPortrait ? R.id.act_main_pager_portrait : R.id.act_main_pager_landscape);
		mViewLegend = (SwLegendOverlay) getView(R.id.act_main_legend);
		mViewNotifications = (NotificationsGroup) getView(R.id.act_main_notifications);
		mMenuManager = new MenuManager(R.menu.activity_vellamo_popup_menu, mViewMenu, mActivity);
		// When no cards will be shown the pager is filled now; otherwise
		// onHorizontalPagerDismissed fills it after the cards close.
		mWillShowCards = getView(R.id.act_main_welcome_cards) != null && !IRemember.test(mActivity, "welcomecards-shown", false);
		if (!mWillShowCards)
			loadContentIntoPager();

		// On a slow launch, views are hidden here and revealed stage by stage; the title's
		// slide-in end callback continues to stage 3.
		if (!mFastLaunchUi && VellamoInfo.ENABLE_LIGHT_ANIM)
		{
			mViewTitle.setVisibility(View.INVISIBLE);
			if (mViewPagerHeader != null)
				mViewPagerHeader.setVisibility(View.INVISIBLE);
			mViewMenu.setVisibility(View.INVISIBLE);
			mViewPager.setVisibility(View.GONE);
			mViewNotifications.setVisibility(View.GONE);
			if (!mLayoutIsPortrait)
				getView(R.id.act_main_frag_main).setVisibility(View.GONE);

			// launch sequence
			mViewTitle.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (mViewPagerHeader != null)
						AniUtils.animateInDip(mViewPagerHeader, 0, -92, Design.TIMING_PAGERHEADER_ENTER_MS, 0, true, null);
					AniUtils.animateInDip(mViewTitle, 0, -48, Design.TIMING_TITLE_ENTER_MS, 0, true, new AniUtils.AniCallbacks()
					{
						@Override
						public void onEnd()
						{
							onLaunchStage3_EnterCards();
						}
					});
				}
			}, 10);
		}
		else
			onLaunchStage3_EnterCards();
	}

	/**
	 * Installs the portrait or landscape adapter; portrait also wires the header and background to
	 * follow paging. A second call only logs an error.
	 */
	private void loadContentIntoPager()
	{
		// pager content
		if (mLoadedPagerContent)
		{
			Logger.apierror("VellamoUi.loadContentIntoPager: too many calls. fix this.");
			return;
		}
		mLoadedPagerContent = true;
		boolean selectResultsPage = VellamoSession.sPurpose == VellamoSession.Purpose.BrowseResults;
		FragmentManager fm = mActivity.getSupportFragmentManager();
		if (mLayoutIsPortrait)
		{
			mViewPager.setAdapter(new PagerVellamoPortrait(fm));
			mViewPager.setHeaderListener((ViewPagerHeader) mViewPagerHeader);
			mViewPager.setBackgroundListenter((ViewPagerBackground) mViewBackground);
			// The results page is index 1 in portrait and 0 in landscape, chosen when the session
			// was opened to browse results.
			if (selectResultsPage)
				mViewPager.setCurrentItem(1);
		}
		else
		{
			mViewPager.setAdapter(new PagerVellamoLandscape(fm));
			if (selectResultsPage)
				mViewPager.setCurrentItem(0);
		}
	}


	/**
	 * Without cards, goes straight to stage 4; otherwise shows the cards and waits for
	 * onHorizontalPagerDismissed.
	 */
	private void onLaunchStage3_EnterCards()
	{
		// Welcome Cards
		if (!mWillShowCards)
			onLaunchStage4_ShowDots();
		else
		{
			// Saved before the cards appear, so an interrupted session will not show them again.
			IRemember.set(mActivity, "welcomecards-shown", true);
			HorizontalPager cards = (HorizontalPager) getView(R.id.act_main_welcome_cards);
			if (cards == null)
				onHorizontalPagerDismissed();
			else
			{
				cards.setDelegate(this);
				cards.setupSession(new WelcomeCardsPagerAdapter(mActivity.getSupportFragmentManager()), null, true, VellamoInfo.ENABLE_LIGHT_ANIM);
				cards.setVisibility(View.VISIBLE);
				if (VellamoInfo.ENABLE_LIGHT_ANIM)
					AniUtils.animateFadeIn(cards, 200, null);
			}
		}
	}

	/**
	 * Reached from the card pager or from doBackPressed; it loads pager content and resumes the
	 * chain at stage 4.
	 */
	@Override
	public void onHorizontalPagerDismissed()
	{
		loadContentIntoPager();
		onLaunchStage4_ShowDots();
	}

	/**
	 * The menu slides in on a slow animated launch and stage 5 starts when it ends; otherwise the
	 * menu just becomes visible.
	 */
	private void onLaunchStage4_ShowDots()
	{

		// three-dots
		if (!mFastLaunchUi && VellamoInfo.ENABLE_LIGHT_ANIM)
			AniUtils.animateInDip(mViewMenu, 0, -48, Design.TIMING_THREEDOTSMENU_ENTER_MS, 0, true, new AniUtils.AniCallbacks()
			{
				@Override
				public void onEnd()
				{
					onLaunchStage5_Changelog();
				}
			});
		else
		{
			mViewMenu.setVisibility(View.VISIBLE);
			onLaunchStage5_Changelog();
		}
	}

	private void onLaunchStage5_Changelog()
	{
		String prevVersionString = IRemember.testString(mActivity, "prev-version", "");
		// Example: stored "" (nothing saved yet) gives firstLaunchAfterUpdate true, but the empty
		// check below skips the message and writes nothing; a stored version that differs from the
		// current one shows the message and saves the current version.
		boolean firstLaunchAfterUpdate = !prevVersionString.equals(VellamoInfo.VERSION_STRING);

		// show changelog on every update
		if (firstLaunchAfterUpdate && !"".equals(prevVersionString))
		{
			IRemember.setString(mActivity, "prev-version", VellamoInfo.VERSION_STRING);
			Logger.userMessagePassive(mActivity.getString(R.string.dialog_changelog_altstring), mActivity);
			// The changelog is a passive message, so the chain moves on without waiting for a
			// dismissal.
			onLaunchStage6_UnhideLauncher();
		}
		// no changelog - launch
		else
			onLaunchStage6_UnhideLauncher();
	}

	@Override
	public void onChangelogDismissed()
	{
		onLaunchStage6_UnhideLauncher();
	}

	/**
	 * Reveals the pager, notifications and, in landscape, the main fragment, then refreshes status
	 * now that the launcher buttons exist.
	 */
	private void onLaunchStage6_UnhideLauncher()
	{
		boolean doLegend = false;

		mViewPager.setVisibility(View.VISIBLE);
		mViewNotifications.setVisibility(View.VISIBLE);
		if (!mLayoutIsPortrait)
			getView(R.id.act_main_frag_main).setVisibility(View.VISIBLE);
		updateActionsStatus();

		// Animated Legend
		// only show on launch number 2 and 10 to reduce annoyance
		boolean condition1 = VellamoSession.sLaunchCount == 2 || VellamoSession.sLaunchCount == 10;
		boolean condition2 = !VellamoSession.sBackFromSettings;
		boolean condition3 = VellamoSession.sPurpose == VellamoSession.Purpose.Normal;
		doLegend = condition1 && condition2 && condition3;
		if (!doLegend || mViewLegend == null)
			onLaunchStage7_EmailToSelf();
		else
		{
			LauncherChapters chapters = (LauncherChapters) getView(R.id.frag_launcher_buttons);
			if (chapters != null)
			{
				// Each item ties a drawable to an on-screen view; items with a null view are added
				// without one.
				mViewLegend.addImageItem(chapters.getHtml5Button(), R.drawable.legend_tap, 7);
				mViewLegend.addImageItem(chapters.getMetalButton(), R.drawable.legend_taphold, 4);
				mViewLegend.addImageItem(chapters.getExtrasButton(), R.drawable.legend_extra, 7);
			}
			View menu = getView(R.id.act_main_menu);
			if (menu != null)
				mViewLegend.addImageItem(menu, R.drawable.legend_menu, 10);
			mViewLegend.addImageItem(null, R.drawable.legend_swipe, 4);
			mViewLegend.addImageItem(null, R.drawable.legend_title, 1);
			// onLegendDismissed continues the chain once the user closes the legend.
			mViewLegend.setListener(this);
			mViewLegend.fadeInInitially();
		}
	}

	@Override
	public void onLegendDismissed()
	{
		onLaunchStage7_EmailToSelf();
	}

	/**
	 * Sends results by email only after a submitted browse session, with the option on, a
	 * non-empty recipient and a pager to post on; stage 8 runs right away without waiting for the
	 * send.
	 */
	private void onLaunchStage7_EmailToSelf()
	{
		// "Email to self" feature notification
		if (VellamoSession.sIsBrowseSubmitted)
		{
			boolean optEmailResults = VellamoInfo.getSettingsEmailResults(mActivity);
			String optEmailTo = VellamoInfo.getSettingsEmailRecipient(mActivity);
			if (optEmailResults && optEmailTo != null && optEmailTo.length() > 0 && mViewPager != null)
				mViewPager.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// After 500 ms, the saved body is read and deleted so it is sent at most
						// once; a body of 10 characters or fewer is dropped without sending.
						if (FileUtils.existsAppDataFile(mActivity, "email_results_body.txt"))
						{
							String body = FileUtils.readAppDataFile(mActivity, "email_results_body.txt");
							FileUtils.deleteAppDataFile(mActivity, "email_results_body.txt");
							if (body.length() > 10)
								ShareManager.sendEmail(mActivity, VellamoInfo.getSettingsEmailRecipient(mActivity), mActivity.getString(R.string.email_subject), body, mActivity.getString(R.string.email_sendto));
						}
					}
				}, 500);
		}
		onLaunchStage8_ResumeCrash();
	}

	/**
	 * During crash recovery, shows a dialog naming the crashed benchmark; a description resource
	 * id of 0 means it has none, so the description stays null.
	 */
	private void onLaunchStage8_ResumeCrash()
	{
		// resume crash
		if (VellamoSession.sIsRecoveringCrash)
		{
			String bmName = null;
			String bmDescription = null;
			if (VellamoSession.sCrashedBenchmarkId != null)
			{
				AbstractBenchmark.Identity id = AbstractBenchmark.ID(VellamoSession.sCrashedBenchmarkId);
				bmName = mActivity.getString(id.getLocalizedName());
				int descResId = id.getDescriptionString();
				if (descResId != 0)
					bmDescription = mActivity.getString(descResId);
			}
			Dialogs.showResumeCrashDialog(mActivity, VellamoSession.sCrashedBenchmarkId, bmName, bmDescription, this);
		}
		// The resume dialog is not awaited, so startup completes while it is still showing.
		onLaunchStageFinal_Finalized();
	}

	@Override
	public void onExcludeBenchmark(String in_benchmarkIdToExclude)
	{
		Dialogs.showExcludeBenchmarksActivity(mActivity, in_benchmarkIdToExclude);
	}

	/**
	 * Last stage; reports startup completion to the activity, always with false.
	 */
	private void onLaunchStageFinal_Finalized()
	{
		// finished launching
		if (mCallbacks != null)
			mCallbacks.onUiStartupCompleted(false);
	}

	@Override
	public void onChallengeAccepted(ChallengeParcel in_parcel)
	{
		ChallengeActivity.launch(mActivity, in_parcel);
	}

	@Override
	public void onChallengeRunAllInstead()
	{
		BenchmarkLauncher.startBenchmarkingAllChapters(mActivity);
	}

	@Override
	public void onChallengeRejected()
	{
		Logger.userMessagePassive("Such a shame... you may have won!", mActivity);
	}

	/**
	 * Unlike a EULA rejection, a confirmed quit lets the activity animate away.
	 */
	@Override
	public void onQuitAccepted()
	{
		mCallbacks.onUiTeardownRequest(true);
	}

	@Override
	public void onQuitRejected()
	{
		Logger.userMessagePassive(mActivity.getString(R.string.vellamo_dontquit), mActivity);
	}

	/**
	 * Battery updates arrive while resumed; the level is ignored and only a change in the low flag
	 * triggers a refresh.
	 */
	@Override
	public void onBatteryStatusUpdated(double in_levelPercent, boolean in_isLow)
	{
		if (in_isLow != mIssueLowBattery)
		{
			mIssueLowBattery = in_isLow;
			updateActionsStatus();
		}
	}

	/**
	 * Visible welcome cards come first: they are removed and treated as dismissed, which also
	 * finishes the launch chain.
	 */
	public void doBackPressed()
	{
		// card-view takes precedence over all else
		View cardsView = getView(R.id.act_main_welcome_cards);
		if (cardsView != null && cardsView.getVisibility() == View.VISIBLE)
		{
			UiUtils.removeViewFromParent(cardsView);
			onHorizontalPagerDismissed();
		}
		else
		{
			// back-press is priority-dispatched:
			//    * if we're not on the HomePage (portrait), change page
			//    * if we're in a Benchmark-launchee, back and refresh
			//    * app exit confirmation dialog

			// step 1: go "home"
			ViewPagerMain pager = (ViewPagerMain) getView(R.id.act_main_pager_portrait);
			// Only the portrait layout has this pager, so in landscape the checks go straight to
			// the main fragment.
			if (pager != null)
				if (pager.getCurrentItem() != 0)
				{
					pager.setCurrentItem(0);
					return;
				}

				// step 2: is there a nested launchee to navigate back inside?
				else
				{
					boolean consumed = FragmentLauncher.onBackPressed();
					if (consumed)
						return;
				}

			// here means the back-press got to it's end
			FragmentLauncher fMain = (FragmentLauncher) mActivity.getSupportFragmentManager().findFragmentById(R.id.act_main_frag_main);
			// With no main fragment, or one that does not use the back press, the user is asked to
			// confirm quitting.
			if (fMain == null || !FragmentLauncher.onBackPressed())
				Dialogs.showQuitConfirmationDialog(mActivity, this);
		}
	}

	boolean doContextItemSelected(final MenuItem item)
	{
		// Returns false before stage 2 has created the menu manager.
		return mMenuManager != null ? mMenuManager.handleMenuItemClicked(item) : false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onSensorChanged(SensorEvent event)
	{
		float val;

		// Readings with fewer than three axes are ignored.
		if (event.values.length < 3)
			return;
		// Picks the device axis that is horizontal for the current display rotation, with signs
		// that make tilting the same way give the same sign; unknown rotations are dropped.
		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_0:
				val = -event.values[0];
				break;
			case Surface.ROTATION_90:
				val = event.values[1];
				break;
			case Surface.ROTATION_180:
				val = event.values[0];
				break;
			case Surface.ROTATION_270:
				val = -event.values[1];
				break;
			default:
				return;
		}
		// apply filter
		mPhysicalRoll = 0.4f * val + 0.6f * mPhysicalRoll;

		// animate title
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Example: a roll of 1.92 gives factor 0.64, powered 0.4096 and a shift of about 8.2
			// px; a roll of -3 gives factor -1, powered 1, flipped to -1, a shift of -20 px.
			float factor = mPhysicalRoll / 3; // [-3...3] --> [-1...1] (or a little bit wider)
			float powered = factor * factor; // helps with non-linearity
			if (mPhysicalRoll < 0)
				powered *= -1;
			if (mViewTitle != null)
				mViewTitle.setTranslationX(20 * powered);
		}
	}

	/**
	 * Left empty because accuracy changes do not affect the tilt effect.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Adds each warning at most once, unless the safeguard override is on; before stage 2 there is
	 * no notifications view, so a passive message is shown instead.
	 */
	private void updateActionsStatus()
	{
		boolean ignoringSafeguards = VellamoInfo.getSettingsBenchmarksOverrideSafeguards(mActivity);

		if (mIssueLowBattery && !mNotifiedLowBattery && !ignoringSafeguards)
		{
			mNotifiedLowBattery = true;
			if (mViewNotifications != null)
				mViewNotifications.addNotification(R.drawable.indicator_nobat, R.string.notif_nobat_title, R.string.notif_nobat_text, 0);
			else
				Logger.userMessagePassive(mActivity.getString(R.string.notif_nobat_text), mActivity);
		}
		if (mIssueNoNetwork && !mNotifiedNoNetwork && !ignoringSafeguards)
		{
			mNotifiedNoNetwork = true;
			if (mViewNotifications != null)
				mViewNotifications.addNotification(R.drawable.indicator_nonet, R.string.notif_nonet_title, R.string.notif_nonet_text, 0);
			else
				Logger.userMessagePassive(mActivity.getString(R.string.notif_nonet_text), mActivity);
		}

		// main buttons in the launcher
		LauncherChapters f = (LauncherChapters) getView(R.id.frag_launcher_buttons);
		if (f != null)
		{
			// Example: low battery with network gives HTML5 off and Metal off; no network alone
			// disables only HTML5; the override turns both on.
			f.getHtml5Button().setEnabled(!mIssueLowBattery && !mIssueNoNetwork || ignoringSafeguards);
			f.getMetalButton().setEnabled(!mIssueLowBattery || ignoringSafeguards);
		}

	}

	/**
	 * Returns null when the id is not in the current content view, which callers use to detect
	 * layout variants and the splash phase.
	 */
	private View getView(int in_idRes)
	{
		return mActivity.findViewById(in_idRes);
	}

}
