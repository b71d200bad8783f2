/*
 * Resolves a host name to an address string off the main thread and reports the outcome to a
 * Delegate. The constructor starts the task at once. doInBackground does the lookup and keeps the
 * address in mResolvedAddress. onPostExecute then calls exactly one of the two delegate methods,
 * chosen by the boolean result.
 */
package com.sysalix.skunkworks.utils;

import android.os.AsyncTask;

import java.net.InetAddress;

public class HostResolver extends AsyncTask<Void, Void, Boolean> {

    private final String mHostName;
    private final Delegate sCallback;
    private String mResolvedAddress;

    public static interface Delegate {
        public void onHostAddressResolved(String hostAddress);
        public void onHostAddressResolutionFailed();
    }

    public HostResolver(String hostName, HostResolver.Delegate callback) {
        mHostName = hostName;
        sCallback = callback;

        // Starting execution here means each instance runs only once; AsyncTask refuses a second
        // execute, so a new lookup needs a new HostResolver.
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InetAddress address;
        try {
            // Any exception from the lookup, such as an unknown host, becomes a false result, so
            // onPostExecute reports failure instead of the task failing.
            address = InetAddress.getByName(mHostName);
        } catch (Exception e) {
            Logger.apiException(e, null);
            return false;
        }

        mResolvedAddress = address.getHostAddress();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            sCallback.onHostAddressResolved(mResolvedAddress);
        } else {
            sCallback.onHostAddressResolutionFailed();
        }
    }

}
