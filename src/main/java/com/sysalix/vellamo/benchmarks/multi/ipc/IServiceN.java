/*
 * Defines a Binder IPC contract with seven calls and both ends of its wire protocol. A client
 * wraps a remote IBinder with Stub.asInterface, which yields a Proxy. The Proxy writes the
 * interface token and arguments into a Parcel and sends a numbered transaction. The service
 * extends Stub, whose onTransact checks the token, decodes the arguments, calls the implementation
 * and writes any reply. minimal and oneWay go out with FLAG_ONEWAY and get no reply, while the
 * other five calls block and read a reply that starts with an exception header. Both ends share
 * the descriptor and transaction codes, so they must change together.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceN extends IInterface {
    public boolean sessionStarted() throws RemoteException;
    public void minimal() throws RemoteException;
    public void oneWay(String url) throws RemoteException;
    public String twoWay(String url) throws RemoteException;
    public int getCount() throws RemoteException;
    public void resetCount() throws RemoteException;
    public boolean sessionEnded() throws RemoteException;

    /**
     * Base class for the service side: an implementation supplies the seven methods and inherits
     * the unmarshalling in onTransact.
     */
    public static abstract class Stub extends Binder implements IServiceN {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface; it
         * also keys queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.sysalix.vellamo.benchmarks.multi.ipc.IServiceN";
        
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; the Proxy and the switch in onTransact
         * must agree on each value, so inserting a method shifts every later code.
         */
        static final int TRANSACTION_sessionStarted = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_minimal = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_oneWay = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_twoWay = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resetCount = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sessionEnded = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Registers this object under DESCRIPTOR so a caller in the same process gets it back from
         * queryLocalInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder is a local IServiceN, it returns that
         * object so calls run directly without Parcels; otherwise it wraps the binder in a Proxy.
         */
        public static IServiceN asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IServiceN))) {
                return ((IServiceN) iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without enforcing the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sessionStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.sessionStarted();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0; the Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // One-way call: the caller passes no reply Parcel, so nothing is written back, not
                // even the exception header.
                case TRANSACTION_minimal: {
                    data.enforceInterface(DESCRIPTOR);
                    this.minimal();
                    return true;
                }
                case TRANSACTION_oneWay: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.oneWay(_arg0);
                    return true;
                }
                case TRANSACTION_twoWay: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.twoWay(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resetCount: {
                    data.enforceInterface(DESCRIPTOR);
                    // There is no return value, but the exception header is still written so the
                    // Proxy's readException finds it.
                    this.resetCount();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sessionEnded: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.sessionEnded();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: turns each call into one transaction on the remote binder and decodes the
         * reply in the order the Stub wrote it.
         */
        private static class Proxy implements IServiceN {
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

            @Override public boolean sessionStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    // The token must come first because enforceInterface on the service reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_sessionStarted, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply, before the result is
                    // read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public void minimal() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply: transact returns without waiting for the
                    // service, so no exception header or result is read.
                    mRemote.transact(Stub.TRANSACTION_minimal, _data, null, Binder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override public void oneWay(String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string follows the token in the same order onTransact reads it.
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_oneWay, _data, null, Binder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override public String twoWay(String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_twoWay, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public int getCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public void resetCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Waits for the service although there is no result, so the reset has been
                    // handled before this returns and a remote exception can surface.
                    mRemote.transact(Stub.TRANSACTION_resetCount, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public boolean sessionEnded() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_sessionEnded, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
