/*
 * Cross-process interface through which another component supplies a notification's layout id,
 * icon id, title and message. Stub is the receiving side: it reads a transaction code and a
 * descriptor token, calls the matching getter and writes an exception header followed by the
 * result. Proxy is the calling side: it writes the token, sends the call over the binder, and
 * reads back the header and value in the same order. asInterface picks the local Stub when the
 * binder lives in the same process and a Proxy otherwise. Default returns zero or null for every
 * getter.
 */
package com.mirabex.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaNotifications extends IInterface {
    int getTargetLayoutId() throws RemoteException;

    int getNotificationIconId() throws RemoteException;

    String getNotificationTitle() throws RemoteException;

    String getNotificationMessage() throws RemoteException;

    abstract class Stub extends Binder implements IMediaNotifications {
        /**
         * Written by Proxy as the interface token and checked by enforceInterface in Stub; both
         * sides must use the same string or calls are rejected.
         */
        private static final String DESCRIPTOR = "com.mirabex.media.IMediaNotifications";
        /**
         * Transaction codes must match on both sides; each one selects a getter in onTransact.
         */
        static final int TRANSACTION_getTargetLayoutId = 1;
        static final int TRANSACTION_getNotificationIconId = 2;
        static final int TRANSACTION_getNotificationTitle = 3;
        static final int TRANSACTION_getNotificationMessage = 4;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one, and
         * otherwise a Proxy that sends each call across processes.
         */
        public static IMediaNotifications asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMediaNotifications) {
                return (IMediaNotifications) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Lets the framework ask which interface this binder implements; no token is read
                // for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTargetLayoutId: {
                    // Throws SecurityException when the caller's token is not DESCRIPTOR, before
                    // any getter runs.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTargetLayoutId();
                    // The exception header must come before the value because Proxy calls
                    // readException before reading the result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNotificationIconId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getNotificationIconId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNotificationTitle: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getNotificationTitle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getNotificationMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getNotificationMessage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Unknown codes go to Binder, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMediaNotifications {
            /**
             * Fallback used by each Proxy method when transact returns false; set at most once
             * through setDefaultImpl.
             */
            public static IMediaNotifications sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getTargetLayoutId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a blocking two-way call that fills _reply before it returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getTargetLayoutId, _data, _reply, 0);
                    // A false status means the remote side did not handle the code; the default,
                    // when set, answers instead and the reply is not read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTargetLayoutId();
                    }
                    // Rethrows an exception reported by the remote side; otherwise the int
                    // follows.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    // Both parcels are recycled on every path, including early returns and
                    // exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getNotificationIconId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getNotificationIconId, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNotificationIconId();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getNotificationTitle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getNotificationTitle, _data, _reply, 0);
                    // Title follows the same protocol, reading a string that may be null.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNotificationTitle();
                    }
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getNotificationMessage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getNotificationMessage, _data, _reply, 0);
                    // Message follows the same fallback rule as the other getters.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNotificationMessage();
                    }
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null implementation and returns false for null or when one is
         * already set, so a default cannot be replaced.
         */
        public static boolean setDefaultImpl(IMediaNotifications impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMediaNotifications getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, which is what the system sends to other processes.
            return this;
        }
    }

    /**
     * Answers zero for ids and null for strings, and has no binder, so it serves only in-process,
     * e.g. as the default for setDefaultImpl.
     */
    class Default implements IMediaNotifications {
        @Override
        public int getTargetLayoutId() throws RemoteException {
            return 0;
        }

        @Override
        public int getNotificationIconId() throws RemoteException {
            return 0;
        }

        @Override
        public String getNotificationTitle() throws RemoteException {
            return null;
        }

        @Override
        public String getNotificationMessage() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
