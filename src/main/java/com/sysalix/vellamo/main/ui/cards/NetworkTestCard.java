/*
 * Shows a launcher card with two buttons that start the network benchmark, one over the mobile
 * network and one over WiFi, plus an expanded switch that turns WiFi on or off. A connectivity
 * broadcast receiver is registered on resume and unregistered on pause or disposal. It watches
 * mobile and WiFi connect events; on each one it may re-derive which network is wanted, ask for
 * result submission, dismiss the wait dialog and refresh the buttons. The two ShouldBeEnabled
 * flags record the wanted network, and a button is enabled only when its network is both wanted
 * and connected. A click stores the intended connection type, then start() runs the chapter
 * tutorial if it is still needed and launches BenchmarkService.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.sysalix.skunkworks.ui.AnimatedBlocksView;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IActivityPauseResume;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.scores.NetworkEdgeResult;
import com.sysalix.vellamo.main.scores.NetworkEdgeResultManager;
import com.sysalix.vellamo.main.ui.NetworkTestImageView;
import com.sysalix.vellamo.main.ui.UISpaceTutorial;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.service.BenchmarkSessionState;
import com.sysalix.vellamo.service.InteractiveSessionParcel;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class NetworkTestCard extends CardsViewDefaultCard
        implements IActivityPauseResume.PauseResumeListener {

    private final IMainActivity mIMain;
    private final Context mContext;
    private final ConnectivityChangeReceiver mConnectivityChangeReceiver;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Non-null only from the WiFi switch change until the receiver sees the wanted network
     * connected, when it is cancelled and cleared.
     */
    private ProgressDialog mWaitDialog;
    private AnimatedBlocksView mAnimatedView;
    /**
     * Created with no looper argument, so it uses the constructing thread's looper, and the
     * delayed launch callback runs on that thread.
     */
    private final Handler mHandlerForRunnables;
    private final NetworkEdgeResultManager mResultManager;
    /**
     * Set by either launch button just before start(); its enum name goes to the benchmark
     * service, so switchToNetworkEdgeTest needs a click to have set it first.
     */
    private NetworkEdgeResult.ConnectionType mIntendedConnectionType;
    private NetworkTestImageView mTestMobileRadioButton, mTestWifiButton;
    /*
     * Make it easy to determine when the `state` has reached what we want it to be
     */
    private boolean mWifiShouldBeEnabled, mMobileRadioShouldBeEnabled;
    /**
     * Set once the card is disposed; doResume checks it so a later resume does not register the
     * receiver again.
     */
    private boolean mDisposed;
    
    /*
     * Tracks connect/disconnect events of the mobile and WiFi networks
     */
    class ConnectivityChangeReceiver extends BroadcastReceiver {
        
        /**
         * Last state seen per network type. A type never seen yields null, so its first event is
         * always treated as a change. It is only read to decide what to log.
         */
        private final HashMap<Integer, State> mState = new HashMap<Integer, State>();
        
        /**
         * From API 17 the network type and no-connectivity flag come straight from the intent
         * extras. On older versions they are derived from the NetworkInfo extra, where any state
         * other than CONNECTED counts as no connectivity, and a missing NetworkInfo ends the call
         * early.
         */
        @Override
        @TargetApi(17)
        public void onReceive(Context context, Intent intent) {
            int type;
            boolean noConnectivity;
            if (Build.VERSION.SDK_INT >= 17) {
                type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            }
            else {
                NetworkInfo ni = (NetworkInfo)
                        intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni == null) {
                    Logger.apierror("null network info");
                    return;
                }
                noConnectivity = (ni.getState() != NetworkInfo.State.CONNECTED);
                type = ni.getType();
                Logger.debug("getTypeName=" + ni.getTypeName());
            }
            // Events for other network types are only logged; they change neither the flags, the
            // dialog nor the buttons.
            if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI) {
                if (noConnectivity)
                {
                    if (mState.get(type) != State.DISCONNECTED) {
                        Logger.debug("No connection anymore for type=" + type);
                        mState.put(type, State.DISCONNECTED);
                    }
                }
                else
                {
                    // Both flags are false after doResume, so the first connect event re-derives
                    // them from the live state, preferring WiFi: with WiFi and mobile both
                    // connected, only WiFi becomes wanted.
                    if (!mWifiShouldBeEnabled && !mMobileRadioShouldBeEnabled) {
                        mWifiShouldBeEnabled = getWifiEnabled();
                        mMobileRadioShouldBeEnabled = !mWifiShouldBeEnabled && getMobileRadioEnabled();
                        Logger.debug("resetting ShouldBeEnabled variables, now: mWifiShouldBeEnabled=" +
                                mWifiShouldBeEnabled + ", mMobileRadioShouldBeEnabled=" + mMobileRadioShouldBeEnabled);
                    }
                    if (mState.get(type) != State.CONNECTED) {
                        Logger.debug("New connection for type=" + type);
                        mState.put(type, State.CONNECTED);
                    }
                    // Every connect event of either handled type asks the result manager to send
                    // its submission, not only the event for the wanted network.
                    mResultManager.sendSubmission();
                }
                // The wait dialog closes only once the wanted network is actually connected; this
                // check also runs on disconnect events, so one can close it while the wanted
                // network is still up.
                if ((mWifiShouldBeEnabled && getWifiEnabled()) ||
                        (mMobileRadioShouldBeEnabled && getMobileRadioEnabled())) {
                    if (mWaitDialog != null) {
                        mWaitDialog.cancel();
                        mWaitDialog = null;
                    }
                }
                enableButtons();
            }
            Logger.debug("type=" + type +
                    ", noConnectivity:" + noConnectivity +
                    ", mState=" + mState +
                    ", mIntendedConnectionType=" + mIntendedConnectionType);
        }   
    }
    
    /**
     * wireLauncherUi must run first because enableButtons, called there and from the receiver,
     * uses the buttons it looks up. doResume then registers the receiver and resets both flags,
     * and the first connect broadcast re-derives them.
     */
    public NetworkTestCard(IMainActivity iMain) {
        super(iMain.getContext(), R.layout.card_network_launcher,
                CardsViewBaseCard.Elevation.Raised);
        
        mIMain = iMain;
        mContext = iMain.getContext();
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        mConnectivityManager = (ConnectivityManager) mIMain.getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mResultManager = new NetworkEdgeResultManager(iMain, getContext());
        mHandlerForRunnables = new Handler();
        
        setCardTopbarTitle(mContext, R.string.chapter_name_network_edge);
        setCardTopbarSubTitle(mContext, R.string.card_launcher_network_description);
        setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, false);
        
        wireLauncherUi();
        doResume();
        mIMain.addPauseResumeListener(this);
    }
    
    @Override
    public void doPause() {
        Logger.debugHere();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // ignoring it lets doPause run any number of times, which doResume and onCardDisposed both
        // rely on.
        try {
            mContext.unregisterReceiver(mConnectivityChangeReceiver);
        } catch (IllegalArgumentException ignored) {}
    }
    
    @Override
    public void doResume() {
        Logger.debugHere();
        if (mDisposed) {
            return;
        }
        // drop any earlier registration, so the receiver is registered only once
        doPause();
        mContext.registerReceiver(mConnectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Clearing the wanted flags makes the next connect event re-derive them from the live
        // connection state.
        mWifiShouldBeEnabled = mMobileRadioShouldBeEnabled = false;
    }

    private void wireLauncherUi() {
        mTestMobileRadioButton = (NetworkTestImageView) findViewInTopbarById(
                R.id.network_test_mobile_radio_button);
        // Tapping a disabled button only shows a passive message explaining why it can't launch.
        mTestMobileRadioButton.setOnClickWhenEnabledListener(new NetworkTestImageView.OnClickWhenDisabledListener() {
            @Override
            public void onClickWhenDisabled() {
                Logger.userMessagePassive(mContext.getString(
                        R.string.network_test_mobile_radio_button_disabled), mContext);
            }
        });
        // Mobile launch: mobile becomes the wanted network, and NETWORK is recorded as the
        // connection type for both the result manager and the service before starting.
        mTestMobileRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debugHere();
                mMobileRadioShouldBeEnabled = true;
                mWifiShouldBeEnabled = false;
                mIntendedConnectionType = NetworkEdgeResult.ConnectionType.NETWORK;
                mResultManager.setConnectionType(mIntendedConnectionType);
                start();
            }
        });
        mTestWifiButton = (NetworkTestImageView) findViewInTopbarById(
                R.id.network_test_wifi_button);
        mTestWifiButton.setOnClickWhenEnabledListener(new NetworkTestImageView.OnClickWhenDisabledListener() {
            @Override
            public void onClickWhenDisabled() {
                Logger.userMessagePassive(mContext.getString(
                        R.string.network_test_wifi_button_disabled), mContext);
            }
        });
        mTestWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debugHere();
                // If mobile was the wanted network, the mobile radio is switched off first so the
                // test runs over WiFi.
                if (mMobileRadioShouldBeEnabled) {
                    setMobileRadioEnabled(false);
                }
                mMobileRadioShouldBeEnabled = false;
                mWifiShouldBeEnabled = true;
                mIntendedConnectionType = NetworkEdgeResult.ConnectionType.WIFI;
                mResultManager.setConnectionType(mIntendedConnectionType);
                start();
            }
        });
        
        mAnimatedView = (AnimatedBlocksView) findViewInTopbarById(
                R.id.network_test_animated_banner);
        
        // Initial wanted flags come from the current connections, WiFi first. Mobile is wanted
        // only when WiFi is not connected, and every assignment in this class keeps the two flags
        // from both being true.
        mWifiShouldBeEnabled = getWifiEnabled();
        mMobileRadioShouldBeEnabled = !mWifiShouldBeEnabled && getMobileRadioEnabled();
        enableButtons();
    }
    
    @Override
    public void onCardDisposed() {
        Logger.debugHere();
        // Setting mDisposed before doPause keeps any later doResume from registering the receiver
        // again.
        mDisposed = true;
        doPause();
        if (mAnimatedView != null) {
            mAnimatedView.stopBlocksAnimation(true);
        }
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater layoutInflater) {

        /* Access views from root of inflated view */
        View rootView = layoutInflater.inflate(R.layout.card_network_launcher_expansion, parent, true);
        
        // The switch starts from whether WiFi is connected, not whether the WiFi radio is on.
        Switch wifiSwitch = (Switch) rootView.findViewById(R.id.network_test_wifi_mode_button);
        wifiSwitch.setChecked(getWifiEnabled());
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.debugHere();
                boolean oldState = getWifiEnabled();
                if (isChecked == oldState) {
                    Logger.error("UI switch and wifi on/off out-of-sync");
                }
                // The wanted network follows the switch. Turning WiFi on makes WiFi wanted;
                // turning it off (oldState true) makes mobile wanted instead. For example, with
                // WiFi connected and the switch unchecked, mobile becomes wanted, WiFi is switched
                // off, and the mobile button is enabled only once mobile reports connected.
                mWifiShouldBeEnabled = !oldState;
                mMobileRadioShouldBeEnabled = oldState;
                setWifiEnabled(isChecked);
                enableButtons();

                /* Shown until the connectivity receiver sees the wanted state */
                mWaitDialog = new ProgressDialog(mContext);
                String message = mContext.getString(isChecked?
                        R.string.network_test_launcher_wait_dialog_message_wifi :
                        R.string.network_test_launcher_wait_dialog_message_cellular);
                mWaitDialog.setMessage(message);
                mWaitDialog.setIndeterminate(true);
                // Cancelable so the user can dismiss it if the wanted network never connects; the
                // field still holds the dialog until the receiver clears it.
                mWaitDialog.setCancelable(true);
                mWaitDialog.show();
            }
        });
    }
    
    /**
     * The first launch of this chapter goes through its tutorial space. Only when the tutorial
     * completes is it marked checked, more launching requested from the host, and the test
     * started.
     */
    private void start() {
        if (!VellamoInfo.getChapterTutorialChecked(mContext, VChapter.CHAPTER_NETWORK_EDGE)) {
            UISpaceTutorial.Delegate delegate = new UISpaceTutorial.Delegate() {
                
                @Override
                public void onTutorialCompleted() {
                    VellamoInfo.setChapterTutorialChecked(mContext, VChapter.CHAPTER_NETWORK_EDGE);
                    mIMain.doLaunchSomeMore();
                    switchToNetworkEdgeTest();
                }
            };
            ArrayList<VChapter> chapters = new ArrayList<VChapter>();
            chapters.add(VChapter.CHAPTER_NETWORK_EDGE);
            mIMain.doSwitchToChapterTutorialSpace(chapters, delegate);
        }
        else {
            switchToNetworkEdgeTest();
        }
    }

    
    // ######################
    // Low-Level Connectivity
    // ######################
    
    private boolean getMobileRadioEnabled() {
        // Reports whether the mobile network is connected, not whether the radio is on. Returns
        // false when either the manager or the network info is missing.
        boolean result = false;
        if (mConnectivityManager != null) {
            NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            result = (info != null && info.isConnected());
        }
        return result;
    }
    
    /**
     * Below API 21 it reads the ConnectivityManager's private mService field by reflection and
     * calls that service's setRadio for every listed network whose type is mobile. From API 21 on
     * it only shows a message. Any exception is logged and swallowed, so callers get no failure
     * signal.
     */
    private void setMobileRadioEnabled(boolean enabled) {
        Logger.debug("enabled=" + enabled);
        try {
            if (Build.VERSION.SDK_INT < 21) {
                final Class<?> cmClass = mConnectivityManager.getClass();
                final Field cmServiceField = cmClass.getDeclaredField("mService");
                cmServiceField.setAccessible(true);
                final Object cmService = cmServiceField.get(mConnectivityManager);
                final Class<?> cmServiceClass = cmService.getClass();
                final Method setRadioMethod = cmServiceClass.
                        getDeclaredMethod("setRadio", Integer.TYPE, Boolean.TYPE);
                setRadioMethod.setAccessible(true);
                for (NetworkInfo info : mConnectivityManager.getAllNetworkInfo()) {
                    int type = info.getType();
                    if (type == ConnectivityManager.TYPE_MOBILE) {
                        setRadioMethod.invoke(cmService, type, enabled);
                    }
                }
            }
            else {
                Logger.userMessagePassive("Sorry, Lollipop doesn't support " +
                        "this on/off functionality", mContext);
            }
        }
        catch (Exception ex) {
            Logger.apiException(ex);
        }
    }
    
    /**
     * The same connected-not-enabled test as getMobileRadioEnabled, applied to WiFi.
     */
    private boolean getWifiEnabled() {
        boolean result = false;
        if (mConnectivityManager != null) {
            NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (info != null && info.isConnected());
        }
        return result;
    }
    
    /**
     * Turns the WiFi radio on or off through WifiManager. The switch handler then waits for the
     * receiver to report the resulting connection.
     */
    private void setWifiEnabled(boolean enabled) {
        WifiManager wm = (WifiManager) mIMain.getActivity(). getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(enabled);
    }

    
    /**
     * Enables at most one launch button: the one whose network is both wanted and connected, with
     * WiFi checked first. Because the wanted flags are never both true, wanting mobile while only
     * WiFi is connected disables both buttons.
     */
    private synchronized void enableButtons() {
        Logger.debugHere();
        final boolean wifiEnabled =  (mWifiShouldBeEnabled && getWifiEnabled());
        final boolean mobileRadioEnabled = (mMobileRadioShouldBeEnabled && getMobileRadioEnabled());
        if (wifiEnabled) {
            mTestMobileRadioButton.setEnabled(false);
            mTestWifiButton.setEnabled(true);            
        }
        else if (mobileRadioEnabled) {
            mTestWifiButton.setEnabled(false);
            mTestMobileRadioButton.setEnabled(true);            
        }
        else {
            mTestWifiButton.setEnabled(false);
            mTestMobileRadioButton.setEnabled(false);
        }
    }


    /**
     * Marks a benchmark session as started, then starts BenchmarkService with a parcel built from
     * the connection type's enum name, such as WIFI for the WiFi button.
     */
    private void switchToNetworkEdgeTest() {
        BenchmarkSessionState.startSession(mContext);

        Intent iService = new Intent(mContext, BenchmarkService.class);
        InteractiveSessionParcel sessionParcel = 
                new InteractiveSessionParcel(mIntendedConnectionType.name());
        iService.putExtra("com.sysalix.vellamo/InteractiveSessionParcel", sessionParcel);
        mContext.startService(iService);

        // The host is told now that the launch is coming, and 2000 ms later, through the handler,
        // that it happened.
        mIMain.onBenchmarkingAboutToLaunch();
        mHandlerForRunnables.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIMain.onBenchmarkingLaunched();
            }
        }, 2000);
    }    
}
