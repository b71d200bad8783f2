/*
 * Controls one native web server for BenchmarkService. The constructor registers with
 * MongooseListener and loads the native library; start and stop go through native calls, and a
 * non-zero handle means the server is running. Server messages arrive via MongooseListener, are
 * URL-decoded, and are relayed to the service.
 */
package com.sysalix.vellamo.service;

import com.sysalix.skunkworks.utils.LibLoader;
import com.sysalix.skunkworks.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Manages a mongoose server instance
 */
class WebServerManager {

    private final BenchmarkService mService;
    private long mServerCtx;
    /**
     * Static, so every manager retries the load until one succeeds, and no manager loads it again
     * after that.
     */
    private static boolean sLibraryLoaded = false;
    private final String mSessionId;

    public WebServerManager(BenchmarkService context, String sessionId) {
        MongooseListener.setManager(this);
        mService = context;
        mSessionId = sessionId;
        if (!sLibraryLoaded) {
            if (!loadNativeLibrary("mongoose")) {
                Logger.error("Failed to load mongoose library");
            } else {
                sLibraryLoaded = true;
            }
        }
    }

    private boolean loadNativeLibrary(String libraryName) {
        final String suffix = "-v5";
        return LibLoader.loadPatchedLibrary(libraryName, suffix);
    }

    public void onWebServerMessage(String message) {
        try {
            // Every Java platform must support UTF-8, so the catch branch is not expected to run.
            // Decoding also turns plus signs into spaces.
            String decoded = URLDecoder.decode(message, "UTF-8");
            Logger.debug("decoded='" + decoded + "'");
            mService.relayWebServerMessage(decoded);
        } catch (UnsupportedEncodingException uee) {
            Logger.info("message=" + message );
            Logger.apiException(uee, uee.getMessage());
        }
    }

    public boolean startHttpServerOnPorts(String absFilePath, String rtt, String ports) {
        Logger.debug("Begin started=" + (mServerCtx != 0) + ", absFilePath: " + absFilePath +
                ", ports: " + ports);
        // Only one server runs per manager. A second start is refused but still returns true,
        // because the running handle is kept.
        if (mServerCtx == 0) {
            Logger.debug("mSessionId=" + mSessionId);
            mServerCtx = startMG(absFilePath, rtt, ports, mSessionId);
            if (mServerCtx == 0) {
                Logger.apierror("Failed to start http server");
            }
        } else {
            Logger.apierror("Server already started. ignoring message");
        }
        Logger.debug("mServerCtx=" + mServerCtx);
        return mServerCtx != 0;
    }

    public void stopHttpServer() {
        Logger.debugHere();
        if (mServerCtx == 0) {
            Logger.warn("Server not running (mServerCtx == 0) ... cannot stop");
        } else {
            stopMG(mServerCtx);
            // Clearing the handle allows a later start and makes a repeated stop only log a
            // warning.
            mServerCtx = 0;
        }
    }

    private native long startMG(String filePath, String rtt, String ports, String sessionId);

    private native void stopMG(long serverCtx);
}
