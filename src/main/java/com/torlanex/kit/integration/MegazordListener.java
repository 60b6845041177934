/*
 * Defines a four-call listener that can be invoked across processes through Android's Binder. A
 * caller wraps a Binder with Stub.asInterface and gets back either the in-process object or a
 * Proxy. Each Proxy call writes the interface token and its argument into a Parcel and sends it
 * with a fixed code. On the receiving side, Stub.onTransact checks the token, reads the argument
 * in the same order and dispatches to the matching abstract method, which a Stub subclass
 * implements. The codes are 1 setEnabled, 2 reset, 3 setLevel and 4 setMode, so both sides must
 * agree on this numbering and on the descriptor string.
 */
package com.torlanex.kit.integration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MegazordListener extends IInterface {
    void reset() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setLevel(int level) throws RemoteException;

    void setMode(int mode) throws RemoteException;

    abstract class Stub extends Binder implements MegazordListener {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this Binder return this
            // object, so same-process callers skip parceling entirely.
            attachInterface(this, "com.torlanex.kit.integration.IMegazordListener");
        }

        public static MegazordListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A match means the Binder lives in this process and can be called directly; otherwise
            // a Proxy is built that marshals each call through transact.
            IInterface localInterface = obj.queryLocalInterface("com.torlanex.kit.integration.IMegazordListener");
            if (localInterface != null && (localInterface instanceof MegazordListener)) {
                return (MegazordListener) localInterface;
            }
            return new Proxy(obj);
        }

        public static MegazordListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than 1 to 4 and the descriptor query fall through to Binder's own
            // handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != INTERFACE_TRANSACTION) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            reply.writeString("com.torlanex.kit.integration.IMegazordListener");
                            return true;
                        }
                        // enforceInterface rejects a Parcel whose leading token is not this
                        // descriptor, so a sender must write the token before any argument.
                        data.enforceInterface("com.torlanex.kit.integration.IMegazordListener");
                        setMode(data.readInt());
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface("com.torlanex.kit.integration.IMegazordListener");
                    setLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface("com.torlanex.kit.integration.IMegazordListener");
                reset();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.torlanex.kit.integration.IMegazordListener");
            // The boolean travels as an int, and any nonzero value is read as true, which matches
            // the 1 or 0 the Proxy writes.
            setEnabled(data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        static final class Proxy implements MegazordListener {
            /**
             * Fallback target for every Proxy method when transact reports that the code was not
             * handled; it is consulted only when not null.
             */
            public static MegazordListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public final void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torlanex.kit.integration.IMegazordListener");
                    data.writeInt(enabled ? 1 : 0);
                    // transact returns false when the remote did not handle code 1; in that case,
                    // if a default implementation is set, the call goes to it locally instead of
                    // reading a reply. Otherwise readException rethrows any exception the remote
                    // wrote into the reply.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setEnabled(enabled);
                    }
                } finally {
                    // Both Parcels are recycled in the finally block, so they are released even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setLevel(int level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torlanex.kit.integration.IMegazordListener");
                    data.writeInt(level);
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setLevel(level);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setMode(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torlanex.kit.integration.IMegazordListener");
                    data.writeInt(mode);
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setMode(mode);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torlanex.kit.integration.IMegazordListener");
                    // reset sends only the token, so the receiving side reads nothing after
                    // enforceInterface.
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().reset();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
