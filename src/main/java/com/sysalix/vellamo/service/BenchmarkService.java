/*
 * Runs a benchmark session as an Android foreground service. onStartCommand takes a session
 * parcel, or rebuilds one from an app data file after a watchdog restart, and
 * proceedWithBenchmarkSession walks its BenchmarkSequence using the number of collected results as
 * the cursor. Consecutive entries are grouped either into one native activity launch or into one
 * browser run served by a local web server. Browser benchmarks report through the
 * AbstractBenchmark callbacks, while native clients report over the binder, whose calls are posted
 * to a handler on the service's main thread. When the sequence is used up, the results go to the
 * main activity and doStopBenchmarkingService releases the overlay, receivers, alarm, wake lock,
 * web server and foreground state.
 */
package com.sysalix.vellamo.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.proxy.forward.NBA;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.LocalAssetsUnpacker;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.skunkworks.wvb.BrowserActivity;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.benchmarks.html5.AbstractHTML5Benchmark;
import com.sysalix.vellamo.main.MainActivityLauncher;
import com.sysalix.vellamo.main.NetworkEdgeTestActivity;
import com.sysalix.vellamo.shared.BrowserSelection;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class BenchmarkService extends Service implements AbstractBenchmark.Callbacks {

    private static final String DUMP_VELLAMO_BROWSER_CONFIG_FILENAME = "vellamo-browser-config.json";
    private static final boolean DUMP_VELLAMO_BROWSER_CONFIG_TO_SDCARD = false;

    /**
     * Message codes that BenchmarkStatusBinder puts on each posted Message and HandlerExtension
     * switches on; one code per binder call.
     */
    private static final int SESSION_START   = 1;
    private static final int BENCHMARK_START = 2;
    private static final int BENCHMARK_END   = 3;
    private static final int SESSION_END     = 4;
    private static final int CLIENT_QUIT     = 5;

    /**
     * Limit on the summed character length of all result strings; above it,
     * checkForResultsTooLarge moves the tail of the results to a file. 200*1024 = 204800
     * characters.
     */
    private static final int SAFELY_SMALL_FOR_TRANSACTION = 200*1024;

    /**
     * Raised by SESSION_START and lowered by SESSION_END or CLIENT_QUIT from a native client;
     * onUnbind treats a fence still raised during a running session as a crashed client.
     */
    private boolean       mSessionFenceOn      = false;
    /**
     * Set by BENCHMARK_START and cleared by BENCHMARK_END, which first copies it into
     * mLastBenchmark so a later quit with status 1 can still name it.
     */
    private String        mRunningBenchmarkId  = null;
    private String        mLastBenchmark       = null;
    /**
     * ExecutionInfo entry of the running benchmark, split as "flavor,fragrance" by
     * doRestartMainActivityForBenchmarkIssue.
     */
    private String        mRunningBenchmarkInfo = null;

    private WebServerManager mWebServer = null;

    private final WebServerMessageReceiver
                          mWebServerMessageReceiver = new WebServerMessageReceiver();

    /**
     * Null when no benchmark session is active; the screen-off branch of onStartCommand chooses
     * between quit and interruption on this.
     */
    private BenchmarkSessionParcel mSession            = null;
    /**
     * Results as JSON strings in sequence order; its size is the index of the next benchmark to
     * run, so each appended or forced result advances the session by one.
     */
    private ArrayList<String>      mResults            = null;
    /**
     * Sticky flag: OR-ed across browser runs by doStartBrowserBenchmarkSession, reset only when no
     * result exists yet, and written into the shell config.
     */
    private boolean                mWarnUserAboutSession;
    private String                 mWebSessionId;
    private View                   mOverlayBanner;

    /**
     * Same length and order as BenchmarkSequence; a null entry marks a benchmark run by the native
     * activity rather than a browser.
     */
    private ArrayList<BrowserSelection>   mBrowserSelections = null;
    private BrowserSelection mBrowserSelection;

    /**
     * Size of the whole contiguous block of entries sharing the current browser selection, and
     * this run's offset inside it, for the page's progress bar.
     */
    private int              mBrowserBenchmarkProgressBarCount;
    private int              mBrowserBenchmarkProgressBarStart;

    /**
     * Half-open range [start, end) of sequence indices covered by the current browser run.
     */
    private int              mBrowserBenchmarkStartIndex;
    private int              mBrowserBenchmarkEndIndex;
    /**
     * Results received in the current browser run; reset to 0 per run, so start index plus this
     * count is the next index to start.
     */
    private int              mSessionResultCount;
    private AbstractHTML5Benchmark mCurrentBenchmark;

    private BroadcastReceiver mScreenStatusReceiver;

    /**
     * Partial wake lock taken in doStartForeground and released in doStopBenchmarkingService.
     */
    private static PowerManager.WakeLock sWakeLock;

    private final Handler  mHandler = new Handler();
    /**
     * Receives the binder's messages; created with the default constructor on the service's main
     * thread, so handleMessage runs there rather than on binder threads.
     */
    private final Handler  mMessageXfer = new HandlerExtension(this);
    private final BenchmarkStatusBinder mBinder = new BenchmarkStatusBinder();

    /**
     * Both monitors are also started again in doStartForeground; their null or isWired guards keep
     * a second start from registering twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startScreenStatusMonitor();
        startBatteryMonitor();
    }


    @Override
    public void onDestroy() {
        // Releases the session's resources before the base class tears the service down.
        doStopBenchmarkingService();
        super.onDestroy();
    }


    /**
     * The null check keeps this idempotent; while registered, screen on and screen off broadcasts
     * go to a ScreenStatusReceiver.
     */
    private void startScreenStatusMonitor() {
        if (mScreenStatusReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenStatusReceiver = new ScreenStatusReceiver();
            registerReceiver(mScreenStatusReceiver, intentFilter);
        }
    }


    private void stopScreenStatusMonitor() {
        if (mScreenStatusReceiver != null) {
            unregisterReceiver(mScreenStatusReceiver);
            // Clearing the field after unregistering lets a second stop skip unregisterReceiver,
            // which throws for a receiver that is not registered.
            mScreenStatusReceiver = null;
        }
    }


    private static final int NOTIFICATION_ID = 1;


    /**
     * Schedules a repeating RTC_WAKEUP alarm, first firing 5000 ms from now and then every 5000
     * ms, that starts this service with the ALARM extra. onStartCommand ignores the alarm while
     * mSession is set; if the process was recreated and mSession is null, it recovers the saved
     * incomplete session.
     */
    private void startServiceWatchdogAlarm() {
        Logger.debugHere();
        final Intent updateIntent = new Intent();
        updateIntent.setClass(this, BenchmarkService.class);
        updateIntent.putExtra("com.sysalix.vellamo/AlarmReceiver", "ALARM");
        final PendingIntent pendingIntent = PendingIntent.getService(this,
                0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5000L,
                5000L, pendingIntent);
    }


    /**
     * The intent carries no extra, but PendingIntent matching ignores extras, so the same class
     * and request code 0 identify the alarm set by startServiceWatchdogAlarm and cancel removes
     * it.
     */
    private void stopServiceWatchdogAlarm() {
        Logger.debugHere();
        final Intent updateIntent = new Intent();
        updateIntent.setClass(this, BenchmarkService.class);
        final PendingIntent pendingIntent = PendingIntent.getService(this,
                0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }


    /**
     * Wiring is global to BatteryStatus, hence the isWired check rather than a field of this
     * service.
     */
    private void startBatteryMonitor() {
        if (!BatteryStatus.isWired()) {
            BatteryStatus.wireToContext(this, null);
        }
    }


    private void stopBatteryMonitor() {
        if (BatteryStatus.isWired()) {
            BatteryStatus.unwireFromContext(this);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checks the intent's extras in a fixed order: screen status, interactive session,
        // benchmark session, then watchdog alarm; the first one present decides the path.
        int returnValue;
        // The system hands a sticky service a null intent when it restarts it with no pending
        // start request; nothing can be resumed from that.
        if (intent == null) {
            Logger.apierror("restarted with null intent?");
            returnValue = Service.START_NOT_STICKY;
        } else {
            final CharSequence screenStatus =
                    intent.getCharSequenceExtra("com.sysalix.vellamo/ScreenStatusReceiver");

            if (screenStatus != null) {
                Logger.info("screenStatus=" + screenStatus);
                // Turning the screen off ends the session: an interruption when a benchmark
                // session is active, otherwise a plain quit.
                if ("Off".equals(screenStatus)) {
                    if (mSession == null) {
                        userQuit("screen-off");
                    } else {
                        userInterrupted("screen-off");
                    }
                }
                returnValue = Service.START_NOT_STICKY;
            } else {
                final InteractiveSessionParcel iSession = intent.getParcelableExtra(
                        "com.sysalix.vellamo/InteractiveSessionParcel");
                // An interactive session is handed entirely to NetworkEdgeTestActivity; the
                // service only resets its results and clears mSession.
                if (iSession != null) {
                    final Intent nativeBenchmarkingIntent = new Intent(this, NetworkEdgeTestActivity.class);
                    nativeBenchmarkingIntent.putExtra("com.sysalix.vellamo/InteractiveSessionParcel",
                            iSession);
                    nativeBenchmarkingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(nativeBenchmarkingIntent);
                    mResults = new ArrayList<String>();
                    mSession = null;
                    returnValue = Service.START_STICKY;
                } else {
                    BenchmarkSessionParcel bSession = intent.getParcelableExtra(
                            "com.sysalix.vellamo/BenchmarkSessionParcel");
                    if (bSession == null) {

                        final CharSequence watchdog = intent.getCharSequenceExtra(
                                "com.sysalix.vellamo/AlarmReceiver");
                        Logger.debug("watchdog: " + watchdog);
                        if ("ALARM".equals(watchdog)) {
                            // A set mSession means this process survived, so the alarm is a no-op.
                            if (mSession != null) {
                                Logger.debug("Watchdog alarm received, service still alive, continuing...");
                                return Service.START_NOT_STICKY;
                            }
                            // The alarm is cancelled before recovery so it doesn't trigger
                            // repeated recoveries; a later browser run starts it again.
                            stopServiceWatchdogAlarm();

                            Logger.debug("Watchdog alarm received, service is restarting");
                            // The saved session holds its undisplayed results, so the benchmark at
                            // index mResults.size() is the one that was running when the process
                            // died; forceErrorResult records it as crashed so the session resumes
                            // after it. A missing or unparsable file throws inside the try, is
                            // logged and leaves bSession null.
                            final String incomplete = FileUtils.readAppDataFile(this,
                                    "com.sysalix.vellamo.BENCHMARKING_SESSION_INCOMPLETE");
                            try {
                                Logger.debug("incomplete.length=" + incomplete.length());
                                final JSONObject json = new JSONObject(incomplete);
                                Logger.debug("json created from incomplete");
                                bSession = new BenchmarkSessionParcel(json);
                                Logger.debug("parcel created from json");
                                mResults = bSession.mUndisplayedResults;
                                forceErrorResult(bSession, BenchmarkResult.FC_CRASHED,
                                        "Vellamo service restarted because Android Out-of-memory during benchmark");
                            } catch (Exception e) {
                                Logger.apiException(e);
                            }
                        }
                        if (mResults == null) {

                            mResults = new ArrayList<String>();
                        }
                    } else {

                        // A freshly delivered session always starts with no results, even if an
                        // earlier one left some behind.
                        mResults = new ArrayList<String>();
                    }
                    if (bSession == null) {
                        Logger.apierror("no Session received/recovered");
                        returnValue = Service.START_NOT_STICKY;
                    } else {
                        // Selections are derived before the session runs because
                        // proceedWithBenchmarkSession indexes them in step with BenchmarkSequence.
                        mBrowserSelections = bSession.getBrowserSelectionsFromExecutionInfo();
                        Logger.debug("sequence: " + bSession.BenchmarkSequence.toString());
                        Logger.debug("info: " + bSession.ExecutionInfo.toString());
                        doStartForeground();
                        mSession = bSession;
                        proceedWithBenchmarkSession(false);
                        returnValue = Service.START_STICKY;
                    }
                }
            }
        }
        return returnValue;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.debugHere();
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent) {
        Logger.debugHere();
        super.onRebind(intent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debugHere();
        // Only a session still marked running matters. A raised fence means the native client went
        // away between SESSION_START and SESSION_END, so the main activity is restarted to report
        // mRunningBenchmarkId. Returning true asks the system to call onRebind for later binds.
        if (!BenchmarkSessionState.sessionRunning(this)) {
            Logger.info("Session should not be active, not restarting");
        } else {
            if (mSessionFenceOn) {
                Logger.wtf("Benchmarking client presumed crashed.");
                doRestartMainActivityForBenchmarkIssue(mRunningBenchmarkId);
            }
        }
        return true;
    }


    /**
     * Result path for browser benchmarks. Each result is stored and the finished benchmark
     * deleted. The run ends when the count reaches its size or on a serious failure; otherwise
     * progress is saved and the next benchmark of the same run starts with firstOfSession false.
     * For a run with start 3 and end 6, the third result gives 3 >= 3 and ends it.
     */
    @Override
    public void onBenchmarkEnded(BenchmarkResult result) {
        Logger.debug("benchmarkId=" + result.getBenchmarkId());
        final String jsonString = result.toStorageObject().toString();
        mResults.add(jsonString);
        mSessionResultCount++;

        if (mCurrentBenchmark != null) {
            mCurrentBenchmark.doDelete();
        }

        final int failCode = result.getFailedCode();
        // Fail codes 0 and 15 are not treated as serious; any other code ends the browser run
        // early and makes the next run start with its warning flag set.
        final boolean seriousError = (failCode != 0 && failCode != 15);

        if (mSessionResultCount >= (mBrowserBenchmarkEndIndex - mBrowserBenchmarkStartIndex)
                || seriousError) {

            doEndBrowserBenchmarkSession(seriousError);
        } else {

            Logger.debug("mSessionResultCount=" + mSessionResultCount);
            // Saving after each result lets watchdog recovery resume at the next index if the
            // process is killed mid-run.
            mSession.setUndisplayedResults(mResults, 0);
            BenchmarkSessionState.saveIncompleteSession(this, mSession);
            doStartBrowserBenchmarkSession(false, false);
        }
    }


    @Override
    public void onBenchmarkFailed(int failCode, String failReason) {
        Logger.debugHere();
    }


    /**
     * Builds a failed result for the benchmark at index mResults.size() and appends it, so the
     * cursor moves past that benchmark. The ExecutionInfo entry is parsed into a BrowserSelection
     * for the package and version that go into the chapter config. The updated session is
     * persisted as incomplete.
     */
    private void forceErrorResult(BenchmarkSessionParcel session, int errorCode, String errorMessage) {
        Logger.debug("errorCode=" + errorCode + ", errorMessage=" + errorMessage);
        final int nextIdx = mResults.size();
        final String benchmarkId = session.BenchmarkSequence.get(nextIdx);
        final AbstractBenchmark.Identity id = AbstractBenchmark.ID(benchmarkId);
        final String info = session.ExecutionInfo.get(nextIdx);
        final BrowserSelection selection = new BrowserSelection(info);

        final String chapterFlavor = selection.getPackageName();
        final String chapterFragrance = selection.getVersionName();
        assert (id != null);
        final VChapterConfig chapterConfig = new VChapterConfig(id.getChapter(),
                chapterFlavor, chapterFragrance);
        BenchmarkResult result = new BenchmarkResult(benchmarkId, chapterConfig, id.getMorphAlgorithm());
        result.setFailed(errorCode, errorMessage);
        mResults.add(result.toStorageObject().toString());
        session.setUndisplayedResults(mResults, 0);
        BenchmarkSessionState.saveIncompleteSession(this, session);
    }


    /**
     * Holds the service only weakly, so queued messages don't keep it reachable.
     */
    private static final class HandlerExtension extends Handler
    {
        private final WeakReference<BenchmarkService> mServiceReference;

        public HandlerExtension(BenchmarkService service) {
            mServiceReference = new WeakReference<BenchmarkService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final BenchmarkService service = mServiceReference.get();
            switch (msg.what) {
            // Raises the fence; if results already cover the whole sequence, the client and
            // service disagree on progress, so the main activity is restarted for an error and the
            // service stops.
            case SESSION_START:
                Logger.debug("handler SESSION_START, mSessionFenceOn=" + service.mSessionFenceOn);
                if (service.mSessionFenceOn) {
                    Logger.warn("Session fence already on");
                }
                service.mSessionFenceOn = true;

                if (service.mResults.size() >= service.mSession.BenchmarkSequence.size()) {
                    Logger.error("handler SESSION_START, benchmark session out of sync, all results already present");
                    MainActivityLauncher.doRestartMainActivityForError(service, "");
                    service.doStopBenchmarkingService();
                }
                break;

            // The reported id must equal the sequence entry at mResults.size(); any other id, or a
            // sequence with nothing left, aborts the session. On a match, the entry's
            // ExecutionInfo is kept for crash reporting.
            case BENCHMARK_START:
                Logger.debug("handler BENCHMARK_START, msg.obj=" + msg.obj);
                if (service.mRunningBenchmarkId != null) {
                    Logger.warn("Didn't receive the end of the previous benchmark ("
                            + service.mRunningBenchmarkId + ")");
                }

                service.mRunningBenchmarkId = (String)msg.obj;

                int expectedIndex = service.mResults.size();
                if (expectedIndex >= service.mSession.BenchmarkSequence.size() ||
                		!service.mSession.BenchmarkSequence.get(expectedIndex).equals(service.mRunningBenchmarkId))
                {
                	  Logger.error("Benchmark out of sync, expected: " +
                			  (expectedIndex < service.mSession.BenchmarkSequence.size()
                			          ? service.mSession.BenchmarkSequence.get(expectedIndex) : "none") + ", got: " +
                			  service.mRunningBenchmarkId);

                	  MainActivityLauncher.doRestartMainActivityForError(service, "");
                      service.doStopBenchmarkingService();
                }
                else
                {
                	service.mRunningBenchmarkInfo = service.mSession.ExecutionInfo.get(expectedIndex);
                    Logger.debug("expectedIndex=" + expectedIndex
                            + ", mRunningBenchmarkInfo=" + service.mRunningBenchmarkInfo);
                }



                break;

            // msg.obj is "id:result" as packed by benchmarkEnded. It is split at the first colon,
            // so an id can't contain a colon but the result can; a colon at position 0 or none at
            // all is rejected. For example "b1:{...}" gives id "b1" and result "{...}".
            case BENCHMARK_END:
                Logger.debug("handler BENCHMARK_END, msg.obj=" + msg.obj);
                final String nameValuePair = (String)msg.obj;
                final int colonPos = nameValuePair.indexOf(':');
                if (colonPos <= 0) {
                    Logger.error("Bad benchmark name value pair");
                } else {

                    final String benchmarkIdEnded = nameValuePair.substring(0, colonPos);
                    final String benchmarkResult = nameValuePair.substring(colonPos+1);

                    if (service.mRunningBenchmarkId == null) {
                        Logger.warn("Didn't receive the start of the running benchmark ("
                                + benchmarkIdEnded +")");
                    } else if (!service.mRunningBenchmarkId.equals(benchmarkIdEnded)) {
                        Logger.warn("The ending benchmark (" + benchmarkIdEnded
                                + ") doesn't match the one that started (" + service.mRunningBenchmarkId + ")");
                    } else {

                        Logger.debug("benchmarkIdEnded=" + benchmarkIdEnded
                                + ", mRunningBenchmarkInfo=" + service.mRunningBenchmarkInfo);
                        Logger.debug("mResults.size() was: " + service.mResults.size());
                        // A result is appended only when the ending id matches the one that
                        // started, so mismatched ends never move the cursor.
                        service.mResults.add(benchmarkResult);
                        Logger.debug("mResults.size() is: " + service.mResults.size());
                        service.mSessionResultCount++;
                    }
                }

                // Runs on every path, mismatched or not, so a following quit with status 1 names
                // the last reported benchmark.
                service.mLastBenchmark = service.mRunningBenchmarkId;
                service.mRunningBenchmarkId = null;
                break;

            case SESSION_END:
                Logger.debug("handler SESSION_END, mSessionFenceOn=" + service.mSessionFenceOn);
                if (!service.mSessionFenceOn) {
                    Logger.warn("Session fence already off");
                }
                service.mSessionFenceOn = false;
                break;

            // msg.obj is the Integer end status from quit. With no session (an interactive one),
            // this is treated as a user quit.
            case CLIENT_QUIT:
                Logger.debug("handler CLIENT_QUIT, mSessionFenceOn=" + service.mSessionFenceOn
                        + ", msg.obj=" + msg.obj);
                final int sessionEndStatus = (Integer)msg.obj;
                if (service.mSessionFenceOn) {
                    Logger.warn("session fence should be off when quitting");
                    service.mSessionFenceOn = false;
                }

                if (service.mSession == null) {
                    MainActivityLauncher.doRestartMainActivityForUserQuit(service, "session-terminate");
                    service.doStopBenchmarkingService();
                    break;
                }
                final int nextIdx = service.mResults.size();
                Logger.debug("nextIdx=" + nextIdx + ", seq size=" + service.mSession.BenchmarkSequence.size());

                // 2: client interrupted, 1: benchmark error (report the last benchmark)
                if (sessionEndStatus == 2) {
                    MainActivityLauncher.doRestartMainActivityForUserInterruption(service,
                            "session-terminate");
                    service.doStopBenchmarkingService();
                } else if (sessionEndStatus == 1) {
                    service.doRestartMainActivityForBenchmarkIssue(service.mLastBenchmark);
                } else {
                    // Any other status means the native group finished normally, so scheduling
                    // resumes at index mResults.size().
                    service.proceedWithBenchmarkSession(false);
                }
                break;

            default:
                Logger.wtf("S Unexpected request: " + msg.what);
                break;
            }
        }
    }


    /**
     * Each AIDL call packs its arguments into a Message and posts it, so calls arriving on binder
     * threads are handled one at a time, in arrival order, on the handler's thread.
     */
    private class BenchmarkStatusBinder extends IBenchmarkService.Stub {
        @Override
        public void sessionStarted() throws RemoteException {
            final Message msg = mMessageXfer.obtainMessage(SESSION_START);
            mMessageXfer.sendMessage(msg);
        }

        @Override
        public void benchmarkStarted(final String benchmarkId) throws RemoteException {
            final Message msg = mMessageXfer.obtainMessage(BENCHMARK_START);
            msg.obj = benchmarkId;
            mMessageXfer.sendMessage(msg);
        }

        @Override
        public void benchmarkEnded(final String benchmarkId, final String result) throws RemoteException {
            final Message msg = mMessageXfer.obtainMessage(BENCHMARK_END);
            // Joined with a colon for BENCHMARK_END to split apart again.
            msg.obj = benchmarkId + ":" + result;
            mMessageXfer.sendMessage(msg);
        }

        @Override
        public void sessionEnded() throws RemoteException {
            final Message msg = mMessageXfer.obtainMessage(SESSION_END);
            mMessageXfer.sendMessage(msg);
        }

        @Override
        public void quit(final int sessionEndType) throws RemoteException {
            final Message msg = mMessageXfer.obtainMessage(CLIENT_QUIT);
            msg.obj = sessionEndType;
            mMessageXfer.sendMessage(msg);
        }
    };


    /**
     * Routes web-server messages to the browser benchmark named by their benchmarkId; registering
     * an id again replaces the earlier benchmark.
     */
    private class WebServerMessageReceiver
    {
    	private final HashMap<String, AbstractHTML5Benchmark> mBenchmark = new HashMap<String, AbstractHTML5Benchmark>();

        WebServerMessageReceiver() {
        }

        public void onReceive(String msg) {
            Logger.debug("msg='" + msg + "'");
            try {
                // The text from the last comma on is cut off before parsing, so a message like
                // '{"benchmarkId":"x"},17' parses as the object alone.
                final int commaIndex = msg.lastIndexOf(',');
                final String msgData = msg.substring(0, commaIndex < 0 ? msg.length() : commaIndex);

                final JSONObject json = new JSONObject(msgData);
                final boolean abort = json.optBoolean("abort", false);
                if (abort) {
                    userQuit("user abort");
                }
                final String benchmarkId = json.getString("benchmarkId");
                // An unregistered id gives null here, and the resulting NullPointerException is
                // caught and logged by the generic handler.
                final AbstractHTML5Benchmark benchmark = mBenchmark.get(benchmarkId);
                benchmark.onWebServerMessage(json);

            } catch (JSONException e) {
                Logger.apiException(e, "Can't pass on message from web server " + e.getMessage());
            } catch (Exception e) {
                Logger.apiException(e);
            }
        }

        public void setMessageReceiverBenchmark(final AbstractHTML5Benchmark benchmark) {
            mBenchmark.put(benchmark.getBenchmarkId(), benchmark);
        }
    }


    public Handler getHandler() {
        return mHandler;
    }


    public String getSessionId() {
        return mWebSessionId;
    }


    /**
     * Puts the service in the foreground with a high-priority notification whose click sends the
     * main activity's user-quit intent, then takes a partial wake lock so the CPU keeps running
     * with the screen off. The monitors are started again here because onDestroy may have stopped
     * them.
     */
    private void doStartForeground() {
        Logger.debugHere();
        startScreenStatusMonitor();
        startBatteryMonitor();

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                MainActivityLauncher.getUserQuitIntent(this, "notification-click"),
                PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(contentIntent)
               .setSmallIcon(R.drawable.ic_stat_notify_benchmarking)
               .setContentTitle(VellamoBuildConfig.PRODUCT_NAME)
               .setContentText(getString(R.string.service_clicktocancel))
               .setWhen(System.currentTimeMillis())
               .setPriority(NotificationCompat.PRIORITY_HIGH);

        Bitmap largeIcon = null;
        // The large icon is optional, so any failure decoding it, including an Error, is swallowed
        // and the notification goes out without it.
        try {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vellamo);
        } catch (Throwable t) {
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        final Notification note = builder.build();
        startForeground(NOTIFICATION_ID, note);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vellamo Lock");
            sWakeLock.acquire();
        }
    }


    /**
     * Central scheduler, called at session start and after each browser run or native group. It
     * first skips benchmarks whose assets are missing by forcing error results for them, then
     * groups the next entries into one browser run or one native launch and starts it.
     */
    private void proceedWithBenchmarkSession(boolean warnUserAboutSession) {

        final HashSet<String> benchmarksWithMissingAssets =
                VellamoInfo.getBenchmarksWithMissingAssets(this);
        Logger.debug("benchmarksWithMissingAssets=" + benchmarksWithMissingAssets);

        boolean runnable;
        int nextIdx;
        do {
            runnable = true;
            Logger.debug("Benchmarks completed so far=" + mResults.size());
            nextIdx = mResults.size();
            // With no results yet this is a new session, so any warning flag left from an earlier
            // session is cleared.
            if (nextIdx == 0) {
                mWarnUserAboutSession = false;
            }
            // The whole sequence is done: oversized results are moved to a file, the session goes
            // back to the main activity with the overflow count, and the service stops.
            if (nextIdx >= mSession.BenchmarkSequence.size()) {

                final int overflowCount = checkForResultsTooLarge();
                mSession.setUndisplayedResults(mResults, overflowCount);
                MainActivityLauncher.doRestartMainActivityForResults(this, mSession);
                doStopBenchmarkingService();
                return;
            }
            String benchmarkIdSelection = mSession.BenchmarkSequence.get(nextIdx);
            if (benchmarksWithMissingAssets.contains(benchmarkIdSelection)) {
                Logger.debug(benchmarkIdSelection + " not run, assets believed to be missing");
                forceErrorResult(mSession, BenchmarkResult.FC_RESULT_NOT_VALID,
                        "Missing assets, can't run");
                runnable = false;
            }
       } while (!runnable);

        // Browser grouping extends the run while the selection is unchanged, assets exist and both
        // round-trip delays are zero, so a benchmark with a non-zero delay always runs alone. For
        // selections [A, A, A] with delays [0, 0, 50], a run starting at 0 ends at 2, and index 2
        // then forms its own run.
        BrowserSelection selection = mBrowserSelections.get(nextIdx);
        int startIndex = nextIdx;
        int endIndex = startIndex + 1;
        // A null selection marks a native benchmark. Neighbouring native entries are grouped into
        // one activity launch, ending the group at a null entry whose id lacks assets.
        if (selection == null) {
            while ((endIndex < mBrowserSelections.size())
                    && (mBrowserSelections.get(endIndex) == null)) {
                String benchmarkIdSelection = mSession.BenchmarkSequence.get(endIndex);
                if (benchmarksWithMissingAssets.contains(benchmarkIdSelection)) {
                    break;
                }
                endIndex++;
            }
            Logger.debug("selection == null, startIndex=" + startIndex + ", endIndex=" + endIndex);
        } else {
            String benchmarkIdSelection = mSession.BenchmarkSequence.get(startIndex);
            final AbstractHTML5Benchmark.IdentityHTML5 idSelection =
                    (AbstractHTML5Benchmark.IdentityHTML5)AbstractBenchmark.ID(benchmarkIdSelection);
            while ((endIndex < mBrowserSelections.size())
                    && selection.equals(mBrowserSelections.get(endIndex))) {
                final String benchmarkId = mSession.BenchmarkSequence.get(endIndex);
                if (benchmarksWithMissingAssets.contains(benchmarkId)) {
                    break;
                }
                final AbstractHTML5Benchmark.IdentityHTML5 id =
                        (AbstractHTML5Benchmark.IdentityHTML5)AbstractBenchmark.ID(benchmarkId);
                assert (idSelection != null);
                assert (id != null);
                if ((idSelection.getRTTMsDelay() != id.getRTTMsDelay())
                        || (id.getRTTMsDelay() != 0)) {
                    break;
                }
                endIndex++;
            }
            Logger.debug("selection != null, startIndex=" + startIndex + ", endIndex=" + endIndex);
            // first and last span the whole contiguous block with this selection, ignoring assets
            // and delays, for the progress bar. For a block covering indices 2 to 7 and a run from
            // 4 to 6, last ends at 8, so the count is 8 - 2 = 6 and the start is 4 - 2 = 2.
            int first = startIndex;
            while ((first > 0) && selection.equals(mBrowserSelections.get(first - 1))) {
                first--;
            }
            int last = endIndex;
            while ((last < mBrowserSelections.size()) && selection.equals(mBrowserSelections.get(last))) {
                last++;
            }
            mBrowserBenchmarkStartIndex = startIndex;
            mBrowserBenchmarkEndIndex = endIndex;
            mBrowserBenchmarkProgressBarCount = last - first;
            mBrowserBenchmarkProgressBarStart = startIndex - first;
        }

        Logger.debug("Execution session: "
            + mSession.BenchmarkSequence.subList(startIndex, endIndex).toString());

        // Each browser run gets a fresh session id and web server, starts the watchdog alarm and
        // starts its first benchmark with firstOfSession true.
        if (selection != null) {
            mSessionResultCount = 0;
            mWebSessionId = Numbers.niceUUIDString("/", "");
            mWebServer = new WebServerManager(this, mWebSessionId);
            mBrowserSelection = selection;
            Logger.debug("mBrowserSelection=" + mBrowserSelection);
            startServiceWatchdogAlarm();
            doStartBrowserBenchmarkSession(true, warnUserAboutSession);
        } else {

            // The native activity receives the full sequence plus the start and end indices of its
            // group, and reports back through the binder.
            final BenchmarkSessionParcel subsetSession = new BenchmarkSessionParcel(
                    mSession.BenchmarkSequence, mSession.ExecutionInfo,
                    startIndex, endIndex, mSession.Trouble,
                    mSession.IsAutomatic,
                    mSession.AutomaticId,
                    mSession.DumpRawScores, mSession.DisableMultiProfiler);

            final Intent nativeBenchmarkingIntent = new Intent(this, NBA.class);
            nativeBenchmarkingIntent.putExtra("com.sysalix.vellamo/BenchmarkSessionParcel", subsetSession);
            nativeBenchmarkingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(nativeBenchmarkingIntent);
        }
    }


    /**
     * The next index is the run start plus results so far, for example 3 + 1 = 4. The benchmark is
     * created for the selected browser's package and version, gets this service as callbacks, and
     * firstOfSession is passed as its load-URL flag; only proceedWithBenchmarkSession passes true.
     */
    private void doStartBrowserBenchmarkSession(boolean firstOfSession, boolean warnUserAboutSession) {
        final int nextIdx = mBrowserBenchmarkStartIndex + mSessionResultCount;
        if (nextIdx >= mBrowserBenchmarkEndIndex) {
            Logger.apierror("Shouldn't be here with no benchmarks: nextIdx=" + nextIdx
                    + ", end index=" + mBrowserBenchmarkEndIndex);
        } else {

        	// OR-ed so a warning requested by any earlier run stays set for the rest of the
        	// session.
        	mWarnUserAboutSession |= warnUserAboutSession;

            mRunningBenchmarkInfo = mSession.ExecutionInfo.get(nextIdx);
            String nextId = mSession.BenchmarkSequence.get(nextIdx);
            final String browserChapterFlavor = mBrowserSelection.getPackageName();
            final String browserChapterFragrance = mBrowserSelection.getVersionName();
            mCurrentBenchmark = (AbstractHTML5Benchmark)AbstractBenchmark.factorBenchmark(
                    nextId, this, browserChapterFlavor, browserChapterFragrance);
            assert (mCurrentBenchmark != null);
            mCurrentBenchmark.setCallbacks(this);
            mCurrentBenchmark.setIsLoadUrlNecessary(firstOfSession);
            mCurrentBenchmark.startUp();
            Logger.debug("nextId=" + nextId);
        }
    }


    /**
     * A serious error forces the server down even though the run's results are incomplete, and is
     * passed on as the warning flag for the next run.
     */
    private void doEndBrowserBenchmarkSession(boolean seriousError) {
        Logger.debug("seriousError=" + seriousError);
        stopWebServer(seriousError);
        proceedWithBenchmarkSession(seriousError);
    }


    /**
     * Differs from userQuit only in the main-activity restart it requests; both then tear down and
     * stop the service.
     */
    private void userInterrupted(String reason) {
        Logger.debugHere();
        MainActivityLauncher.doRestartMainActivityForUserInterruption(this, reason);
        doStopBenchmarkingService();
        stopSelf();
    }


    private void userQuit(String reason) {
        Logger.debugHere();
        MainActivityLauncher.doRestartMainActivityForUserQuit(this, reason);
        doStopBenchmarkingService();
        stopSelf();
    }

 
    /**
     * Synchronized because it is reached from the handler, user actions and onDestroy. The
     * overlay, current benchmark and wake lock fields are nulled after release, so a later call
     * skips those steps.
     */
    private synchronized void doStopBenchmarkingService() {
        if (mOverlayBanner != null) {
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mOverlayBanner);
            mOverlayBanner = null;
        }

        stopScreenStatusMonitor();

        stopServiceWatchdogAlarm();

        stopBatteryMonitor();

        if (mCurrentBenchmark != null) {
            // A browser benchmark still running is interrupted hard before the web server goes
            // away.
            mCurrentBenchmark.doHardInterrupt(true);
            mCurrentBenchmark = null;
        }

        if (sWakeLock != null) {
            sWakeLock.release();
            sWakeLock = null;
        }

        if (mWebServer != null) {

            stopWebServer(true);
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }


    /**
     * Registration keyed by benchmark id; relayWebServerMessage delivers by that key.
     */
    public void setMessageReceiverBenchmark(final AbstractHTML5Benchmark benchmark) {
        mWebServerMessageReceiver.setMessageReceiverBenchmark(benchmark);
    }


    public void relayWebServerMessage(final String msg) {
        mWebServerMessageReceiver.onReceive(msg);
    }


    /**
     * Ports are joined with commas and the trailing one trimmed, so {8080, 8081} becomes
     * "8080,8081". The array must be non-empty: with no ports, setLength(-1) throws before the
     * try. Returns false when the server fails to start, including on an Error such as a failed
     * native link.
     */
    public boolean startWebServerOnPorts(String absFilePath, int rtt, int[] ports) {
        final StringBuilder sb = new StringBuilder();
        for (int port : ports) {
            sb.append(String.valueOf(port)).append(',');
        }

        sb.setLength(sb.length() - 1);
        try {
            mWebServer.startHttpServerOnPorts(absFilePath, String.valueOf(rtt), sb.toString());
            return true;
        } catch (Exception e) {
            Logger.apiException(e, "can't start server (ports: " + sb.toString() + ")");
        } catch (java.lang.Error e) {
            Logger.apierror("some horrible error, like unsatistifed linking");
        }
        return false;
    }


    /**
     * Writes the shell config as a script that assigns the JSON to window.VellamoConsts inside a
     * function called with jQuery, launches the selected browser on the URL, then shows the
     * overlay once. A failure writing the config is logged and the browser is launched anyway; a
     * null config throws inside the try and is logged the same way.
     */
    public void loadUrl(String url) {
        Logger.debug("url=" + url);

        FileOutputStream fos = null;


        try {
            JSONObject shellConfig = getShellConfigContents();

            assert shellConfig != null;
            if (shellConfig.getJSONArray("BenchmarkDescriptions").length() < 1) {
                Logger.debugHere();
            }
            final String shellConfigJson = shellConfig.toString();

            final String configFilePath =
                    LocalAssetsUnpacker.mapAssetToLocalPath(VellamoBuildConfig.BROWSER_SHELL_CONFIG,
                            this);
            // The old file is deleted first; failing to delete it is only logged.
            if (!FileUtils.deleteAbsFile(configFilePath)) {
                Logger.error("Failed to delete old shell config file at " + configFilePath);
                // Continue anyway
            }
            // The asset path is mapped to its unpacked local copy so that the page loaded from
            // there reads the new constants.
            fos = new FileOutputStream(configFilePath);
            fos.write("(function func($, window, document) {\n  window.VellamoConsts = "
                    .getBytes());
            fos.write(shellConfigJson.getBytes());
            fos.write(";\n})(jQuery, this, this.document);\n".getBytes());
            fos.close();
        } catch (Exception e) {
            Logger.apiException(e, e.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                    Logger.apiException(e2, e.getMessage());
                }
            }
        }

        launcherLaunchUrl(this, mBrowserSelection, url);

        if (mOverlayBanner == null) {
            showOverlayBanner(this);
        }
    }


    /**
     * Adds a system-alert window at the top of the screen over the browser; its close button quits
     * the session. FLAG_KEEP_SCREEN_ON keeps the screen on while it is shown, and
     * FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
     * doStopBenchmarkingService removes it.
     */
    @SuppressLint("InflateParams") // Lint won't allow null view group
    private void showOverlayBanner(Context context) {
        mOverlayBanner = UiUtils.getLayoutInflater(context)
                .inflate(R.layout.overlay_banner, null);
        final ImageButton overlayCloseButton = (ImageButton)mOverlayBanner.findViewById(android.R.id.button1);
        overlayCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userQuit("overlay-click");
            }
        });
        final LayoutParams overlayParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (VellamoInfo.getAdvancedMode(this)) {
            // verticalMargin is a fraction of the screen height, so advanced mode moves the banner
            // down by a tenth.
            overlayParams.verticalMargin = .1f;
        }
        overlayParams.setTitle(VellamoBuildConfig.PRODUCT_NAME);
        overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        wm.addView(mOverlayBanner, overlayParams);
    }


    /**
     * Without force, the server stops only once the current run has all its results, for example 3
     * of 3 for a run from 3 to 6. Failures while stopping are logged, not thrown.
     */
    public void stopWebServer(boolean force) {
        if (mSessionResultCount >= (mBrowserBenchmarkEndIndex - mBrowserBenchmarkStartIndex)
                || force) {
            try {
                if (mWebServer == null) {
                    Logger.apierror("request to stop non-running web server");
                } else {
                    Logger.debug("request to stop web server");
                    mWebServer.stopHttpServer();
                }
            } catch (Exception e) {
                Logger.apiException(e, e.getMessage());
            }
        } else {
            Logger.info("skipping since not last test in run");
        }
    }


    /**
     * Sums result lengths in order; at the first index where the sum passes the limit, that result
     * and all later ones are joined with newlines into a package file. Entry i is replaced by the
     * file name and later entries by empty strings, and the number moved is returned. Lengths
     * 150000, 60000 and 10000 pass 204800 at index 1, so 2 results move. If the write fails, the
     * list is untouched and 0 is returned.
     */
    private int checkForResultsTooLarge() {
        int lengthSum = 0;
        final int resultCount = mResults.size();
        int i;
        for (i = 0; i < resultCount; i++) {
            lengthSum += mResults.get(i).length();
            if (lengthSum > SAFELY_SMALL_FOR_TRANSACTION) {


                final StringBuilder sb = new StringBuilder(mResults.get(i));
                for (int j = i + 1; j < resultCount; j++) {
                    sb.append('\n');
                    sb.append(mResults.get(j));
                }


                if (FileUtils.writePackageFile(this, "com.sysalix.vellamo.RESULTS_OVERFLOW", sb.toString())) {

                    mResults.set(i, "com.sysalix.vellamo.RESULTS_OVERFLOW");
                    for (int j = i + 1; j < resultCount; j++) {
                        mResults.set(j, "");
                    }
                    Logger.info((resultCount - i) + " benchmark results written to overflow file");
                    return resultCount - i;
                } else {
                    Logger.warn("Writing results overflow to file failed");
                }
                break;
            }
        }
        return 0;
    }


    /**
     * BenchmarkDescriptions lists every browser-chapter benchmark in the whole sequence, so the
     * run's indices are rebased by the count of non-browser entries before the run start. For
     * [native, native, b1, b2, native, b3] with a run from 5 to 6, three such entries give start 2
     * and end 3, pointing at b3. A JSONException makes the method return null.
     */
    private JSONObject getShellConfigContents() {
        final ArrayList<String> sequence = mSession.BenchmarkSequence;
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("name",                    VellamoBuildConfig.PRODUCT_NAME);
            result.put("version",                 "3.2.6");
            result.put("debug",                   0);
            result.put("benchmarkPrefix",         "");
            result.put("showDescriptions",        true);
            result.put("surfaceChange",           "reorient");
            result.put("spontaneousOperation",    "autoSequence");
            result.put("hackAppendLocationQueries", false);
            result.put("benchmarkSequenceRepetitions", 1);
            result.put("browserImageName",          mBrowserSelection.getPackageName() + ".png");
            result.put("maxRefreshRate",          ((WindowManager)getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getRefreshRate());

            final JSONArray benchmarkDescriptions = new JSONArray();
            result.put("BenchmarkDescriptions", benchmarkDescriptions);

            int benchmarkCount = sequence.size();
            int irrelevant = 0;
            for (int i = 0; i < benchmarkCount; i++) {
                String benchmarkId = sequence.get(i);
                final AbstractBenchmark.Identity id = AbstractBenchmark.ID(benchmarkId);
                assert (id != null);
                if (!id.getChapter().equals(VChapter.CHAPTER_BROWSER)) {
                    if (i < mBrowserBenchmarkStartIndex) {
                        irrelevant++;
                    }
                    continue;
                }
                final AbstractHTML5Benchmark.IdentityHTML5 idHTML5 = (AbstractHTML5Benchmark.IdentityHTML5)id;

                final JSONObject benchmarkDescription = new JSONObject();
                benchmarkDescription.put("benchmarkId",   benchmarkId);
                benchmarkDescription.put("localizedName", getString(idHTML5.getLocalizedName()));

                int descriptionResId = idHTML5.getDescriptionString();
                // A resource id of 0 means no text, so "<missing text>" is sent instead of calling
                // getString.
                benchmarkDescription.put("localizedDesc", (descriptionResId != 0)
                        ? getString(descriptionResId) : "<missing text>");
                descriptionResId = idHTML5.getShortDescriptionString();
                benchmarkDescription.put("shortDesc",     (descriptionResId != 0)
                        ? getString(descriptionResId) : "<missing text>");

                benchmarkDescription.put("location",      idHTML5.getAssetFolder() + idHTML5.getHTMLFileName());
                benchmarkDescription.put("container",     idHTML5.getContainer());
                benchmarkDescription.put("operation",     "default");

                benchmarkDescriptions.put(benchmarkDescription);
            }

            result.put("warnUserAboutSession",    mWarnUserAboutSession);

            result.put("benchmarkStartIndex",     mBrowserBenchmarkStartIndex - irrelevant);
            result.put("benchmarkEndIndex",       mBrowserBenchmarkEndIndex - irrelevant);
            result.put("progressBarCount",        mBrowserBenchmarkProgressBarCount);
            result.put("progressBarStart",        mBrowserBenchmarkProgressBarStart);
            Logger.dump("shell config json\n" + result.toString(2));
        } catch (JSONException e) {
            Logger.apiException(e, e.getMessage());
            result = null;
        }
        return result;
    }


    /**
     * A URL without '?' gets "?t=" plus the current milliseconds, and one with a query gets "&t=",
     * so the browser can't reuse a cached page. The in-app BrowserActivity is used when the
     * selected package name equals its Java package; otherwise the package's launch intent is
     * turned into a VIEW intent. The stock browser's application-id extra is set to this package.
     * A package with no launch intent only gets a passive message.
     */
    private static void launcherLaunchUrl(Context context,
                                    BrowserSelection browserToLaunch,
                                    String url) {
        final String neverCachedUrl = url + ((url.indexOf('?') < 0) ? "?t=" : "&t=")
                + System.currentTimeMillis();
        final Uri uriUrl = Uri.parse(neverCachedUrl);
        Intent browserIntent;


        if (browserToLaunch.getPackageName().equals(BrowserActivity.class.getPackage().getName())) {
            browserIntent = new Intent(context, BrowserActivity.class);
        } else {

            final PackageManager pm = context.getPackageManager();
            browserIntent = pm.getLaunchIntentForPackage(browserToLaunch.getPackageName());
        }
        if (browserIntent != null) {

            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
            browserIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            browserIntent.putExtra("com.android.browser.application_id", context.getPackageName());
            browserIntent.setData(uriUrl);
            context.startActivity(browserIntent);
        } else {
            Logger.userMessagePassive(R.string.service_browsernotavailable, context);
        }
    }


    /**
     * Splits the running info at its first comma, so "pkg,1.0" gives flavor "pkg" and fragrance
     * "1.0". A string with no comma, or one starting with a comma, becomes the flavor alone, and
     * an empty string leaves both null. Reports the issue to the main activity, then stops the
     * service.
     */
    private void doRestartMainActivityForBenchmarkIssue(String benchmarkId) {
        String flavor = null;
        String fragrance = null;
        if (mRunningBenchmarkInfo.length() > 0) {
            final int commaPos = mRunningBenchmarkInfo.indexOf(',');
            if (commaPos > 0) {
                flavor = mRunningBenchmarkInfo.substring(0, commaPos);
                fragrance = mRunningBenchmarkInfo.substring(commaPos + 1);
            } else {
                flavor = mRunningBenchmarkInfo;
            }
        }
        final AbstractBenchmark.Identity id = AbstractBenchmark.ID(benchmarkId);
        assert (id != null);
        final VChapter chapter = id.getChapter();
        MainActivityLauncher.doRestartMainActivityForBenchmarkIssue(this,
                new VBenchmarkConfig(benchmarkId, chapter, flavor, fragrance));
        doStopBenchmarkingService();
    }
}
