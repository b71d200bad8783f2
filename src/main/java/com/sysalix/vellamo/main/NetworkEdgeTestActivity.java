/*
 * Measures how quickly the device's mobile or WiFi connection responds, using three tests. The
 * ping test runs the system ping binary and parses its summary. The load test starts 100 parallel
 * HTTP downloads and times them. The startup test toggles radios and times the connection events.
 * onStart reads the connection type from the session parcel and connects to the benchmark service;
 * only once it is connected does showUI wire up the buttons, which launch one AsyncTask per test.
 * A finished test hands its result to NetworkEdgeResultManager, refreshes the displays and, when
 * sharing is on, asks the server for crowd results that fill the best-known values and charts.
 * During the startup test, broadcast receivers on the main thread wake the background task through
 * its monitor, and the shared mLastNotifier records which event woke it.
 */
package com.sysalix.vellamo.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AnimatedBlocksView;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkServiceConnector;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.main.comm.ServerLink;
import com.sysalix.vellamo.main.scores.NetworkEdgeLoadResult;
import com.sysalix.vellamo.main.scores.NetworkEdgePingResult;
import com.sysalix.vellamo.main.scores.NetworkEdgeResult;
import com.sysalix.vellamo.main.scores.NetworkEdgeResultManager;
import com.sysalix.vellamo.main.scores.NetworkEdgeStartupResult;
import com.sysalix.vellamo.main.ui.NetworkTestChartView;
import com.sysalix.vellamo.main.ui.NetworkTestImageView;
import com.sysalix.vellamo.service.BenchmarkSessionState;
import com.sysalix.vellamo.service.InteractiveSessionParcel;
import com.sysalix.vellamo.shared.VTargetAttributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as IServerApiInterface so NetworkEdgeResultManager can reach the server link and the
 * hosting activity, and as BenchmarkServiceConnector.Callbacks so it learns when the benchmark
 * service connects or fails.
 */
public class NetworkEdgeTestActivity extends Activity
	implements IServerApiInterface, BenchmarkServiceConnector.Callbacks { 
	
	// const Object settings
	private static final String METHOD_GET = "get";
	/**
	 * System property keys read through reflection in updatePingAddressIfPossible on mobile data;
	 * they are tried in this order and the first non-empty value becomes the ping target.
	 */
	private static final String NET_DNS1 = "net.dns1";
	private static final String NET_DNS2 = "net.dns2";
	private static final String NET_DNS3 = "net.dns3";
	private static final String NET_DNS4 = "net.dns4";
	/**
	 * System property read on WiFi instead of the DNS keys; its value becomes the ping target.
	 */
	private static final String GATEWAY = "dhcp.wlan0.gateway";
	/**
	 * Loaded by name and called through reflection, with the property key as the only argument to
	 * its "get" method.
	 */
	private static final String CLASS_ANDROID_OS_SYSTEM_PROPERTIES = "android.os.SystemProperties";
	/**
	 * Milliseconds between a test finishing and the second, single-type crowd fetch posted by
	 * fetchDelayedCrowdResults.
	 */
	private static final int CROWD_SOURCED_FETCH_DELAY = 2000;
	/**
	 * Applied separately to each wait in waitForEvent, so a full NETWORK round can wait up to
	 * three times this long, or longer when a time change forces a second wait.
	 */
	private static final int STARTUP_EVENT_TIMEOUT = 20000; // milliseconds
	/**
	 * Every load request appends a four-digit query suffix to this path.
	 */
	private static final String LOAD_PATH = "http://loadtest.example/xtra3rc.bin";
	/**
	 * Used as both the connect timeout and the read timeout of each load request.
	 */
	private static final int LOAD_TIMEOUT = 15000; // milliseconds
	/**
	 * Number of downloads per load run; also the completion count that ends the run and the
	 * divisor for the average size.
	 */
	private static final int LOAD_ITEM_COUNT = 100;
	
	// android services
	private ConnectivityManager mConnectivityManager;
	/**
	 * Created on the UI thread in onCreate, so runnables posted here (the delayed crowd fetch and
	 * the shutdown kill) run on the UI thread.
	 */
	private Handler mHandlerForRunnables;
	
	// UI elements
	private View mNetworkTestDialogRootView;
	/**
	 * Stays null until showUI runs, which is why testRunning checks it before animating.
	 */
	private AnimatedBlocksView mNetworkAnimatedHeader;
	/**
	 * Receives the ping output lines, startup timings and load progress lines as they are
	 * published.
	 */
	private TextView mLogView;
	private TextView mIPAddressView;
	private TextView mNewestPingView;
	private TextView mBestLocalPingView;
	private TextView mBestKnownPingView;
	private TextView mNewestLoadView;
	private TextView mBestLocalLoadView;
	private TextView mBestKnownLoadView;
	private TextView mNewestStartupView;
	private TextView mBestLocalStartupView;
	private TextView mBestKnownStartupView;
	private NetworkTestChartView mPingChart;
	private NetworkTestChartView mLoadChart;
	private NetworkTestChartView mStartupChart;
	
	// management
	private boolean mWifiShouldBeEnabled;
	/**
	 * Never true at the same time as mWifiShouldBeEnabled, because ConnectivityChangeReceiver sets
	 * it only when WiFi is not connected.
	 */
	private boolean mMobileRadioShouldBeEnabled;
	private AnyDataStateChangeReceiver mAnyDataStateChangeReceiver;
	private ConnectivityChangeReceiver mConnectivityChangeReceiver;
	/**
	 * Assigned under the activity lock in showUI and read by the synchronized enableButtons; null
	 * until the UI exists.
	 */
	private Button[] mButtons;
	/**
	 * While true, enableButtons disables all three buttons, so only one test runs at a time.
	 */
	private boolean mTestRunning;
	/**
	 * Follows the share switch directly; the background work of each test copies it into
	 * mResultsShared.
	 */
	private boolean mResultsToBeShared;
	/**
	 * Both this and mResultsToBeShared must be true before crowd results are fetched or crowd
	 * views are shown, so flipping the switch on has no visible effect until a test has run.
	 */
	private boolean mResultsShared;
	private NetworkEdgeResultManager mResultManager;
	/**
	 * Filled in onStart from the session parcel; it chooses which radio the startup test enables
	 * and which events it waits for.
	 */
	private NetworkEdgeResult.ConnectionType mConnectionType;
	private CrowdResultsFetcher mCrowdResultsFetcher;
	private ServerLink mServerLink;
	
	// startup specific
	private Notifier mLastNotifier;
	
	// load specific
	private long mLoadBeginTime;
	private int mRequestCount;
	private int mRequestSizeSum;
	private boolean mLoadFailed;
	
	// benchmark service connection and shutdown state
	private BenchmarkServiceConnector mBenchmarkServiceConnector;
	/**
	 * Set by back press or an emergency restart; it keeps showUI from running after a late service
	 * connection and makes onPause schedule the process kill.
	 */
	private boolean mShutdown;
	
	/**
	 * Static colour values read from resources in showUI; showResult uses them to mark whether the
	 * newest and best local values match.
	 */
	public static int BEST_COLOR;
	public static int BOTH_COLOR;
	public static int NEWEST_COLOR;
	/**
	 * Sent as the minimum client code in every crowd query.
	 */
	private static final int MINIMUM_COMPATIBLE_VERSION_CODE = 3104;
	/**
	 * Milliseconds between onPause during shutdown and the process being killed.
	 */
	private static final int SHUTDOWN_SUICIDE_DELAY = 3000;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature and the fullscreen flag are set before setContentView, because
		// window features cannot be requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_network_edge_test);
		
		AndroidTargetInfo.setActivity(this);
		
        // The result manager gets this activity both as its Android context and as its route to
        // the server API.
        mResultManager = new NetworkEdgeResultManager(this /* androidContext */, this /* apiInterface */);
        mServerLink = new ServerLink(this /* androidContext */);
		
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mCrowdResultsFetcher = new CrowdResultsFetcher();
		mHandlerForRunnables = new Handler();
		mAnyDataStateChangeReceiver = new AnyDataStateChangeReceiver();
		mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
		
		// Registers the broadcast receivers at once; onResume calls doResume again, and doResume
		// unregisters first so a receiver is never registered twice.
		doResume();
	}
	
	// IServerApiInterface
	@Override
	public IServerApiV3 getServerApiInterface() {
		return mServerLink;
	}
	
	// IServerApiInterface
	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Logger.debugHere();
		
		// Either missing piece, the intent or its session parcel, sends the user back to the main
		// activity with an error and finishes this one.
		Intent startIntent = getIntent();
		if (null == startIntent) {
			directlyStartMainActivityWithErrorAndFinish("NetworkEdgeTestActivity created with no intent.");
		} else {
			InteractiveSessionParcel session =
				(InteractiveSessionParcel) startIntent.getParcelableExtra("com.sysalix.vellamo/InteractiveSessionParcel");
			if (null == session) {
				directlyStartMainActivityWithErrorAndFinish("NetworkEdgeTestActivity intent contains no Session.");
			} else {
				// SessionInfo must be the name of a ConnectionType constant, because valueOf
				// rejects any other string.
				mConnectionType = NetworkEdgeResult.ConnectionType.valueOf(session.SessionInfo);
				mResultManager.setConnectionType(mConnectionType);
				mShutdown = false;
				// A new connector is made on every start; showUI runs only after it reports the
				// connection in onBenchmarkServiceConnected.
				mBenchmarkServiceConnector = new BenchmarkServiceConnector(this, this);
				mBenchmarkServiceConnector.connectToBenchmarkService();
			}
		}
	}	
	
	@Override
	protected void onResume() {
		Logger.debugHere();
		super.onResume();
		doResume();
	}
	
	@Override
	protected void onPause() {
		Logger.debugHere();
		super.onPause();
		doPause();
		
		// During shutdown the process is killed after SHUTDOWN_SUICIDE_DELAY (3 s) instead of at
		// once; onStop kills it without a delay.
		if (mShutdown) {
			mHandlerForRunnables.postDelayed(new Runnable() {
				@Override
				public void run() {
					die();
				}
			}, SHUTDOWN_SUICIDE_DELAY);
		}
	}
	
	@Override
	protected void onStop() {
		Logger.debugHere();
		super.onStop();
		// Kills the whole process each time the activity stops, so no state survives leaving the
		// screen.
		die();
	}
	
	/**
	 * Does not call super, so the activity is not finished here; shutdown relies on the service
	 * quit messages and on the kill scheduled in onPause or done in onStop.
	 */
	@Override
	public void onBackPressed() {
		Logger.debugHere();
		// Set before disconnecting, so a service connection that arrives late does not rebuild the
		// UI.
		mShutdown = true;
		mBenchmarkServiceConnector.saySessionEnded();
		mBenchmarkServiceConnector.sayQuit(0);
		mBenchmarkServiceConnector.disconnectFromBenchmarkService();
	}
	
	@Override
    public void onBenchmarkServiceConnected() {
		Logger.debugHere();
		if (!mShutdown) {
			showUI();
		}
	}

	@Override
	public void onBenchmarkServiceConnectionBroken() {
		Logger.debugHere();
		// A broken connection sends the user back only while a benchmark session is running;
		// otherwise it is just logged.
		if (BenchmarkSessionState.sessionRunning(this)) {
			directlyStartMainActivityWithErrorAndFinish("BenchmarkService connection broken");
		}
	}

	@Override
	public void onBenchmarkServiceException(Exception e) {
		Logger.debugHere();
		if (BenchmarkSessionState.sessionRunning(this)) {
			directlyStartMainActivityWithErrorAndFinish("BenchmarkService communication exception");
		}
	}

	private void doPause() {
		Logger.debugHere();
		// An IllegalArgumentException from unregistering a receiver that is not registered is
		// swallowed.
		try {
			unregisterReceiver(mAnyDataStateChangeReceiver);
			unregisterReceiver(mConnectivityChangeReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered, must have been double-calls by system
		}
	}
	
	private void doResume() {
		Logger.debugHere();
		// drop any earlier registration, so each receiver is registered only once
		doPause();
		registerReceiver(
				mAnyDataStateChangeReceiver, 
				new IntentFilter("android.intent.action.ANY_DATA_STATE"));
		registerReceiver(
				mConnectivityChangeReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Cleared so the next connected broadcast recomputes which network the tests use; until
		// then enableButtons keeps every button disabled.
		mWifiShouldBeEnabled = false;
		mMobileRadioShouldBeEnabled = false;
	}
	
	private void die() {
		// Ends the process directly, with no activity teardown or receiver unregistering.
		PlatformUtils.killProcess(android.os.Process.myPid());	
	}
	
	@SuppressLint("InflateParams")
	private void showUI() {
		// Colours are loaded here rather than in onCreate, so they are zero until the service has
		// connected.
		BEST_COLOR = getResources().getColor(R.color.NetworkTestChartLabelBest);
		NEWEST_COLOR = getResources().getColor(R.color.NetworkTestChartLabelNewest);
		BOTH_COLOR = getResources().getColor(R.color.NetworkTestChartLabelBoth);

		mNetworkTestDialogRootView = findViewById(R.id.network_edge_container);
		
		// finish Vellamo on back press
		View topbarButton = findViewById(R.id.network_edge_topbar_button);
		topbarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mNetworkAnimatedHeader = (AnimatedBlocksView) 
				mNetworkTestDialogRootView.findViewById(R.id.network_test_animated_header);

		// mConnectionType has been filled in onStart()
		final NetworkEdgeResult.ConnectionType connectionType = mResultManager.getConnectionType();
		NetworkTestImageView wifiImage = (NetworkTestImageView)
				mNetworkAnimatedHeader.findViewById(R.id.network_test_wifi_label);
		NetworkTestImageView cellularImage = (NetworkTestImageView)
				mNetworkAnimatedHeader.findViewById(R.id.network_test_cellular_label);

		int testsAvailable;
		// NETWORK shows the cellular icon and counts 2 tests, since the startup button rejects
		// NETWORK; any other type shows WiFi and counts 3.
		if (connectionType == NetworkEdgeResult.ConnectionType.NETWORK) {
			wifiImage.setVisibility(View.GONE);
			cellularImage.setVisibility(View.VISIBLE);
			testsAvailable = 2;
		} else {
			wifiImage.setVisibility(View.VISIBLE);
			cellularImage.setVisibility(View.GONE);
			testsAvailable = 3;
		}
		
		String headerFormat = getString(R.string.network_test_benchmarks_count);
		// Fills the "$N" placeholder of the header string; for example, WiFi replaces "$N" with
		// "3".
		String header = headerFormat.replace("$N", String.valueOf(testsAvailable));
		final TextView headerTextView = (TextView) 
				mNetworkAnimatedHeader.findViewById(R.id.network_test_dialog_header);
		headerTextView.setText(header);

		mLogView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_log_listView);
		// Bottom gravity keeps the most recently appended log lines in view.
		mLogView.setGravity(Gravity.BOTTOM);

		mIPAddressView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_location);
		mNewestPingView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_newest_local_ping);
		mBestLocalPingView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_best_local_ping);
		mBestKnownPingView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_best_known_ping);
		mPingChart = (NetworkTestChartView) mNetworkTestDialogRootView.findViewById(R.id.network_test_ping_chart);

		mNewestLoadView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_newest_local_load);
		mBestLocalLoadView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_best_local_load);
		mBestKnownLoadView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_best_known_load);
		mLoadChart = (NetworkTestChartView) mNetworkTestDialogRootView.findViewById(R.id.network_test_load_chart);

		mNewestStartupView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_newest_local_startup);
		mBestLocalStartupView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_best_local_startup);
		mBestKnownStartupView = (TextView) mNetworkTestDialogRootView.findViewById(R.id.network_test_best_known_startup);
		mStartupChart = (NetworkTestChartView) mNetworkTestDialogRootView.findViewById(R.id.network_test_startup_chart);

		Switch shareSwitch = (Switch) mNetworkTestDialogRootView.findViewById(R.id.network_test_submit_mode_button);
		// Sharing starts switched off every time the UI is built, both in the view and in the
		// result manager.
		shareSwitch.setChecked(false);
		mResultManager.setResultsShared(false);
		mResultsToBeShared = false;
		mResultsShared = false;
		shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Logger.debugHere();
				mResultsToBeShared = isChecked;
				mResultManager.setResultsShared(mResultsToBeShared);
				// Visibility is recomputed on each toggle, but the crowd views appear only after a
				// test has copied the switch into mResultsShared.
				showDataIfShared(mNetworkTestDialogRootView);
			}
		});

		// The order matters: the views exist now, so clearing, filling the ping address and
		// showing stored results can safely touch them.
		showDataIfShared(mNetworkTestDialogRootView);
		clearDependentText();
		updatePingAddressIfPossible();
		showResults();
		
		// Ping button
		Button startPingButton = (Button) mNetworkTestDialogRootView.findViewById(R.id.network_test_button);
		startPingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debugHere();
				
				testRunning(true);

				// Pings whatever the address view shows, which may be empty if no system property
				// yielded an address.
				String ipAddress = String.valueOf(mIPAddressView.getText());
				PingAsync asyncTask = new PingAsync(ipAddress);
				// From Honeycomb on, tasks go to the parallel thread pool instead of the default
				// serial executor, so they do not queue behind one another.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					asyncTask.execute();
				}
			}
		});
		
		// Load button
		Button startLoadButton = (Button) mNetworkTestDialogRootView.findViewById(R.id.network_test_load_button);
		startLoadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debugHere();
				
				testRunning(true);
				load(LOAD_PATH);
			}
		});
		
		// Startup button
		Button startStartupButton = (Button) mNetworkTestDialogRootView.findViewById(R.id.network_test_startup_button);
		startStartupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debugHere();
				// The startup test is not offered on NETWORK; it only shows a message and leaves
				// the buttons enabled.
				if (connectionType == NetworkEdgeResult.ConnectionType.NETWORK) {
					Logger.userMessagePassive(
							getString(R.string.network_test_unsupported_feature), NetworkEdgeTestActivity.this);
				} else {
					testRunning(true);
			
					StartupAsync asyncTask = new StartupAsync();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						asyncTask.execute();
					}
				}
			}
		});
		
		mTestRunning = false;
		
		// The same activity lock guards enableButtons, so it never sees a partly filled array.
		synchronized(NetworkEdgeTestActivity.this) {
			// ping, load and startup buttons
			mButtons = new Button[3];
			mButtons[0] = startPingButton;
			mButtons[1] = startLoadButton;
			mButtons[2] = startStartupButton;
		}
		
		// The buttons stay disabled until a connectivity broadcast has set one of the
		// ShouldBeEnabled flags and that network is connected.
		enableButtons();
	}
	
	private void showDataIfShared(View rootView) {
		// Crowd rows and charts are hidden unless sharing was on at the last test start and is
		// still on now; for example, with the switch on but no test run since, they stay hidden.
		int visibility = View.GONE;
		if (mResultsShared && mResultsToBeShared) {
			visibility = View.VISIBLE;
		}
		
		rootView.findViewById(R.id.network_test_best_known_ping_line).setVisibility(visibility);
		mPingChart.setVisibility(visibility);
		
		rootView.findViewById(R.id.network_test_best_known_load_line).setVisibility(visibility);
		mLoadChart.setVisibility(visibility);
		
		rootView.findViewById(R.id.network_test_best_known_startup_line).setVisibility(visibility);
		mStartupChart.setVisibility(visibility);
	}

	/**
	 * Every state change goes through enableButtons, so setting true disables all buttons and
	 * setting false lets them follow network state again.
	 */
	private void testRunning(boolean newStatus) {
		mTestRunning = newStatus;
		if (null != mNetworkAnimatedHeader) {
			if (newStatus) {
				mNetworkAnimatedHeader.startBlocksAnimation();
			} else {
				mNetworkAnimatedHeader.stopBlocksAnimation(false /* resume */);
			}
		}
		enableButtons();
	}

	/**
	 * Synchronized on the activity, the same lock showUI uses to build mButtons.
	 */
	private synchronized void enableButtons() {
		Logger.debugHere();
		
		// A network counts as usable only if it was selected by the connectivity receiver and is
		// connected now; for example, selected WiFi that has dropped disables everything.
		boolean wifiEnabled = mWifiShouldBeEnabled && getWifiEnabled();
		
		boolean mobileRadioEnabled = mMobileRadioShouldBeEnabled && getMobileRadioEnabled();
		
		if (null != mButtons) {
			// disable buttons if no radio is on, or if any test is running
			boolean enable = (mobileRadioEnabled || wifiEnabled) && !mTestRunning;

			for (Button button : mButtons) {
				button.setEnabled(enable);
			}
		}
	}

	private void fetchAllCrowdResults() {
		// Does nothing unless the last started test ran with sharing on.
		if (mResultsShared) {
			ArrayList<String> types = new ArrayList<String>();
			// Each requested type is a test prefix plus an underscore and the connection type's
			// string form; the response handler matches keys by suffix.
			String connectionTypeSuffix = "_" + mResultManager.getConnectionType();
			types.add("ping" + connectionTypeSuffix);
			types.add("load" + connectionTypeSuffix);
			types.add("start" + connectionTypeSuffix);

			ArrayList<String> aggregations = new ArrayList<String>();
			// "min" supplies the best-known result and "aggr_all" supplies the chart data, as read
			// back in the delegate's onCallEndDone.
			aggregations.add("min");
			aggregations.add("aggr_all");
			
			mCrowdResultsFetcher.start(types, aggregations);
		}
	}
	
	/**
	 * Queues a second query for one test type after CROWD_SOURCED_FETCH_DELAY; both this and
	 * fetchAllCrowdResults go through the single fetcher, so the later call replaces its
	 * pending-call handle.
	 */
	private void fetchDelayedCrowdResults(String based) {
		if (mResultsShared) {
			final ArrayList<String> types = new ArrayList<String>();
			String connectionTypeSuffix = "_" + mResultManager.getConnectionType();
			types.add(based + connectionTypeSuffix);

			final ArrayList<String> aggregations = new ArrayList<String>();
			aggregations.add("min");
			aggregations.add("aggr_all");

			mHandlerForRunnables.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCrowdResultsFetcher.start(types, aggregations);
				}
			}, CROWD_SOURCED_FETCH_DELAY);
		}
	}

	private void updatePingAddressIfPossible() {
		if (null != mIPAddressView) {
			// Stays empty when neither network is selected and connected, so the loop below does
			// nothing and only the final debug line runs.
			String names[] = {};
			// check any enabled network
			if (mMobileRadioShouldBeEnabled) {
				if (getMobileRadioEnabled()) {
					names = new String[]{NET_DNS1, NET_DNS2, NET_DNS3, NET_DNS4};
				} else {
					Logger.debug("Mobile Radio selected but not enabled (yet)");
				}
			} else if (mWifiShouldBeEnabled) {
				if (getWifiEnabled()) {
					names = new String[]{GATEWAY};
				} else {
					Logger.debug("Wifi selected but not enabled (yet)");
				}
			}
			
			try {
				Class<?> SystemProperties = Class.forName(CLASS_ANDROID_OS_SYSTEM_PROPERTIES);
				Method method = SystemProperties.getMethod(METHOD_GET, String.class);

				for (String name : names) {
					String value = (String) method.invoke(null, name);
					// The first non-empty property wins; for example, if dns1 is empty and dns2 is
					// set, dns2 becomes the ping target.
					if (null != value && !"".equals(value)) {
						Logger.debug("Setting mIPAddressView, from name=" + name
								+ ", value=" + value);
						mIPAddressView.setText(value);
						return;
					}
				}
			} catch (Exception e) {
				//ignore it
				Logger.apiException(e);
			}
			// Reached when no property had a value or reflection failed; the address view keeps
			// its earlier text.
			Logger.debug("No ping address available, names=" + Arrays.toString(names));
		}
	}
	
	private void load(String path) {
		Logger.debugHere();
		// Requests a garbage collection before the timer starts, so collection is less likely to
		// fall inside the measured span.
		System.gc();
		
		// One shared start time; each task measures from here, so the 100th completion gives the
		// total time of the run.
		mLoadBeginTime = System.nanoTime();
		mRequestCount = 0;
		mRequestSizeSum = 0;
		mLoadFailed = false;
		
		// The URLs carry a four-digit suffix, "?0001" to "?0100"; the distinct query strings make
		// every request a separate download.
		for (int i = 1; i <= LOAD_ITEM_COUNT; ++i) {
			// For example, i = 7 gives the suffix "?0007".
			String urlString = path + String.format("?%04d", i);
			// All tasks are created and started at once; the executor decides how many actually
			// run in parallel.
			LoadAsync asyncTask = new LoadAsync(urlString, i);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
		}
	}
	
	/**
	 * Each of the three tests shows its newest local, best local and best known results in their
	 * own views.
	 */
	private void showResults() {
		showResult(mResultManager.getNewestLocalPingResult(),
				mResultManager.getBestLocalPingResult(), 
				mResultManager.getBestKnownPingResult(), 
				mNewestPingView, mBestLocalPingView, mBestKnownPingView);
		showResult(mResultManager.getNewestLocalLoadResult(),
				mResultManager.getBestLocalLoadResult(), 
				mResultManager.getBestKnownLoadResult(), 
				mNewestLoadView, mBestLocalLoadView, mBestKnownLoadView);
		showResult(mResultManager.getNewestLocalStartupResult(),
				mResultManager.getBestLocalStartupResult(), 
				mResultManager.getBestKnownStartupResult(), 
				mNewestStartupView, mBestLocalStartupView, mBestKnownStartupView);
	}
	
	private void showResult(NetworkEdgeResult newest, NetworkEdgeResult best, NetworkEdgeResult bestServer,
			TextView newestView, TextView bestView, TextView bestServerView) {
		// Both display strings start empty, so with no newest and no best result they compare
		// equal and both views get BOTH_COLOR.
		String newestLocalDisplay = "";
		String bestLocalDisplay = "";
		double bestLocal = Double.MAX_VALUE;

		if (null != newest) {
			// Formats to two decimals in the default locale; for example, 12.345 shows as "12.35
			// ms".
			newestLocalDisplay = String.format("%.2f ms", newest.getMeasurement());
			newestView.setText(newestLocalDisplay);
		}
		
		if (null != best) {
			bestLocalDisplay = String.format("%.2f ms", best.getMeasurement());
			bestView.setText(bestLocalDisplay);
		}
		
		// The comparison uses the formatted text, so values that differ only beyond the second
		// decimal count as the same.
		if (newestLocalDisplay.equals(bestLocalDisplay)) {
			newestView.setTextColor(BOTH_COLOR);
			bestView.setTextColor(BOTH_COLOR);
		} else {
			newestView.setTextColor(NEWEST_COLOR);
			bestView.setTextColor(BEST_COLOR);
		}

		// The best known view is filled only when a server result exists. For example, server 20.0
		// is not above the initial Double.MAX_VALUE, so bestLocal becomes 20.0, equals server, and
		// "20.00 ms" is shown without a resend.
		if (null != bestServer) {
			double server = bestServer.getMeasurement();
			if (!(server > bestLocal)) {
				bestLocal = server;
			}
			if (bestLocal != server) {
				mResultManager.resendSubmission(best);
			}
			String minDisplay = String.format("%.2f ms", bestLocal);
			bestServerView.setText(minDisplay);
		}
	}

	private void clearDependentText() {
		// Called before the ping address is looked up, so a stale address never lingers from an
		// earlier screen.
		mIPAddressView.setText("");
		clearBestResultDisplays();
	}

	private void clearBestResultDisplays() {
		mNewestPingView.setText("");
		mBestLocalPingView.setText("");
		mBestKnownPingView.setText("");
		mNewestLoadView.setText("");
		mBestLocalLoadView.setText("");
		mBestKnownLoadView.setText("");
		mNewestStartupView.setText("");
		mBestLocalStartupView.setText("");
		mBestKnownStartupView.setText("");
	}
	
	/**
	 * Reports whether mobile data is connected, not merely whether the radio is switched on.
	 */
	private boolean getMobileRadioEnabled() {
		boolean enabled = false;
		if (null != mConnectivityManager) {
			NetworkInfo ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (null != ni && ni.isConnected()) {
				enabled = true;
			}
		}
		return enabled;
	}
		
	/**
	 * Before Lollipop it reflects into the ConnectivityManager's private "mService" object and
	 * calls its setRadio(int, boolean) for each network of mobile type. From Lollipop on it only
	 * shows a message, so the startup test cannot toggle mobile data there.
	 */
	private void setMobileRadioEnabled(boolean enabled) {
		Logger.debug("enabled=" + enabled);
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			    // Lollipop doesn't support this anymore
				final Field iConnectivityManagerField = mConnectivityManager.getClass().getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				final Object iConnectivityManager = iConnectivityManagerField.get(mConnectivityManager);
				final Class<?> iConnectivityManagerClass = iConnectivityManager.getClass();
				final Method setRadio = iConnectivityManagerClass.getDeclaredMethod("setRadio", Integer.TYPE, Boolean.TYPE);
				setRadio.setAccessible(true);
				
				for (NetworkInfo networkInfo : mConnectivityManager.getAllNetworkInfo()) {
					int networkType = networkInfo.getType();
					if (networkType == ConnectivityManager.TYPE_MOBILE) {
						setRadio.invoke(iConnectivityManager, networkType, enabled);
					}
				}
			} else {
				Logger.userMessagePassive("Sorry, Lollipop doesn't support this on/off functionality", this);
			}
		} catch (Exception e) {
			// Any reflection failure is logged and the radio state stays as it was.
			Logger.apiException(e);
		}
	}
	
	/**
	 * Like getMobileRadioEnabled, this tests for a WiFi connection rather than for WiFi being
	 * switched on.
	 */
	private boolean getWifiEnabled() {
		boolean enabled = false;
		if (null != mConnectivityManager) {
			NetworkInfo ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (null != ni && ni.isConnected()) {
				enabled = true;
			}
		}
		return enabled;
	}
	
	private void setWifiEnabled(boolean enabled) {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    wm.setWifiEnabled(enabled);
	}
	
    private void directlyStartMainActivityWithErrorAndFinish(String error) {
		// The error is logged and the main activity restarted with it; mShutdown then blocks a
		// later showUI and makes onPause schedule the kill.
		Logger.apierror("emergency restart of Vellamo due to: " + error);
		MainActivityLauncher.doRestartMainActivityForError(this, error);
		mShutdown = true;
		finish();
	}
	
	/**
	 * Measures how long the selected network takes to come up after every radio has been switched
	 * off. It blocks on its own monitor, and the receivers call notify on this task object.
	 */
	private class StartupAsync extends AsyncTask<Void, String, Void> {
		private TimeChangedReceiver mTimeChangeReceiver;
		
		/**
		 * Elapsed milliseconds since the radio was enabled; -1 means the stage was never reached.
		 */
		double mConnectingTime;
		double mConnectedTime;
		double mConnectionChangedTime;

		StartupAsync() {
			Logger.debugHere();
			
			mConnectingTime = -1;
			mConnectedTime = -1;
			mConnectionChangedTime = -1;
			
			// in preparation of this new round of measurements:
			// flush stacked notifications - in one way or another the user has asked for something else now
			mConnectivityChangeReceiver.clearNotifications();
			mAnyDataStateChangeReceiver.clearNotifications();
		}
		
		@Override
		protected void onPreExecute() {
			Logger.debugHere();
		}
	
		private void userMessagePassive(final int stringId) {
			// called on background thread, display from UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.userMessagePassive(stringId, NetworkEdgeTestActivity.this /* androidContext */);
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... paramsIgnored) {
			Logger.debugHere();

			// Snapshots the share switch at test start, so later toggles do not change whether
			// this run's results go to the crowd.
			mResultsShared = mResultsToBeShared;

			// Created with this task as the object to notify; it is registered just before the
			// radio is enabled in each round.
			mTimeChangeReceiver = new TimeChangedReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_DATE_CHANGED);
			final Context context = NetworkEdgeTestActivity.this;
			boolean timeChanged;

			// Conservative approach: switch off others, then switching on network under test.
			// This applies to both types of connection: network or WiFi
			//
			// Turn off WiFi
			// Turn off mobile radio (2G, 3G, 4G)
			// Turn on network or WiFi; repeat the whole round if the system time changed meanwhile.
			// Each wait has a maximum of 20 seconds (STARTUP_EVENT_TIMEOUT) before it gives up.
			//
			// Network: Measure and display:
			//   Time from enable to CONNECTING
			//   Time from enable to CONNECTED
			//   Time from enable to connectivity change
			// WiFi: Measure and display:
			//   Time from enable to connectivity change
			do {
				// Turn off WiFi
				if (getWifiEnabled()) {
					// The notification is registered before WiFi is disabled, so the DISCONNECTED
					// broadcast finds this task waiting.
					mConnectivityChangeReceiver.addNotify(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED, this);
					synchronized (this) {
						// Disabling WiFi inside the lock matters: the receiver must take the same
						// monitor to notify, so its notify cannot fire before wait() has released
						// the lock.
						setWifiEnabled(false);
						try {
							// In case we're stuck on reconnection attempts, prevent a dead-lock by timing
							// out after 10 seconds.
							wait(10000);
						} catch (InterruptedException e) {
							Logger.apiException(e);
							return null;
						} finally {
							// Clears every pending notification of both types, not just the WiFi
							// one.
							mConnectivityChangeReceiver.clearNotifications();
						}
					}
				}
	
				// Turn off mobile radio (2G, 3G, 4G)
				if (getMobileRadioEnabled()) {
					// The same pattern as for WiFi: register for DISCONNECTED, disable the radio
					// while holding the lock, then wait at most 10 s.
					mConnectivityChangeReceiver.addNotify(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED, this);
					synchronized (this) {
						setMobileRadioEnabled(false);
						try {
							// In case we're stuck on reconnection attempts, prevent a dead-lock by timing
							// out after 10 seconds.
							wait(10000);
						} catch (InterruptedException e) {
							Logger.apiException(e);
							return null;
						} finally {
							mConnectivityChangeReceiver.clearNotifications();
						}
					}
				}
	
				// set up waiting for the selected event
				if (mConnectionType == NetworkEdgeResult.ConnectionType.NETWORK) {
					// On NETWORK, three events share this task as the target: the data states
					// CONNECTING and CONNECTED, then mobile connectivity CONNECTED. Whichever
					// arrives first wakes the next wait.
					mAnyDataStateChangeReceiver.addNotify(NetworkInfo.State.CONNECTING.name(), this);
					mAnyDataStateChangeReceiver.addNotify(NetworkInfo.State.CONNECTED.name(), this);
					mConnectivityChangeReceiver.addNotify(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, this);
				} else {
					// WiFi waits only for the WiFi CONNECTED connectivity change.
					mConnectivityChangeReceiver.addNotify(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, this);
				}
	
				context.registerReceiver(mTimeChangeReceiver, filter);
				
				synchronized (this) {
					// The start time is taken under the lock and just before enabling, so every
					// stage time counts from that switch.
					long begin = System.currentTimeMillis();
	
					if (mConnectionType == NetworkEdgeResult.ConnectionType.NETWORK) {
						setMobileRadioEnabled(true);
					} else {
						setWifiEnabled(true);
					}
					
					try {
						// The first wait ends on the earliest event, or after
						// STARTUP_EVENT_TIMEOUT with mLastNotifier still NONE.
						timeChanged = waitForEvent(STARTUP_EVENT_TIMEOUT);
						Logger.debug("mLastNotifier=" + mLastNotifier);

						if (mLastNotifier == Notifier.NONE) {
							userMessagePassive(R.string.network_test_startup_timeout);
							return null;
						}
						
						if (mConnectionType == NetworkEdgeResult.ConnectionType.NETWORK) {
							// For example, begin = 1000 and the wake at 1450 give a connecting
							// time of 450 ms.
							mConnectingTime = System.currentTimeMillis() - begin;
							publishProgress("Connecting: " + mConnectingTime + "\n");
	
							// Results are OR-ed, so a time change in any of the three waits makes
							// the whole round repeat.
							timeChanged |= waitForEvent(STARTUP_EVENT_TIMEOUT);
							Logger.debug("mLastNotifier=" + mLastNotifier);
							
							if (mLastNotifier == Notifier.NONE) {
								userMessagePassive(R.string.network_test_startup_timeout);
								return null;
							}
							
							mConnectedTime = System.currentTimeMillis() - begin;
							publishProgress("Connected: " + mConnectedTime + "\n");

							// from here on only wait for the connectivity change
							mAnyDataStateChangeReceiver.clearNotifications();
	
							timeChanged |= waitForEvent(STARTUP_EVENT_TIMEOUT);
							Logger.debug("mLastNotifier=" + mLastNotifier);
							
							if (mLastNotifier == Notifier.NONE) {
								userMessagePassive(R.string.network_test_startup_timeout);
								return null;
							}
						}
	
						// On WiFi this is the only timing recorded; the connecting and connected
						// times stay -1.
						mConnectionChangedTime = System.currentTimeMillis() - begin;
						publishProgress("ConnectChanged: " + mConnectionChangedTime + "\n");
					} catch (InterruptedException e) {
						Logger.error("Timeout, mConnectingTime=" + mConnectingTime + ", mConnectedTime=" + mConnectedTime);
						return null;
					} finally {
						// Clears every connectivity notification once the round ends or fails, so
						// a late broadcast cannot wake a later wait.
						mConnectivityChangeReceiver.clearNotifications();
					}
				}
			} while (timeChanged);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread, so appending to the log view is allowed here.
			final String line = progress[0];
			Logger.info(line);
			mLogView.append(line);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread whatever the outcome, so the buttons always come back after
			// the task.
			testRunning(false);
			if (null != mTimeChangeReceiver) {
				unregisterReceiver(mTimeChangeReceiver);
			}
			Logger.debug("mConnectionChangedTime=" + mConnectionChangedTime);
			// A result is recorded only when the connection change was timed; every timeout or
			// interrupt leaves it at -1 and records nothing.
			if (!(mConnectionChangedTime <= 0)) {
				updateLocalStartup();
			}
		}

		/**
		 * Must be called while holding this task's monitor, as the synchronized blocks in
		 * doInBackground do; Object.wait would otherwise throw IllegalMonitorStateException.
		 * Returns true when a time change interrupted the wait.
		 */
		private boolean waitForEvent(int startup_event_timeout)
				throws InterruptedException {
			Logger.debugHere();
			boolean ongoing = false;
			// Reset before each wait, so a notifier left from an earlier stage is not taken as a
			// fresh event.
			mLastNotifier = Notifier.NONE;
			wait(startup_event_timeout);
			Logger.debug("mLastNotifier=" + mLastNotifier);

			// A time change is not the awaited event: the time receiver is dropped and the wait
			// starts again for the real event, and the round is marked for repeat.
			if (mLastNotifier == Notifier.TIME_CHANGE) {
				ongoing = true;
				if (null != mTimeChangeReceiver) {
					unregisterReceiver(mTimeChangeReceiver);
					mTimeChangeReceiver = null;
				}
				wait(startup_event_timeout);
				Logger.debug("mLastNotifier=" + mLastNotifier);
			}
			return ongoing;
		}

		private void updateLocalStartup() {
			Logger.debugHere();

			// Passes all three timings, including the -1 values left on WiFi.
			NetworkEdgeStartupResult newResult =
					new NetworkEdgeStartupResult(mConnectionType, VTargetAttributes.THIS_DEVICE,
							mConnectingTime, mConnectedTime, mConnectionChangedTime);
			mResultManager.newLocalStartupResult(newResult);
			showResults();
			fetchAllCrowdResults();
			// After the full fetch, the startup type alone is fetched again after the delay.
			fetchDelayedCrowdResults("start");
		}
	}

	/**
	 * Runs the system ping against the shown address, echoes each output line to the log and
	 * parses the summary statistics from it.
	 */
	private class PingAsync extends AsyncTask<Void, String, Void> {
		// normal tag values
		public static final String SYSTEM_BIN_PING = "/system/bin/ping";
		public static final String SYSTEM_BIN_PING6 = "/system/bin/ping6";
		/**
		 * Labels searched for in the ping output; parse reads the numbers that follow or surround
		 * them.
		 */
		public static final String LABEL_MIN_AVG_MAX_MDEV = "min/avg/max/mdev =";
		public static final String LABEL_TRANSMITTED = "transmitted, ";
		public static final String LABEL_RECEIVED = " received";

		// incoming parameters
		private final String mIpAddress;
		
		// parsed values
		double mMin;
		double mMax;
		double mAvg; 
		double mMdev;

		// get transmitted count in separate string
		int mCount;

		PingAsync(String ipAddress) {
			Logger.debugHere();

			mIpAddress = ipAddress;

			// -1 marks a value not parsed; onPostExecute records a result only when mMin is
			// positive.
			mMin = -1;
			mMax = -1;
			mAvg = -1;
			mMdev = -1;

			mCount = -1;
		}

		@Override
		protected void onPreExecute() {
			Logger.debugHere();
		}

		@Override
		protected Void doInBackground(Void... paramsIgnored) {
			Logger.debugHere();

			mResultsShared = mResultsToBeShared;
			
			try {
				String pingCommand = SYSTEM_BIN_PING;
				if (mIpAddress.indexOf(':') != mIpAddress.lastIndexOf(':')) {
					pingCommand = SYSTEM_BIN_PING6;
				}
				Logger.debug("pingCommand=" + pingCommand);
			    // stderr is merged into stdout, so error messages also pass through parse and
			    // reach the log.
			    final Process process = new ProcessBuilder().command(pingCommand, "-w 10", "-c 4", mIpAddress).redirectErrorStream(true).start();
			    try {
			        // I/O handling
			    	final BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
			    	String line;
			    	while ((line = reader.readLine()) != null) {
			    		// Each line is parsed before it is published, so the fields hold the
			    		// summary once the stream ends.
			    		parse(line);
						publishProgress(line);
			    	}
				} finally {
					// destroy runs even if reading throws, so the ping process never outlives the
					// task.
					process.destroy();
				}
			} catch (final Exception e) {
				Logger.apiException(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			final String line = progress[0];
			Logger.info(line);
			mLogView.append(line);
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.debug("mMin=" + mMin + ", mMax=" + mMax + ", mAvg=" + mAvg + ", mMdev=" + mMdev + ", mCount=" + mCount);
				
			testRunning(false);
			// Records a result only when the round-trip summary was parsed to a positive minimum;
			// an unreachable host or an empty address records nothing.
			if (!(mMin <= 0)) {
				updateLocalPing();
			}
		}

		private void updateLocalPing() {
			Logger.debugHere();
	
			// Takes the parsed min, avg, max, mdev and packet count as one result.
			NetworkEdgePingResult newResult =
					new NetworkEdgePingResult(mConnectionType, VTargetAttributes.THIS_DEVICE,
							mMin, mAvg, mMax, mMdev, mCount);
			mResultManager.newLocalPingResult(newResult);
			showResults();
			fetchAllCrowdResults();
			fetchDelayedCrowdResults("ping");
		}

		private void parse(final String pingOutput) {
			int labelPos = pingOutput.indexOf(LABEL_TRANSMITTED);
			// Requires the label after position 0, which ping's packet line satisfies. For
			// example, "4 packets transmitted, 4 received, 0% packet loss" gives the substring "4"
			// and mCount = 4.
			if (labelPos > 0) {
				// get the number of transmitted packets
				try {
					int getPos = labelPos + LABEL_TRANSMITTED.length();
					int getEnd = pingOutput.indexOf(LABEL_RECEIVED);
					String valueString = pingOutput.substring(getPos, getEnd);
					mCount = Integer.parseInt(valueString);
				} catch (Exception e) {
					//ignore, it was just looking for the right thing
					Logger.apiException(e);
				}
			}
			labelPos = pingOutput.indexOf(LABEL_MIN_AVG_MAX_MDEV);
			// For example, "rtt min/avg/max/mdev = 91.603/116.252/161.103/21.992 ms" finds the
			// label at 4, skips to the first digit after " = " and reads the four numbers.
			if (labelPos > 0) {
				// get the values
				// format: min/avg/max/mdev = 91.603/116.252/161.103/21.992 ms
				try{
					// look for first digit
					int getPos = labelPos + LABEL_MIN_AVG_MAX_MDEV.length();
					while (!Character.isDigit(pingOutput.charAt(getPos))) {
						++getPos;
					}
					// Read until something is not a digit/slash/dot => collect all values
					int getEnd = getPos;
					char c;
					// The do-while stops one past the first character outside digits, slashes and
					// dots, so the cut includes the trailing space. Double.parseDouble ignores
					// that space on the last value.
					do {
						// If the numbers run to the very end of the line, charAt throws; the
						// exception is logged and the fields stay -1.
						c = pingOutput.charAt(getEnd++); 
					} while (Character.isDigit(c) || c == '/' || c == '.');
					// cut
					String valuesString = pingOutput.substring(getPos, getEnd);
					// split
					Logger.debug("valuesString=" + valuesString);
					String[] values = valuesString.split("/");
					// interpret
					mMin = Double.parseDouble(values[0]);
					mAvg = Double.parseDouble(values[1]);
					mMax = Double.parseDouble(values[2]);
					mMdev = Double.parseDouble(values[3]);
				} catch (Exception e) {
					//ignore
					Logger.apiException(e);
				}
			}
		}

	}

	/**
	 * Downloads one URL of the load run, counts its bytes and reports success; onPostExecute
	 * tallies completions on the UI thread.
	 */
	private class LoadAsync extends AsyncTask<Void, Void, Boolean> {
		private final String mUrlString;
		private final int mMyCount;
		
		LoadAsync(String urlString, int count) {
			mUrlString = urlString;
			mMyCount = count;
		}

		@Override
		protected Boolean doInBackground(Void... notUsed) {
			// Each task snapshots the share switch again; the last task to start decides the
			// value.
			mResultsShared = mResultsToBeShared;
			
			int totalRead = 0;
			// The buffer is reused for every read; only byte counts are kept, never the content.
			byte[] buffer = new byte[40000]; 
			try {
				URL u = new URL(mUrlString);
				HttpURLConnection huc = (HttpURLConnection) u.openConnection();
				huc.setConnectTimeout(LOAD_TIMEOUT);
				huc.setReadTimeout(LOAD_TIMEOUT);
				
				InputStream reader = huc.getInputStream();
				// read returns -1 at end of stream, which ends the loop; each read adds between 0
				// and 40000 bytes.
				for (int thisTime = reader.read(buffer); thisTime >= 0; thisTime = reader.read(buffer)) {
					totalRead += thisTime;
				}
				
				reader.close();
			} catch (IOException e) {
				Logger.apiException(e);
				// A connect or read timeout after LOAD_TIMEOUT lands here as an IOException and
				// marks the request invalid.
				return false;
			} catch (Exception e) {
				Logger.apiException(e);
				return false;
			}
			
			// all load tasks run in parallel and add to the same sum
			synchronized(NetworkEdgeTestActivity.this) {
				mRequestSizeSum += totalRead;
			}

			return true;
		}
		
		@Override
        protected void onPostExecute(Boolean valid) {
			if (valid) {
				// Counted on the UI thread in onPostExecute, so no lock is needed. Failed requests
				// are counted too, so the run always completes; a result is recorded only when
				// none failed.
				mRequestCount++;
				// Milliseconds from load() to this completion; for example, a 2,500,000,000 ns
				// difference gives 2500.0 ms.
				double duration = (System.nanoTime() - mLoadBeginTime)/1000000.0;
				mLogView.append("mRequestCount=" + mRequestCount + ", mMyCount=" + mMyCount + ", duration=" + duration + "\n");
				if (mRequestCount == LOAD_ITEM_COUNT) {
					testRunning(false);
					if (!mLoadFailed) {
						updateLocalLoad(duration);
					}
				}
			} else {
				// invalid does not mean it make sense to try again
				Logger.debug("valid=" + valid);
				// One failure stops the run from recording a result, but the count still reaches
				// LOAD_ITEM_COUNT so the buttons are re-enabled.
				mLoadFailed = true;
				mRequestCount++;
				if (mRequestCount == LOAD_ITEM_COUNT) {
					testRunning(false);
				}
			}
        }
		
		private void updateLocalLoad(double duration) {
			// The average uses the fixed count of 100; for example, 4,000,000 bytes in total gives
			// 40000.0 bytes per request.
			double avg = mRequestSizeSum/(double)LOAD_ITEM_COUNT;
			NetworkEdgeLoadResult newResult =
					new NetworkEdgeLoadResult(mConnectionType, VTargetAttributes.THIS_DEVICE,
							duration, avg);
			mResultManager.newLocalLoadResult(newResult);
			showResults();
			fetchAllCrowdResults();
			fetchDelayedCrowdResults("load");
		}
	}
	
	// download saved results
	private class CrowdResultsFetcher {
		/**
		 * Kept only so teardown can cancel a pending call; a successful response clears it.
		 */
		private IServerApiV3.ApiFutureCall mApiCall;
		
		void start(ArrayList<String> types, ArrayList<String> aggregations) {
			Logger.debugHere();
			
			IServerApiV3.CrowdQuery params = new IServerApiV3.CrowdQuery();
			params.targetAttributes = VTargetAttributes.THIS_DEVICE;
			params.types = types;
			params.aggregations = aggregations;
			params.minimumClientCode = MINIMUM_COMPATIBLE_VERSION_CODE;
			
			// Every call uses the same delegate, so responses to the full and the delayed query go
			// through the same path.
			mApiCall = getServerApiInterface().apiCrowdResults(mCrowdResultsDelegate, params);			
		}
		
		void teardown() {
			if (null != mApiCall) {
				mApiCall.cancel();
				mApiCall = null;
			}
		}
		
		private final IServerApiV3.ApiCallDelegate<IServerApiV3.CrowdResults> mCrowdResultsDelegate =
				new IServerApiV3.ApiCallDelegate<IServerApiV3.CrowdResults>() {

			@Override
			public void onCallStarted() { }
			@Override
			public void onCallProgress(int dummy) { }

			@Override
			public void onCallEndDone(IServerApiV3.CrowdResults results) {
				Logger.debugHere();
				// An error or empty response is only logged and leaves mApiCall set.
				if (results.hasError) {
					Logger.error("Error fetching Crowd results");
				} else if (null == results.resultsByTypeByAggregation || results.resultsByTypeByAggregation.isEmpty()) {
					Logger.error("No Crowd results");			
				} else {
					mApiCall = null;
					try {
						for (String key : results.resultsByTypeByAggregation.keySet()) {
							Logger.debug("key=" + key);

							// Keys are matched by suffix: test prefix, connection type and a fixed
							// numeric tail. The match decides both the result kind and the
							// connection type.
							boolean pingNetwork = key.endsWith("ping" + "_NETWORK_3206");
							boolean pingWifi = key.endsWith("ping" + "_WIFI_3206");
							boolean loadNetwork = key.endsWith("load" + "_NETWORK_3206");
							boolean loadWifi = key.endsWith("load" + "_WIFI_3206");
							boolean startNetwork = key.endsWith("start" + "_NETWORK_3206");
							boolean startWifi = key.endsWith("start" + "_WIFI_3206");

							NetworkEdgeResult.ConnectionType connectionType;
							if (pingNetwork || loadNetwork || startNetwork) {
								connectionType = NetworkEdgeResult.ConnectionType.NETWORK;
							} else if (pingWifi || loadWifi || startWifi) {
								connectionType = NetworkEdgeResult.ConnectionType.WIFI;
							} else {
								// An unmatched key gets NONE and is logged as unidentifiable in
								// both branches below.
								connectionType = NetworkEdgeResult.ConnectionType.NONE;
							}

							HashMap<String, JSONObject> aggregated = results.resultsByTypeByAggregation.get(key);
							
							// The "min" aggregation becomes the best-known result shown in the
							// third column.
							JSONObject jAggregated = aggregated.get("min");
							if (pingNetwork || pingWifi) {
								NetworkEdgePingResult best = new NetworkEdgePingResult(connectionType, VTargetAttributes.THIS_DEVICE, jAggregated);
								mResultManager.setBestKnownPingResult(best);
							} else if (loadNetwork || loadWifi) {
								NetworkEdgeLoadResult best = new NetworkEdgeLoadResult(connectionType, VTargetAttributes.THIS_DEVICE, jAggregated);
								mResultManager.setBestKnownLoadResult(best);
							} else if (startNetwork || startWifi) {
								NetworkEdgeStartupResult best = new NetworkEdgeStartupResult(connectionType, VTargetAttributes.THIS_DEVICE, jAggregated);
								mResultManager.setBestKnownStartupResult(best);
							} else {
								Logger.error("key not identifiable: " + key);
							}
	
							// The "aggr_all" object holds the distribution arrays: "min" for ping
							// and load, "chg" for startup.
							JSONObject jFullStructure = aggregated.get("aggr_all");
							Logger.debug("jArray for key=" + key);
							Logger.dump(jFullStructure.toString(2));
							
							// -1 is passed to the chart when no local newest or best result
							// exists.
							double newest = -1;
							double best = -1;
							if (pingNetwork || pingWifi) {
								JSONArray cloud = jFullStructure.optJSONArray("min");
								if (null != cloud) {
									NetworkEdgePingResult latestResult = mResultManager.getNewestLocalPingResult();
									if (null != latestResult) {
										newest = latestResult.getMeasurement();
									}
									NetworkEdgePingResult bestResult = mResultManager.getBestLocalPingResult();
									if (null != bestResult) {
										best = bestResult.getMeasurement();
									}
									mPingChart.init(cloud, newest, best);
								}
							} else if (loadNetwork || loadWifi) {
								JSONArray cloud = jFullStructure.optJSONArray("min");
								if (null != cloud) {
									NetworkEdgeLoadResult latestResult = mResultManager.getNewestLocalLoadResult();
									if (null != latestResult) {
										newest = latestResult.getMeasurement();
									}
									NetworkEdgeLoadResult bestResult = mResultManager.getBestLocalLoadResult();
									if (null != bestResult) {
										best = bestResult.getMeasurement();
									}
									mLoadChart.init(cloud, newest, best);
								}
							} else if (startNetwork || startWifi) {
								JSONArray cloud = jFullStructure.optJSONArray("chg");
								if (null != cloud) {
									NetworkEdgeStartupResult latestResult = mResultManager.getNewestLocalStartupResult();
									if (null != latestResult) {
										newest = latestResult.getMeasurement();
									}
									NetworkEdgeStartupResult bestResult = mResultManager.getBestLocalStartupResult();
									if (null != bestResult) {
										best = bestResult.getMeasurement();
									}
									mStartupChart.init(cloud, newest, best);
								}
							} else {
								Logger.error("key not identifiable: " + key);
							}
						}
						// Runs once after every key is handled; an exception in any key skips the
						// remaining keys and this refresh.
						showDataIfShared(mNetworkTestDialogRootView);
						showResults();
						mResultManager.doStoreToDisk();
					} catch (Exception e) {
						Logger.apiException(e);
					}
				}
			}

			@Override
			public void onCallEndError(IServerApiV3.ResponseBase error) {
				Logger.error("No results");			
				// Cancels and clears any pending call after a failed response.
				teardown();
			}

			@Override
			public void onCallCancelled() {
                Logger.debug("Cancelled");
			}
		};
	}

	// used by StartupAsync to detect system time changes
	class TimeChangedReceiver extends BroadcastReceiver {
		private final Object mNotify;
		
		TimeChangedReceiver(Object toBeNotified) {
			mNotify = toBeNotified; 
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debugHere();
			checkForNotify();
		}
		
		private void checkForNotify() {
			if (null != mNotify) {
				synchronized (mNotify) {
					// Set while holding the notified monitor, so the waiting task reads it only
					// after it has taken the lock back.
					mLastNotifier = Notifier.TIME_CHANGE;
					mNotify.notify();
				}
			}
		}
	}

	// track connectivity changes of mobile and WiFi networks
	class ConnectivityChangeReceiver extends BroadcastReceiver {
		/**
		 * Last state per network type; a broadcast that repeats the known state neither notifies
		 * nor logs a change.
		 */
		private final HashMap<Integer, NetworkInfo.State> mState =
				new HashMap<Integer, NetworkInfo.State>();
		/**
		 * Waiters keyed by network type and then by state; a new waiter for the same pair replaces
		 * the old one.
		 */
		private final HashMap<Integer, HashMap<NetworkInfo.State, Object>> mNotify =
				new HashMap<Integer, HashMap<NetworkInfo.State, Object>>();

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		public void onReceive(Context context, Intent intent) {
			int type;
			boolean noConnectivity;
			// From Jelly Bean MR1 the type and no-connectivity flag come from intent extras; older
			// releases derive them from the attached NetworkInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
				noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			} else {
				NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
				assert (null != ni);
				noConnectivity = !(ni.getState() == NetworkInfo.State.CONNECTED);
				type = ni.getType();
				Logger.debug("getTypeName=" + ni.getTypeName());
			}
			
			// Broadcasts for other network types only reach the debug log.
			if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI) {
				if (noConnectivity) {
					// An unknown type reads as null, which differs from DISCONNECTED, so the first
					// broadcast for a type always notifies.
					if (mState.get(type) != NetworkInfo.State.DISCONNECTED) {
						Logger.debug("No connection anymore for type=" + type);
						mState.put(type, NetworkInfo.State.DISCONNECTED);
						checkForNotify(type, NetworkInfo.State.DISCONNECTED);
					}
				} else {
					// just one up of one of the network flows => set the variables
					if (!mWifiShouldBeEnabled && !mMobileRadioShouldBeEnabled) {
						mWifiShouldBeEnabled = getWifiEnabled();
						mMobileRadioShouldBeEnabled = !mWifiShouldBeEnabled && getMobileRadioEnabled();
						Logger.debug("resetting ShouldBeEnabled variables, now: mWifiShouldBeEnabled=" + mWifiShouldBeEnabled + ", mMobileRadioShouldBeEnabled=" + mMobileRadioShouldBeEnabled);
					}
					
					if (mState.get(type) != NetworkInfo.State.CONNECTED) {
						Logger.debug("New connection for type=" + type);
						mState.put(type, NetworkInfo.State.CONNECTED);
						checkForNotify(type, NetworkInfo.State.CONNECTED);
					}
					// Each connected broadcast refreshes the ping target and tells the result
					// manager to send its submission.
					updatePingAddressIfPossible();
					mResultManager.sendSubmission();
				}
				// Any mobile or WiFi broadcast re-evaluates the buttons, so losing the chosen
				// network disables them.
				enableButtons();
			}
			Logger.debug("type=" + type + ", noConnectivity:" + noConnectivity + ", mState=" + mState + ", mConnectionType=" + mConnectionType);
		}
		
		/**
		 * Creates the inner map for a type on first use.
		 */
		void addNotify(int type, NetworkInfo.State state, Object toBeNotified) {
			HashMap<NetworkInfo.State, Object> map = mNotify.get(type);
			if (null == map) {
				map = new HashMap<NetworkInfo.State, Object>();
				mNotify.put(type, map);
			}
			map.put(state, toBeNotified);
		}
		
		/**
		 * Removes every waiter of every type.
		 */
		void clearNotifications() {
			mNotify.clear();
		}
		
		private void checkForNotify(int type, NetworkInfo.State state) {
			HashMap<NetworkInfo.State, Object> map = mNotify.get(type);
			if (null != map) {
				Object notify = map.get(state);
				if (null != notify) {
					synchronized (notify) {
						mLastNotifier = Notifier.CONNECTIVITY_CHANGE;
						notify.notify();
					}
				}
			}
		}
	}

	// track any data state changes
	class AnyDataStateChangeReceiver extends BroadcastReceiver {
		private final HashMap<String, Object> mNotify =
				new HashMap<String, Object>();
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts for the "default" APN type notify; all broadcasts are logged.
			if (intent.getStringExtra("apnType").equals("default")) {
				checkForNotify(intent.getStringExtra("state"));
			}
			Logger.debug("state=" + intent.getStringExtra("state")
					+ ", phoneName=" + intent.getStringExtra("phoneName")
					+ ", apn=" + intent.getStringExtra("apn")
					+ ", apnType=" + intent.getStringExtra("apnType"));
		}
		
		void addNotify(String state, Object toBeNotified) {
			// A later waiter for the same state replaces the earlier one.
			mNotify.put(state, toBeNotified);
		}
		
		void clearNotifications() {
			mNotify.clear();
		}
		
		private void checkForNotify(String state) {
			Object notify = mNotify.get(state);
			if (null != notify) {
				synchronized (notify) {
					mLastNotifier = Notifier.ANY_DATA_STATE;
					notify.notify();
				}
			}
		}
	}

	/**
	 * Records which source woke the startup task; NONE is set before each wait and still found
	 * after a timeout.
	 */
	private enum Notifier {
		NONE, ANY_DATA_STATE, CONNECTIVITY_CHANGE, TIME_CHANGE
	}
}
