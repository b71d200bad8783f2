/*
 * Carries a benchmarking session's progress across processes through five calls. A service extends
 * Stub and implements the calls; onTransact decodes each transaction code, checks the interface
 * token, reads the arguments in the order they were written, calls the method and replies with no
 * exception. A client gets an object from asInterface: the Stub itself in the same process,
 * otherwise a Proxy that writes the token and arguments, sends the transaction and rethrows any
 * exception in the reply. Both sides must agree on the codes and the argument order.
 */
package com.sysalix.vellamo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of BenchmarkService, through which the benchmarking process reports the
 * session's progress. Hand-written in the shape of a generated stub, with a proxy for the client
 * side. Every call waits for the service to take it, so a failure reaches the caller as an
 * exception.
 */
public interface IBenchmarkService extends IInterface {
    public void sessionStarted() throws RemoteException;
    public void benchmarkStarted(String benchmarkId) throws RemoteException;
    public void benchmarkEnded(String benchmarkId, String result) throws RemoteException;
    public void sessionEnded() throws RemoteException;
    public void quit(int sessionEndType) throws RemoteException;

    public static abstract class Stub extends Binder implements IBenchmarkService {
        /**
         * Token written by each proxy call and checked by enforceInterface; also the key under
         * which the local object is found.
         */
        private static final String DESCRIPTOR = "com.sysalix.vellamo.service.IBenchmarkService";

        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 for sessionStarted to + 4 for quit; a proxy
         * and stub numbered differently would call the wrong method.
         */
        static final int TRANSACTION_sessionStarted = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_benchmarkStarted = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_benchmarkEnded = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sessionEnded = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_quit = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in the same process, otherwise wraps the
         * binder in a Proxy.
         */
        public static IBenchmarkService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object of another type from being cast.
            if (((iin != null) && (iin instanceof IBenchmarkService))) {
                return ((IBenchmarkService) iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sessionStarted: {
                    // enforceInterface throws a SecurityException if the token written by the
                    // caller is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.sessionStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_benchmarkStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.benchmarkStarted(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_benchmarkEnded: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Id first, then result, matching the order the proxy writes them.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.benchmarkEnded(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sessionEnded: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sessionEnded();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_quit: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.quit(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBenchmarkService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public void sessionStarted() throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 rather than FLAG_ONEWAY, so transact blocks until the stub's
                    // onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_sessionStarted, _data, _reply, 0);
                    // Rethrows an exception written into the reply; after writeNoException it
                    // returns normally.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void benchmarkStarted(String benchmarkId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(benchmarkId);
                    mRemote.transact(Stub.TRANSACTION_benchmarkStarted, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void benchmarkEnded(String benchmarkId, String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(benchmarkId);
                    // Written after the id, the order in which the stub reads them.
                    _data.writeString(result);
                    mRemote.transact(Stub.TRANSACTION_benchmarkEnded, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void sessionEnded() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_sessionEnded, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void quit(int sessionEndType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The end type travels as a plain int that the stub reads back with readInt.
                    _data.writeInt(sessionEndType);
                    mRemote.transact(Stub.TRANSACTION_quit, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
