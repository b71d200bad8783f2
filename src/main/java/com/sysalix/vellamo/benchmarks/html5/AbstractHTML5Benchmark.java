package com.sysalix.vellamo.benchmarks.html5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base for HTML5 benchmarks served from a local web server, with one shared port set for all
 * instances in the process.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHTML5Benchmark extends AbstractBenchmark {

  private static boolean sStartedBefore = false;
	/**
	 * Port list is static and rewritten in place when a port is busy, so later benchmarks reuse
	 * the remapped ports.
	 */
	private static final int[] sAvailablePorts = {1337, 18080, 18081, 18082, 18083, 18084, 18085, 18086, 18087, 18088 };	
	private static final int MIN_PORT_NUMBER = 1024;
	private static final int MAX_PORT_NUMBER = 48092;
	/**
	 * Default redirected port on localhost
	 */
	private static int sRedirectedPort = sAvailablePorts[0];
	private static int getRedirectedPort()
	{
		return sRedirectedPort;
	}
	
  /**
   * If mTestEnded is true, then we are finishing or finished the html5 benchmark execution
   */
  private boolean mTestEnded = false;
  /**
   * Time at which the watchdog timer was armed, 0 when it is cleared.
   */
  private long mWatchdogStartTime = 0;

  /**
   * Flag used to see if we should stop tracing
   */
  private boolean mDumpingTraceview = false;

  private static final String CONTAINER_SHELL_IFRAME = "iframe";

  AbstractHTML5Benchmark(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

  @Override
  protected void onStart() {
    Logger.debug(getBenchmarkId());
    IdentityHTML5 id = (IdentityHTML5) ID();
    if (!VellamoInfo.getSettingsDisableWatchdog(mBenchmarksContext)) {
      setWatchdog(id.getWatchdogLimit());
    }
    // A server start failure ends the run at once with fail code 0, before any page is loaded.
    if (!startWebServerOrFail(unpackedAssetLocalFile(""), id.getRTTMsDelay())) {
      html5BenchFailed(0, "");
    } else {
      String url = "http://localhost:" + getRedirectedPort() + getSessionId() + "/index.html";
      // When false, something else opens the page and this class only waits for the server
      // message.
      if (mIsLoadUrlNecessary) {
        // browser case
        loadUrl(url);
      }
    }
  }

  public void startUp() {
    executeDelayed(200, mDelayedStartRunnable);
  }

  @Override
  protected void onDelete() {
    Logger.debug(getBenchmarkId());
    stopWebServer();
  }
  /**
   * Called by the local web server
   *
   * @param jObject
   */
  public void onWebServerMessage(JSONObject jObject) {
    String thisBench = getBenchmarkId();
    Logger.debug(thisBench + ", json=" + jObject);
    // Messages that arrive after the test ended are ignored, so a late page report cannot
    // overwrite a timeout or interrupt result.
    if (!mTestEnded) {
      double d;
      try {
        String bench = jObject.getString("benchmarkId");
        // A report from a different benchmark page fails this one rather than storing its numbers.
        if (!thisBench.equals(bench)) {
          html5BenchFailed(BenchmarkResult.FC_RESULT_NOT_VALID, thisBench + " result mismatch: " + bench);
          return;
        }
        // Stored before the error check, so durations are kept even when the page reports an
        // error.
        mResult.setRawData("runDuration",jObject.getDouble("duration"));
        mResult.setRawData("loadDuration",jObject.optDouble("benchmarkLoadTime",0.0));
        int jsErr = jObject.optInt("errorCode", 0);
        if (jsErr != 0) {
          String errMsg = jObject.optString("errorMessage", "Error during Benchmark");
          html5BenchFailed(BenchmarkResult.FC_RESULT_NOT_VALID, errMsg);
          return;
        }
        // A message with a zero error code only marks the result failed, while the run still ends
        // normally and keeps its numbers.
        String errMsg = jObject.optString("errorMessage", null);
        if (errMsg != null) {
          mResult.setFailed(0, errMsg);
        }
        JSONObject innerObject = (JSONObject) jObject.get("results");
        @SuppressWarnings("unchecked")
          Iterator<String> iterator = innerObject.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          Object obj = innerObject.get(key);
          // Only numeric entries become raw data; strings, booleans and nested objects in
          // "results" are skipped.
          if (obj instanceof Integer || obj instanceof Double) {
            d = innerObject.getDouble(key);
            mResult.setRawData(key, d);
          }
        }
        html5BenchEnded();
      } catch (Exception e) {
        Logger.apiException(e, e.getMessage());
        html5BenchFailed(12, "Number Conversion Error");
        return;
      }
      Logger.debug(mResult.toSubmissionJSON().toString());
    }
  }

  /**
   * Some local var set-up / clean-up is common, so factor out here.
   */
  private void html5BenchEnded() {
    // The mTestEnded guard makes finishing idempotent, so success, failure and timeout can race
    // and only the first counts.
    if (!mTestEnded) {
      mTestEnded = true;
      clearWatchdog();
      recordEndTime();
      executeDelayed(10, mDelayedEndRunnable);
    }
  }

  private void html5BenchFailed(int failCode, String failReason) {
    if (!mTestEnded) {
      mTestEnded = true;
      clearWatchdog();
      recordEndTime();
      mResult.setFailed(failCode, failReason);
      executeDelayed(10, mDelayedEndRunnable);
      Logger.info("failCode=" + failCode + ", failReason='" + failReason + "'");
    }
  }

  /**
   * Asks the benchmark service to load the given url
   *
   * @param url
   */
  private void loadUrl(final String url) {
    BenchmarkService serviceContext = (BenchmarkService) mBenchmarksContext;
    serviceContext.loadUrl(url);
  }

  /**
   * Identity shared by all HTML5 benchmarks.
   */
  public abstract static class IdentityHTML5 implements Identity {

    /**
     * Subclasses should implement their own override.
     * @return the path to the HTML file
     */
    public abstract String getHTMLFileName();

    /**
     * Subclasses can implement their own override if needed.
     * @return null
     */
    public String getDownloadUrl() {
      return null;
    }

    /**
     * Subclasses can implement their own override if needed
     * @return null
     */
    public String getDiffFileName() {
      return null;
    }

    /**
     * @return the container type for this benchmark ("iframe").
     * Final so that all HTML5 benchmarks use the same container.
     */
    public final String getContainer() {
      return CONTAINER_SHELL_IFRAME;
    }

    /**
     * @return the number of MS to delay between sending bytes over the local loopback network.
     *         Used by benchmarks that need to simulate net delays
     */
    public int getRTTMsDelay() {
      return 0;
    }

    @Override
    public int getDownloadBundleResId() {
      return 0;
    }

    @Override
    public int getDownloadPatchResId() {
      return 0;
    }

    @Override
    public final VChapter getChapter() {
      return VChapter.CHAPTER_BROWSER;
    }

    /**
     * @return 0
     */
    @Override
    public final int getDescriptionImage() {
      return 0;
    }

    /**
     * Let all browser benches have the same minimum requirement.
     *
     * @return minimum requirement of 60M
     */
    @Override
    public final long getMinimumMemory() {
      return 60000000;
    }

    /**
     * @return string resource identifier for "short description"
     */
    public abstract int getShortDescriptionString();

    /**
     * @return watchdog time limit in seconds
     */
    public abstract int getWatchdogLimit();
  }

  /**
   * Kept as a field so it can be removed from the handler queue
   */
  private final Runnable mDelayedStartRunnable = new Runnable() {
    @Override
    public void run() {
      // Collects garbage before the start time is taken so collection of earlier allocations is
      // less likely to fall inside the timed run.
      System.gc();
      recordStartTime();
      BenchmarkService benchmarkService = (BenchmarkService) mBenchmarksContext;
      // Registered before onStart so a message from the page is routed to this instance.
      benchmarkService.setMessageReceiverBenchmark(AbstractHTML5Benchmark.this);
      onStart();
    }
  };

  private final Runnable mDelayedEndRunnable = new Runnable() {
    @Override
    public void run() {
      benchmarkEnded();
    }
  };
  /**
   * Watchdog Timer Runnable
   */
  private final Runnable mWatchdogTimer = new Runnable() {
    @Override
    public void run() {
      // Elapsed time since arming; sec truncates, so 25999 ms logs as 25.
      double idleTime = System.currentTimeMillis() - mWatchdogStartTime;
      int sec = (int) (idleTime / 1000);
      Logger.warn("Watchdog Timeout! on " + getBenchmarkId() + " time elapsed: " + sec);
      // Drops the pending start and end runnables first; html5BenchFailed then posts a fresh end
      // runnable.
      doHardInterrupt(false);
      html5BenchFailed(BenchmarkResult.FC_WATCHDOG, "Timeout (" + sec + " s)");
    }
  };

  /**
   * @see {@link AbstractBenchmark#perform_FakeExecution()}
   */
  @Override
  public void perform_FakeExecution() {
    recordStartTime();
    // About one fake run in ten fails, to exercise the failure path.
    if (Numbers.random() < 0.1) {
      html5BenchFailed(12, "Fake HTML fail");
    } else {
      html5BenchEnded();
    }
  }

  /**
   * Marks the benchmark as failed for lack of network
   */
  public void perform_FailNoNetwork() {
    recordStartTime();
    html5BenchFailed(BenchmarkResult.FC_ENV_NONETWORK, "No Network Connection");
  }

  /**
   * Stops pending runnables, failing the benchmark if the user interrupted it
   */
  public void doHardInterrupt(boolean userInterrupted) {
    if (userInterrupted) {
      html5BenchFailed(BenchmarkResult.FC_USER_INTERRUPT, "User Interrupted");
    }
    runnableCleanup();
  }

  /**
   * Stops tracing and the web server, then cleans up pending runnables
   */
  public void doDelete() {
    if (mDumpingTraceview) {
      PlatformUtils.stopMethodTracing();
      mDumpingTraceview = false;
    }
    onDelete();
    runnableCleanup();
  }

  /**
   * Default runnable cleanup
   */
  private void runnableCleanup() {
    removeRunnableFromQueue(mDelayedStartRunnable);
    removeRunnableFromQueue(mDelayedEndRunnable);
    removeRunnableFromQueue(mWatchdogTimer);
  }

  /**
   * Convenience function
   *
   * @param absFilePath
   */
  private boolean startWebServerOrFail(String absFilePath, int rtt) {
  	Logger.debug("absFilePath=" + absFilePath + ", rtt: " + rtt);
  	Logger.debug("sStartedBefore=" + sStartedBefore + ", sRedirectedPort: " + sRedirectedPort + ", sAvailablePorts: " + Arrays.toString(sAvailablePorts));
  	// Ports are probed only until the first successful start; after that the stored, possibly
  	// remapped, ports are reused as they are.
  	if (!sStartedBefore)
  	{
  		if (!allPortsAvailable(sAvailablePorts))
  		{
  			Logger.debug("sAvailablePorts not all available ");
  		  HashMap<Integer, Integer> hash = getAvailablePorts();
  		  if (hash == null)
  		  {
  		  	Logger.wtf("Error: can't start server because not enough available ports.");
  		  	return false;
  		  }
  		  else
  		  {
  		  	for (int i = 0; i < sAvailablePorts.length; i++)
  		  	{
  		  		if (hash.containsKey(sAvailablePorts[i]))
  		  		{
  		  			sAvailablePorts[i] = hash.get(sAvailablePorts[i]);
  		  		}
  		  	}
    		
  		  	Integer newPort = hash.get(sRedirectedPort);
  		  	if (newPort != null)
  		  	{
  		  		sRedirectedPort = newPort;
  		  		Logger.debug("new value of sRedirectedPort: " + sRedirectedPort);
  		  	}
  		  }
  		}
  	}
    BenchmarkService serv = (BenchmarkService) mBenchmarksContext;
    boolean ret = serv.startWebServerOnPorts(absFilePath, rtt, sAvailablePorts);
    if (ret)
    {
    	sStartedBefore = true;
    }
    // Returns the static flag, so a failed restart still reports success if any earlier start
    // succeeded.
    return sStartedBefore;
  }

  /**
   * Convenience function
   */
  private void stopWebServer() {
    BenchmarkService serv = (BenchmarkService) mBenchmarksContext;
    serv.stopWebServer(false /* force */);
  }

  /**
   * Convenience function to post to handler
   *
   * @param delay
   * @param r
   * @return true if successful
   */
  private boolean executeDelayed(int delay, Runnable r) {
    // Removing first keeps at most one pending copy of each runnable.
    removeRunnableFromQueue(r);
    BenchmarkService serv = (BenchmarkService) mBenchmarksContext;
    return serv.getHandler().postDelayed(r, delay);
  }

  /**
   * Convenience function to remove from handler
   */
  private void removeRunnableFromQueue(Runnable r) {
    BenchmarkService serv = (BenchmarkService) mBenchmarksContext;
    serv.getHandler().removeCallbacks(r);
  }

  /**
   * Set watchdog timer. The way we do this is to set a one-shot timer for a
   * value larger than what we expect to be needed. Timers should be canceled
   * when they mature normally. If they don't mature a failure is flagged.
   *
   * @param seconds of requested watchdog timer time
   */
  private void setWatchdog(int seconds) {
    clearWatchdog();
    if (seconds > 0) {
      mWatchdogStartTime = System.currentTimeMillis();
      // Give some extra time on Emulator and armeabi devices
      if ((AndroidTargetInfo.getRunningInEmulator()) || ("armeabi".equals(Build.CPU_ABI)) ) {
        // Example: a 25 s limit becomes 100 s on an emulator or armeabi.
        seconds *= 4;
      }
      executeDelayed(1000 * seconds, mWatchdogTimer);
    }
  }

  /**
   * This is for taking down the watchdog timer. You can also do this by
   * calling <code>setWatchdog(0)</code>
   */
  private void clearWatchdog() {
    mWatchdogStartTime = 0;
    removeRunnableFromQueue(mWatchdogTimer);
  }

  /**
   * @return a per-session unique id for the browser.
   */
  private String getSessionId() {
    BenchmarkService serv = (BenchmarkService) mBenchmarksContext;
    return serv.getSessionId();
  }

  private boolean mIsLoadUrlNecessary = true;

  public void setIsLoadUrlNecessary(boolean isLoadUrlNecessary) {
    mIsLoadUrlNecessary = isLoadUrlNecessary;
  }
  
  private static int nextAvailablePort(int port)
  {
    // Searches upward only, stopping before 48092; -1 means nothing free.
    for (int result = port + 1; result < MAX_PORT_NUMBER; result++)
    {
      if (available(result)) { return result; }
    }
    return -1;
  }
  
  @SuppressLint("UseSparseArrays")
	private HashMap<Integer,Integer> getAvailablePorts()
  {
  	ArrayList<Integer> selectedPorts = new ArrayList<Integer>();
  	HashMap<Integer,Integer> hash = new HashMap<Integer,Integer>();
  	for (int i = 0; i < sAvailablePorts.length; i++)
  	{
  		if (!available(sAvailablePorts[i]))
  		{
  			int lastSelectedPort = 0;
  			if (selectedPorts.size() != 0)
  			{
  				lastSelectedPort = selectedPorts.get(selectedPorts.size()-1);
  			}
  			else
  			{
  				lastSelectedPort = sAvailablePorts[sAvailablePorts.length-1];
  			}

  			int result = nextAvailablePort(lastSelectedPort);
  			if (result == -1)
  			{
  				return null;
  			}
  			else
  			{
  				hash.put(sAvailablePorts[i], result);
  				selectedPorts.add(result);
  			}
  		}
  	}
  	if (hash.isEmpty())
  	{
  		hash = null;
  	}
  	return hash;
  }
  
	private boolean allPortsAvailable(int[] localPorts)
	{
		for (int i = 0; i < localPorts.length; i++)
		{
			if (!available(localPorts[i]))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Probes by binding and closing a socket at once, so the port can be taken again before the
	 * server binds it.
	 */
	private static boolean available(int port)
	{
    // Ports outside 1024..48092 are treated as busy.
    if ((port < MIN_PORT_NUMBER) || (port > MAX_PORT_NUMBER)) 
    {
      return false;
    }

    ServerSocket ss = null;
    try 
    {
      ss = new ServerSocket(port);
      ss.setReuseAddress(true);
      return true;
    }
    catch (IOException e) 
    {
    	Logger.wtf("PORT ERROR:" + e.toString());
    }
    finally 
    {
      if (ss != null) 
      {
        try 
        {
          ss.close();
        }
        catch (IOException e) 
        {
        	Logger.wtf("FINAL ERROR:" + e.toString());
        }
      }
    }

    return false;
	}
}
