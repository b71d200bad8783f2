/*
 * Base for one link in a chain of bound services that measures IPC calls. When a client binds, the
 * service binds in turn to the class returned by getServiceClass through its own ServiceConnector.
 * Each binder call then increments this service's counter and forwards the same call to the next
 * link. Because of this, getCount and resetCount add up or clear the counters of this link and of
 * the connected links after it, and sessionEnded walks down the chain, unbinding each link. A
 * subclass that returns null from getServiceClass ends the chain: it only counts and answers.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.sysalix.skunkworks.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ServiceN extends Service implements ServiceConnector.Callbacks {
    public final static boolean DEBUG_SERVICE_SEQUENCE = false;
    
    /**
     * Created in the constructor and returned by onBind to every client, so all clients share one
     * ServiceBinder and one counter.
     */
    protected IBinder mBinder;
    
    private Class<?> mServiceClass;
    
    /**
     * Link to the next service. It is null at the end of the chain, before the first bind, after
     * sessionEnded and after a broken connection, which is why every binder method checks it
     * before use.
     */
    protected ServiceConnector mServiceConnector;

    /**
     * Counts the minimal, oneWay and twoWay calls received by this link only. It is atomic because
     * binder calls can arrive on several binder threads at once.
     */
    private AtomicInteger mCount;
    
    public ServiceN() {
        mBinder = new ServiceBinder();
        mCount = new AtomicInteger(0);
    }
    
    protected class ServiceBinder extends IServiceN.Stub {
        @Override
        public boolean sessionStarted() throws RemoteException {
            debug("ServiceBinder.sessionStarted");
            return true;
        }
        
        /**
         * Errors while forwarding are logged and swallowed, so the caller's call still succeeds
         * and this link keeps its increment.
         */
        @Override
        public void minimal() throws RemoteException {
            mCount.incrementAndGet();
            if (mServiceConnector != null) {
                try {
                    mServiceConnector.sayMinimal();
                } catch (Exception e) {
                    error(e);
                }
            }
        }

        @Override
        public void oneWay(String blob) throws RemoteException {
            mCount.incrementAndGet();
            if (mServiceConnector != null) {
                try {
                    mServiceConnector.sayOneWay(blob);
                } catch (Exception e) {
                    error(e);
                }
            }
        }

        /**
         * Echoes the blob back so the caller gets a reply of the same size; the reply from the
         * next link is not used.
         */
        @Override
        public String twoWay(String blob) throws RemoteException {
            mCount.incrementAndGet();
            if (mServiceConnector != null) {
                try {
                    mServiceConnector.sayTwoWay(blob);
                } catch (Exception e) {
                    error(e);
                }
            }
            return blob;
        }

        /**
         * Example: with three links that each received 4 calls, the last returns 4, the middle 4 +
         * 4 = 8 and the first 4 + 8 = 12. If the next link is not connected, ServiceConnector
         * returns 0 and the sum stops at this link.
         */
        @Override
        public int getCount() throws RemoteException {
            int count = mCount.intValue();
            
            /* we also accumulate the count of the next service in the chain */
            if (mServiceConnector != null) {
                try {
                    count += mServiceConnector.getCount();
                } catch (Exception e) {
                    error(e);
                }
            }
            return count;
        }

        @Override
        public void resetCount() throws RemoteException {
            mCount.set(0);
            
            /* we'll reset the count of the next service in the chain too! */
            if (mServiceConnector != null) {
                try {
                    mServiceConnector.resetCount();
                } catch (Exception e) {
                    error(e);
                }
            }
        }
        
        /**
         * Synchronized on the binder, so concurrent sessionEnded calls run one at a time, and the
         * second one finds the connector already null. The next link is told first, so the end
         * travels down the chain before this link unbinds. If an exception escapes, the connector
         * is kept and false is returned.
         */
        @Override
        synchronized public boolean sessionEnded() throws RemoteException {
            debug("ServiceBinder.sessionEnded");
            if (mServiceConnector != null) {
                try {
                    mServiceConnector.saySessionEnded();
                    mServiceConnector.disconnectFromService();
                    mServiceConnector = null;
                } catch (Exception e) {
                    error(e);
                    return false;
                }
            }
            return true;
        }
    }
    
    protected void debug(String text) {
    }
    
    protected void error(Exception e) {
        final String message = e.getMessage();
        final StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message);
        }
        for (StackTraceElement elem : e.getStackTrace()) {
            sb.append("\n    at ").append(elem.toString());
        }
        final String trace = sb.toString();
        Logger.error(getServiceTag() + " " + e.getClass().getName() + trace);
    }
    
    /** subclasses will return the service that is invoked by their client */
    public abstract Class<?> getServiceClass();
    
    /**
     * Reuses an existing connector and binds only when it is not connected; the bind completes
     * later, in onServiceConnected.
     */
    private void connectToNextService() {
        if (mServiceConnector == null) {
            mServiceConnector = new ServiceConnector(this, this);
        }
        if (!mServiceConnector.isConnected()) {
            mServiceConnector.connectToService(mServiceClass);
        }
    }
    
    @Override
    public void onCreate() {
        debug("onCreate");
        super.onCreate();
        // Read once here; onBind and onRebind use it to decide whether there is a next link to
        // bind.
        mServiceClass = getServiceClass();
    }
    
    @Override
    public void onDestroy() {
        debug("onDestroy");
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        debug("onBind");
        if (mServiceClass != null) {
            connectToNextService();
        }
        return mBinder;
    }
    
    @Override
    public void onRebind(Intent intent) {
        debug("onRebind");
        if (mServiceClass != null) {
            connectToNextService();
         }
        super.onRebind(intent);
    }
    
    @Override public int onStartCommand (Intent intent, int flags, int startId) {
        debug("onStartCommand");
        // The system may pass a null intent when it restarts a service; this case is only logged.
        if (intent == null) {
            Logger.apierror("BenchmarkService.onStartCommand: " +
                    "restarted with null intent?");
        }
        
        /* do not let the system recreate the service after it is killed */
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        debug("onUnbind");
        // Returning true makes the system deliver later binds to onRebind, which reconnects the
        // next link if it has been dropped.
        return true; /* yes, we really do want to be bound to again later */
    }
    
    /**
     * Called by the connector once the next link's binder is available, to start a session on it.
     * The result of saySessionStarted is not checked.
     */
    @Override
    public void onServiceConnected() {
        debug("onServiceConnected");
        if (mServiceClass != null) {
            try {
                mServiceConnector.saySessionStarted();
            } catch (Exception e) {
                error(e);
            }
        }
    }

    @Override
    public void onServiceConnectionBroken() {
        debug("onServiceConnectionBroken");
        mServiceConnector = null;
    }
    
    @Override
    public void onServiceException(Exception e) {
        debug("onServiceException");
        error(e);
    }
}
