/*
 * Binds to BenchmarkService and relays session and benchmark lifecycle events through its
 * IBenchmarkService interface, reporting problems to a Callbacks owner. connectToBenchmarkService
 * only requests the bind. The interface arrives later in onServiceConnected, so every say* call
 * made before onBenchmarkServiceConnected fires returns false and reports a broken connection. A
 * non-null mServiceInterface means connected, while mBound only records that a bind request was
 * accepted. Both are cleared by disconnectFromBenchmarkService or when the service drops.
 */
package com.sysalix.vellamo.benchmarks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.service.IBenchmarkService;

public class BenchmarkServiceConnector implements ServiceConnection {

    /** as expected. */
    public static final int SESSION_END_NORMAL = 0;
    /** the session hit a problem. */
    public static final int SESSION_END_ERROR = 1;
    /** the session was force-terminated. */
    public static final int SESSION_END_TERMINATE = 2;

    /**
     * Notifications to the owner; all are invoked synchronously from this connector's methods or
     * from the service connection callbacks.
     */
    public static interface Callbacks {

        /** called when a call to the remote service throws an unexpected exception. */
        void onBenchmarkServiceException(Exception e);

        /** called when a new connection was established */
        void onBenchmarkServiceConnected();

        /** called on broken connection */
        void onBenchmarkServiceConnectionBroken();
    }

    private final Context mContext;
    private final Callbacks mCallbacks;
    /**
     * Set in onServiceConnected and cleared on any disconnect; its non-null state alone defines
     * isConnected.
     */
    private IBenchmarkService mServiceInterface;
    /**
     * True from an accepted bind request until unbinding. It can be true while mServiceInterface
     * is still null because the connection arrives asynchronously.
     */
    private boolean mBound;

    public BenchmarkServiceConnector(Context context, Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mServiceInterface = null;
    }

    /** forwards. Returns true on success. */
    public boolean saySessionStarted() {
        Logger.debug("mServiceInterface="+mServiceInterface);
        // Each say* method follows the same pattern: when not connected it reports a broken
        // connection and returns false; a remote exception is forwarded to the owner and also
        // yields false.
        if(forwardIfNotConnected()) return false;
        try {
            mServiceInterface.sessionStarted();
            return true;
        }
        catch(Exception e) {
            forwardException(e);
        }
        return false;
    }

    /** forwards. Returns true on success. */
    public boolean sayBenchmarkStarted(String id) {
        Logger.debug("mServiceInterface="+mServiceInterface);
        if(forwardIfNotConnected()) return false;
        try {
            mServiceInterface.benchmarkStarted(id);
            return true;
        }
        catch(Exception e) {
            forwardException(e);
        }
        return false;
    }

    /** forwards. Returns true on success. */
    public boolean sayBenchmarkEnded(String id, String result) {
        Logger.debug("mServiceInterface="+mServiceInterface);
        if(forwardIfNotConnected()) return false;
        try {
            mServiceInterface.benchmarkEnded(id, result);
            return true;
        }
        catch(Exception e) {
            forwardException(e);
        }
        return false;
    }

    /** forwards. Returns true on success. */
    public boolean saySessionEnded() {
        Logger.debug("mServiceInterface="+mServiceInterface);
        if(forwardIfNotConnected()) return false;
        try {
            mServiceInterface.sessionEnded();
            return true;
        }
        catch(Exception e) {
            forwardException(e);
        }
        return false;
    }

    /** forwards. Returns true on success. */
    public boolean sayQuit(int sessionEndType) {
        Logger.debug("sessionEndType="+sessionEndType);
        if(forwardIfNotConnected()) return false;
        try {
            mServiceInterface.quit(sessionEndType);
            return true;
        }
        catch(Exception e) {
            forwardException(e);
        }
        return false;
    }

    /** Binds to the BenchmarkService. Returns true if the bind request succeeded. */
    public boolean connectToBenchmarkService() {
        Logger.debug("mServiceInterface="+mServiceInterface);
        if (isConnected()) {
            Logger.apierror("already bound!");
        } else {
            Intent serviceIntent = new Intent(mContext, BenchmarkService.class);
            // Flags 0 omits BIND_AUTO_CREATE, so this bind does not create the service; the
            // connection only arrives once the service is running.
            boolean bindResult = mContext.bindService(serviceIntent, this, 0);
            if (!bindResult) {
                Logger.error("Can't connect to the BenchmarkService.");
                // A refused bind is reported as a broken connection so the owner has a single
                // failure path.
                mCallbacks.onBenchmarkServiceConnectionBroken();
            } else {
                mBound = true;
                return true;
            }
        }
        return false;
    }

    /** Unbinds from the service, if bound or connected. */
    public void disconnectFromBenchmarkService() {
        Logger.debug("mServiceInterface="+mServiceInterface);
        // Unbinding proceeds when either flag is set, which covers a bind that was accepted but
        // whose connection never arrived.
        if (!isConnected() && !mBound) {
            Logger.apierror("not connected!");
        } else {
            Logger.debug("actually disconnecting");
            try {
                mContext.unbindService(this);
            } catch (Exception e) {
                Logger.apierror("unbind failed: " + e.getMessage());
            }
            // State is cleared even if unbinding threw, so a later connect attempt starts fresh.
            mServiceInterface = null;
            mBound = false;
        }
    }

    private boolean isConnected() { return mServiceInterface != null; }

    /** if not connected: forwards comms broken. Returns true on failure (not connected). */
    private boolean forwardIfNotConnected() {
        if (!isConnected()) {
            mCallbacks.onBenchmarkServiceConnectionBroken();
            return true;
        }
        return false;
    }

    /** forwards to callback */
    private void forwardException(Exception e) {
        // Logs the second stack frame of the exception alongside its message before handing it to
        // the owner.
        Logger.apierror("exception '" + e.getMessage() + "' at " +
                e.getStackTrace()[1].toString() + ". Forwarding.");
        mCallbacks.onBenchmarkServiceException(e);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.debug("mServiceInterface="+mServiceInterface);
        if (isConnected()) {
            Logger.apierror("(non fatal) error: connecting over an open connection");
        }
        // Overwrites any existing interface; the error above is only logged.
        mServiceInterface = IBenchmarkService.Stub.asInterface(iBinder);
        // If asInterface returned null the owner hears of a broken connection instead of a
        // successful one.
        if (!forwardIfNotConnected()) {
            mCallbacks.onBenchmarkServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.warn("the BenchmarkService has disconnected.");
        // No callback fires on a drop; the owner learns of it from the next say* call, which fails
        // through forwardIfNotConnected.
        try {
            mContext.unbindService(this);
        } catch (Exception e) {
            Logger.apierror("unbind failed: " + e.getMessage());
        }
        // Clearing both fields lets connectToBenchmarkService bind again.
        mServiceInterface = null;
        mBound = false;
    }
}
