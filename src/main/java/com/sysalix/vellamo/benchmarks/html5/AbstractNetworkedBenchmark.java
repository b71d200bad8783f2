/*
 * Base for HTML5 benchmarks that serve their pages from an embedded native HTTP server, loaded
 * lazily from the "mongoose" library in performCreate. Before the first successful start,
 * startHttpServerOrFail probes the nine default ports. If any is busy, it picks replacement ports,
 * overwrites those entries of the static port list, rewrites every matching localhost URL in the
 * files under ocean_times, and moves the redirected port too. The server is then started on the
 * whole list through startMG, and the native handle kept in mServerCtx must be released with
 * stopHttpServer; doDelete does this as a fallback. The port list, redirected port and started
 * flag are static, so every instance in the process shares one remapping.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractNetworkedBenchmark extends AbstractHTML5Benchmark {
  /**
   * Static, so the library is loaded once per process; it stays false after a failed load, so the
   * next instance tries again.
   */
  private static boolean sLibraryLoaded = false;
  /**
   * Holds the result of the last start attempt; once true, later starts skip port probing and file
   * rewriting, because the list and files were already remapped.
   */
  private static boolean sStartedBefore = false;
  /**
   * Handed to the server as one list; busy entries are overwritten with replacements, and the
   * change persists for later instances.
   */
  private static int[] sAvailablePorts = {18080,
          18081,
          18082,
          18083,
          18084,
          18085,
          18086,
          18087,
          18088};
  /**
   * The port that page URLs are built on; it follows the remapping if 18082 itself was busy.
   */
  private static int sRedirectedPort = 18082;
  /**
   * available() rejects any port outside this inclusive range, and nextAvailablePort stops below
   * the upper bound.
   */
  private static int MIN_PORT_NUMBER = 8079;
  private static int MAX_PORT_NUMBER = 48092;
  /**
   * Native handle returned by startMG; 0 means no server is running.
   */
  private int mServerCtx = 0;

  protected static int getRedirectedPort() {
    return sRedirectedPort;
  }

  /**
   * The first list entry, which may already be a replacement port.
   */
  protected static int getHostPort() { return sAvailablePorts[0]; }

  public AbstractNetworkedBenchmark(BenchmarksActivity activity) {
    super(activity);
  }

  @Override
  public void performCreate() {
    // If the library cannot load, the benchmark fails with code 20 and super.performCreate is
    // skipped.
    if (!sLibraryLoaded)
    {
      //act as lazy load... don't bother loading the library if it's not being used.
      if (loadNativeLibrary("mongoose")) {
        sLibraryLoaded = true;
      } else {
        html5BenchFailed(20, "Unsupported Architecture");
        return;
      }
    }
    super.performCreate();
  }

  @Override
  public void doDelete() {
    super.doDelete();
    // A still-running server here is logged as an API misuse and stopped, so the native handle is
    // released.
    if (mServerCtx != 0) {
      Logger.apierror("AbstractNetworkedBench: you forgot shut the server down in " + getBenchmarkId());
      stopHttpServer();
    }
  }

  /**
   * A connect error means the internal web server cannot be reached, so the test is aborted.
   * Any other error is handled by the parent class.
   */
  @Override
  public void onWebPageError(WebView view, int errorCode, final String description, final String failingUrl) {
    if (errorCode == WebViewClient.ERROR_CONNECT) {
      Logger.warn("Cannot connect to the internal server. Quitting the test.");
      html5BenchFailed(12, "Internal Web Server Error");
    } else {
      super.onWebPageError(view, errorCode, description, failingUrl);
    }
  }

  /**
   * Returns true when the server is running on the current port list. Remapping happens only while
   * no start has succeeded and at least one listed port is busy. When getAvailablePorts returns
   * null this returns false directly and html5BenchFailed is not reached; a failed native start
   * does report it.
   */
  protected boolean startHttpServerOrFail(String absFilePath, int serverDelay) {

      if (!sStartedBefore && !allPortsAvailable(sAvailablePorts)) {

          HashMap<Integer, Integer> availPorts = getAvailablePorts();

          if (availPorts == null) {
              Logger.wtf("Error: can't start server because no enough available ports.");
              return false;
          }

          // Busy entries are replaced in place; e.g. with 18081 busy and 18089 free, the list
          // becomes 18080, 18089, 18082 and so on.
          for (int i = 0; i < sAvailablePorts.length;i++) {
              if (availPorts.containsKey(sAvailablePorts[i])) {
                  sAvailablePorts[i] = availPorts.get(sAvailablePorts[i]);
              }
          }

          // Change the domains in all files under ocean_times
          String logMsg = changeDomainsInFilesUnderPath(absFilePath + "/ocean_times/", availPorts);

          FileUtils.writeFile(absFilePath + "domain_change.log", logMsg);

          // Pages are loaded from this port, so it gets its own lookup; null means it was free and
          // stays unchanged.
          Integer redirectPort = availPorts.get(sRedirectedPort);

          if (redirectPort != null) {
              sRedirectedPort = redirectPort;
          }
      }

    // Runs on every call, including a first start that needed no remapping.
    sStartedBefore = startHttpServerOnPorts(absFilePath, serverDelay, sAvailablePorts);

    if (!sStartedBefore) {
      html5BenchFailed(12, "Internal Web Server Can Not Start");
    }

    return sStartedBefore;
  }
    /**
     * Scans upward from port+1 and returns the first port that available() accepts below
     * MAX_PORT_NUMBER, or -1 if there is none; each probe binds and closes a socket.
     */
    private int nextAvailablePort(int port) {
        int iterPort = port;
        int nexAvailPort = -1;

        iterPort++;

        while(iterPort < MAX_PORT_NUMBER) {
            if (available(iterPort)) {
                nexAvailPort = iterPort;

                break;
            }

            iterPort++;
        }

        return nexAvailPort;
    }
    @SuppressLint("UseSparseArrays")
    protected HashMap<Integer, Integer> getAvailablePorts() {
        ArrayList<Integer> tempAvailablePorts = new ArrayList<Integer>();
        HashMap<Integer, Integer> changedPorts = new HashMap<Integer, Integer>();
        int lastSelectedport;
        int idx;

        for (idx = 0; idx < sAvailablePorts.length; idx++) {
            if (!available(sAvailablePorts[idx])) {
                if (tempAvailablePorts.size() != 0){
                    lastSelectedport = tempAvailablePorts.get(tempAvailablePorts.size()-1);
                } else {
                    lastSelectedport = sAvailablePorts[sAvailablePorts.length -1];
                }

                int newPort = nextAvailablePort(lastSelectedport);

                if (newPort == -1) {
                    return null;
                }
                changedPorts.put(sAvailablePorts[idx], newPort);
                tempAvailablePorts.add(newPort);
            }
        }

        if (changedPorts.isEmpty()) {
            changedPorts = null;
        }

        return changedPorts;
    }
  /**
   * Returns false at the first busy port and true only if every port binds; an empty array yields
   * true.
   */
  protected boolean allPortsAvailable(int[] ports) {
    boolean allAvailable = false;
    for (int port : ports) {
      if (!available(port))
        return allAvailable;
    }

    allAvailable = true;
    return allAvailable;
  }

  /**
   * Probes a port by binding a ServerSocket on it and closing it at once. A bind failure, or a
   * port outside MIN_PORT_NUMBER to MAX_PORT_NUMBER, counts as unavailable; a close failure is
   * only logged and leaves the result unchanged.
   */
  private static boolean available(int port) {
    boolean available = true;

      ServerSocket serverSocket = null;
      if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
          available = false;
          return false;
      }

      try {
          serverSocket = new ServerSocket(port);
          serverSocket.setReuseAddress(true);

      } catch (IOException e) {
          Logger.wtf("PORT ERROR:" + e.toString());
          available = false;
      } finally {
          try {
          if (serverSocket != null) {
              serverSocket.close();
          }
          } catch(IOException e) {
              Logger.wtf("FINAL ERROR:" + e.toString());
          }
      }

    return available;
  }

  /**
   * If a server is already running, the call is ignored and still reports success.
   */
  private boolean startHttpServerOnPorts(String absFilePath, int serverDelay, int[] ports) {
    boolean started = true;

    if (mServerCtx == 0) {
      String portList = "";

      for(int port : ports) {

        portList += port + ",";
      }

      // Drops the trailing comma, e.g. "18080,...,18088" for the defaults; an empty port array
      // would make substring throw.
      portList = portList.substring(0, portList.length()-1);

      // startMG returns a native handle, or 0 on failure; the delay is passed as a decimal string.
      mServerCtx = startMG(absFilePath, String.valueOf(serverDelay), portList);
      if (mServerCtx == 0) {
        Logger.apierror("NetworkPerformance: failed to start http server");
        started = false;
      }
    } else {
      Logger.apierror("AbstractNetworkedBenchmark.startHttpServer: server already started. ignoring message");
    }
    return started;
  }

  protected void stopHttpServer() {
    if (mServerCtx == 0) {
      Logger.apierror("AbstractNetworkedBenchmark.stopHttpServer: server not started yet.. cannot stop");
    } else {
      stopMG(mServerCtx);
      // Reset so that doDelete does not stop the same handle again.
      mServerCtx = 0;
    }
  }

  /**
   * Reads the file line by line and appends a newline after each line, so line endings become
   * newlines and the text ends with one. It then replaces every literal occurrence (String.replace
   * uses no regex) and writes the file back. Returns false if reading or writing fails.
   */
  private boolean replaceDomainInFile(String filePath, String defaultDomain, String newDomain) {
      boolean success = false;

      StringBuffer sb;

      try {

          File f = new File(filePath);

          FileReader fr = new FileReader(f);
          BufferedReader br = new BufferedReader(fr);
          sb = new StringBuffer();

          String eachLine = br.readLine();
          while (eachLine != null) {
              sb.append(eachLine);
              sb.append("\n");
              eachLine = br.readLine();
          }

          br.close();

      } catch (IOException e) {
          Logger.wtf("ERROR Reading file: '" + filePath +"': " + e);
          return false;
      }

      String str = new String(sb);

      String finalStr = str.replace(defaultDomain, newDomain);

      if(!FileUtils.writeFile(filePath, finalStr)) {
        Logger.wtf("ERROR Writing file: '" + filePath + "'");
      } else {
        success = true;
      }

      return success;
  }

  /**
   * Walks the tree recursively and rewrites each plain file once per mapping entry. On the first
   * remap the defaults end at 18088, so every replacement exceeds it and no rewritten URL matches
   * a later entry, which makes entry order irrelevant. Returns the concatenated log text.
   */
  private String changeDomainsInFilesUnderPath(String path, HashMap<Integer,Integer> changedPorts) {
      String logMsg = "";
      File root = new File(path);
      File[] list = root.listFiles();

      for (File file : list) {
         if (!file.isDirectory()) {

             for (Map.Entry<Integer, Integer> entry: changedPorts.entrySet()) {
                 String oldDomain = "http://localhost:" + String.valueOf(entry.getKey());
                 String newDomain = "http://localhost:" + String.valueOf(entry.getValue());

                 if (!replaceDomainInFile(file.getAbsolutePath(), oldDomain, newDomain)) {
                     Logger.wtf("Error: Error in replacing domain for:" + file.getAbsolutePath() + ", from: " + oldDomain + ", to: " + newDomain);
                     logMsg += "Error: Error in replacing domain for:" + file.getAbsolutePath() + ", from: " + oldDomain + ", to: " + newDomain;
                 } else {
                     logMsg += file.getAbsolutePath() + " Changed domain from: " + oldDomain + " to: " + newDomain + "\n";
                 }
             }

         } else {
             // Directories whose absolute path contains /images or /rimages are not entered, so
             // their files keep their URLs.
             if (!file.getAbsolutePath().contains("/images") && !file.getAbsolutePath().contains("/rimages")) {
                 logMsg += changeDomainsInFilesUnderPath(file.getAbsolutePath(), changedPorts);

             }
         }
      }

      return logMsg;
    }

  /**
   * Implemented in the native library loaded in performCreate; a call before that load throws
   * UnsatisfiedLinkError.
   */
  private native int startMG(String path, String timeout, String portList);
  private native void stopMG(int handle);
}
