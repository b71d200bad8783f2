/*
 * Wraps a bound Android service so callers can make the IServiceN calls as plain methods that
 * return a success flag or a count instead of throwing. connectToService only starts an
 * asynchronous bind. The binder arrives later in onServiceConnected, where it is converted to
 * IServiceN and stored, and only then do isConnected and the say* methods work. Every remote call
 * first checks the connection and reports a missing one through
 * Callbacks.onServiceConnectionBroken. Any exception is logged with its stack trace and passed to
 * Callbacks.onServiceException. disconnectFromService unbinds and clears the stored interface, so
 * the same object can be bound again.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sysalix.skunkworks.utils.Logger;

public class ServiceConnector implements ServiceConnection {
    private final static boolean DEBUG_CONNECTOR = false;
    
    private final Context mContext;
    
    private final Callbacks mCallbacks;
    
    /**
     * Proxy for the remote service, and the only connection state: isConnected tests just this
     * field. It is set in onServiceConnected and cleared by onServiceDisconnected or
     * disconnectFromService.
     */
    private IServiceN mServiceInterface;
    
    public ServiceConnector(Context context, Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mServiceInterface = null;
    }
    
    /**
     * Each say* method follows the same pattern. It returns false without touching the proxy when
     * not connected, after the broken callback has fired. It returns true once the remote call
     * returns, and false after an exception has been forwarded, so false does not tell the caller
     * which failure happened.
     */
    public boolean saySessionStarted() {
        boolean result = false;
        if (!forwardIfNotConnected()) {
            try {
                mServiceInterface.sessionStarted();
                result = true;
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    public boolean sayMinimal() {
        boolean result = false;
        if (!forwardIfNotConnected()) {
            try {
                mServiceInterface.minimal();
                result = true;
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    public boolean sayOneWay(String blob) {
        boolean result = false;
        if (!forwardIfNotConnected()) {
            try {
                mServiceInterface.oneWay(blob);
                result = true;
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    public boolean sayTwoWay(String blob) {
        boolean result = false;
        if (!forwardIfNotConnected()) {
            try {
                mServiceInterface.twoWay(blob);
                result = true;
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    /**
     * Returns 0 both when not connected and when the call throws, so a result of zero cannot be
     * told apart from a real count of zero.
     */
    public int getCount() {
        int result = 0;
        if (!forwardIfNotConnected()) {
            try {
                result = mServiceInterface.getCount();
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    public boolean resetCount() {
        boolean result = false;
        if (!forwardIfNotConnected()) {
            try {
                mServiceInterface.resetCount();
                result = true;
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    public boolean saySessionEnded() {
        boolean result = false;
        if (!forwardIfNotConnected()) {
            try {
                mServiceInterface.sessionEnded();
                result = true;
            } catch (Exception e) {
                forwardException(e);
            }
        }
        return result;
    }
    
    /**
     * True here only means bindService accepted the request; isConnected stays false until
     * onServiceConnected runs. A refused bind returns false and fires onServiceConnectionBroken.
     * Calling this while already connected only logs and returns false.
     */
    public boolean connectToService(Class<?> serviceClass) {
        boolean result = false;
        if (isConnected()) {
            Logger.apierror("ServiceConnector.connectToService: already bound!");
        } else {
            Intent connectIntent = new Intent(mContext, serviceClass);
            boolean bound = mContext.bindService(connectIntent, this, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Logger.error("ServiceConnector.connectToService: Can't connect to the Service "
                        + serviceClass.getSimpleName());
                mCallbacks.onServiceConnectionBroken();
            } else {
                result = true;
            }
        }
        return result;
    }
    
    public void disconnectFromService() {
        if (!isConnected()) {
            Logger.apierror("ServiceConnector.disconnectFromService: not connected!");
        } else {
            try {
                // A failed unbind is logged, and the proxy is still cleared below, so isConnected
                // becomes false either way.
                mContext.unbindService(this);
            } catch (Exception e) {
                Logger.apierror("ServiceConnector.disconnectFromService: unbind failed: " +
                        e.getMessage());
            }
            mServiceInterface = null;
        }
    }
    
    public boolean isConnected() {
        return (mServiceInterface != null);
    }

    /**
     * Returns true when there is no proxy, after telling the callbacks the link is broken; callers
     * go on only on false. With ServiceN as the callback, this also nulls its connector, so its
     * later forwarding is skipped.
     */
    private boolean forwardIfNotConnected() {
        boolean result = false;
        if (!isConnected()) {
            mCallbacks.onServiceConnectionBroken();
            result = true;
        }
        return result;
    }
    
    /**
     * Builds the exception message followed by one indented "at" line per stack frame, logs it
     * with the callback's tag, then hands the original exception to the callbacks.
     */
    private void forwardException(Exception e) {
        final String message = e.getMessage();
        final StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message);
        }
        for (StackTraceElement elem : e.getStackTrace()) {
            sb.append("\n    at ").append(elem.toString());
        }
        final String trace = sb.toString();
        Logger.apierror(mCallbacks.getServiceTag() + " ServiceConnector: "
                + e.getClass().getName() + trace);
        mCallbacks.onServiceException(e);
    }
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Logger.debug(mCallbacks.getServiceTag() + " ServiceConnector.onServiceConnected");
        // asInterface yields null for a null binder; the check below then reports a broken
        // connection instead of announcing a connected one.
        mServiceInterface = IServiceN.Stub.asInterface(service);
        if (!forwardIfNotConnected()) {
            mCallbacks.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Logger.debug(mCallbacks.getServiceTag() + " ServiceConnector.onServiceDisconnected");
        // The system calls this when the remote process goes away. Only the proxy is cleared and
        // no callback fires, so the owner learns of the loss at its next call, through
        // forwardIfNotConnected.
        mServiceInterface = null; /* only value we care about in here =) */
    }
    
    /** 
     * To be implemented by a user of ServiceConnector
     *
     */
    public interface Callbacks {
        /**
         * Gets a (short) humanly readable tag that can be logged.
         * 
         * @return a tag
         */
        public String getServiceTag();
        
        /**
         * notice that the service has been (re-)connected to.
         */
        public void onServiceConnected();
        
        /**
         * notice that the service has disconnected.
         */
        public void onServiceConnectionBroken();
        
        /**
         * an exception has occurred
         * @param e the exception
         */
        public void onServiceException(Exception e);
    }
}
