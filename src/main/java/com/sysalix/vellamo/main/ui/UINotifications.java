/*
 * Tracks whether a low-battery or no-network warning is due. The constructor resumes at once by
 * registering with BatteryStatus, and doPause unregisters. Battery callbacks update the
 * low-battery issue flag and rerun updateNotificationsStatus, which sets each notified flag at
 * most once per instance unless the safeguard-override setting is on.
 */
package com.sysalix.vellamo.main.ui;

import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.shared.VellamoInfo;

class UINotifications implements BatteryStatus.LevelStatusCallback
{
	final private static boolean DEBUG_SHOW_NOTIFICATIONS = false;

	final private IMainActivity mIMain;
	/**
	 * Prevents double registration; doResume and doPause log an API error when called in the wrong
	 * state.
	 */
	private boolean mIsResumed;

	private boolean mNotifiedLowBattery;
	private boolean mNotifiedNoNetwork;

	private boolean mIssueLowBattery;
	private boolean mIssueNoNetwork;

	public UINotifications(IMainActivity iMain)
	{
		mIMain = iMain;

		mIsResumed = false;
		mIssueLowBattery = false;
		mIssueNoNetwork = false;
		mNotifiedLowBattery = false;
		mNotifiedNoNetwork = false;
		doResume();
	}

	private void doResume()
	{
		if (mIsResumed)
			Logger.apierror("already resumed");
		else
		{
			mIsResumed = true;

			BatteryStatus.wireToContext(mIMain.getContext(), this);

			mIssueLowBattery = !DEBUG_SHOW_NOTIFICATIONS && false;
			mIssueNoNetwork = !DEBUG_SHOW_NOTIFICATIONS && false;
			updateNotificationsStatus();
		}
	}

	public void doPause()
	{
		if (!mIsResumed)
			Logger.apierror("already paused");
		else
		{
			mIsResumed = false;

			BatteryStatus.unwireFromContext(mIMain.getContext());
		}
	}

	@Override
	public void onBatteryStatusUpdated(double newLevel, boolean lowPrefOverridden)
	{
		// Only a change in the reported flag triggers a recheck.
		if (lowPrefOverridden != mIssueLowBattery)
		{
			mIssueLowBattery = lowPrefOverridden;
			updateNotificationsStatus();
		}
	}

	private void updateNotificationsStatus()
	{
		final boolean ignoreNow = VellamoInfo.getSettingsBenchmarksOverrideSafeguards(mIMain.getContext());
		if (mIssueLowBattery && !mNotifiedLowBattery && !ignoreNow)
		{
			mNotifiedLowBattery = true;
		}
		if (mIssueNoNetwork && !mNotifiedNoNetwork && !ignoreNow)
		{
			mNotifiedNoNetwork = true;
		}
	}
}
