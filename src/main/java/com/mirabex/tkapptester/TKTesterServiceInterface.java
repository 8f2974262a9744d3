/*
 * Binder interface to a tester service with two boolean flags, debug and save-stream, each with a
 * getter and a setter. Stub is the service side: onTransact checks the interface token, decodes
 * each call by its transaction code and writes the result back, with booleans sent as int 1 or 0.
 * Proxy is the client side that asInterface returns for a remote binder; it packs the same codes
 * and token, so the encoding on both sides must stay matched. Default gives false and no-op
 * answers, and a fallback implementation can be installed once for calls the remote side does not
 * handle.
 */
package com.mirabex.tkapptester;

public interface TKTesterServiceInterface extends android.os.IInterface {
    boolean isDebug() throws android.os.RemoteException;

    void setDebug(boolean debug) throws android.os.RemoteException;

    boolean isSaveStream() throws android.os.RemoteException;

    void setSaveStream(boolean saveStream) throws android.os.RemoteException;

    /**
     * Null-object implementation: both getters report false, the setters ignore their input, and
     * it has no binder.
     */
    class Default implements TKTesterServiceInterface {
        @Override
        public boolean isDebug() throws android.os.RemoteException {
            return false;
        }

        @Override
        public void setDebug(boolean debug) throws android.os.RemoteException {
        }

        @Override
        public boolean isSaveStream() throws android.os.RemoteException {
            return false;
        }

        @Override
        public void setSaveStream(boolean saveStream) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends android.os.Binder implements TKTesterServiceInterface {
        private static final java.lang.String DESCRIPTOR = "com.mirabex.tkapptester.TKTesterServiceInterface";
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.mirabex.tkapptester.TKTesterServiceInterface interface,
         * generating a proxy if needed.
         */
        public static TKTesterServiceInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the caller's own process the binder is the Stub itself and is returned as is, so
            // calls skip parceling; otherwise a Proxy wraps the binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof TKTesterServiceInterface))) {
                return ((TKTesterServiceInterface) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Only the first non-null implementation is kept; later calls, and calls with null, return
         * false and change nothing.
         */
        public static boolean setDefaultImpl(TKTesterServiceInterface impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static TKTesterServiceInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Offsets from FIRST_CALL_TRANSACTION identify each method on the wire; Proxy sends the
         * same constants that onTransact matches.
         */
        static final int TRANSACTION_isDebug = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setDebug = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isSaveStream = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setSaveStream = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_isDebug: {
                    // enforceInterface throws if the caller's token differs, so a parcel written
                    // for another interface is rejected before any method runs.
                    data.enforceInterface(descriptor);
                    boolean _result = this.isDebug();
                    reply.writeNoException();
                    // Booleans travel as ints: 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_setDebug: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // Any nonzero int decodes as true.
                    _arg0 = (0 != data.readInt());
                    this.setDebug(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isSaveStream: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isSaveStream();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_setSaveStream: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setSaveStream(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements TKTesterServiceInterface {
            /**
             * Binder of the remote service; every call is sent through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isDebug() throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally on every path, including
                // the early fallback return.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code; a
                    // default implementation, if one is set, then answers locally instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isDebug, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isDebug();
                    }
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDebug(boolean debug) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument is written after the token, in the order onTransact reads it.
                    _data.writeInt(((debug) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDebug, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setDebug(debug);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isSaveStream() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isSaveStream, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isSaveStream();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSaveStream(boolean saveStream) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((saveStream) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setSaveStream, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setSaveStream(saveStream);
                        return;
                    }
                    // No result to read; this only surfaces an exception raised by the service's
                    // setter.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Fallback used when transact returns false; it is set through Stub.setDefaultImpl.
             */
            public static TKTesterServiceInterface sDefaultImpl;
        }
    }
}
