/*
 * Stand-in for the box's system service interface (a device's, not this app's), shaped as the AIDL
 * compiler gives it, with only the calls the app makes.
 */
package com.fonsview.sitv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Declares the box queries and their Binder plumbing: asInterface hands back the local object when
 * the binder lives in this process and otherwise wraps it in Proxy, which writes the descriptor,
 * sends the call's code and reads back the string or int that onTransact wrote.
 */
public interface ISitvService extends IInterface {

    String getBoxMac() throws RemoteException;

    int getBoxLanague() throws RemoteException;

    String getBoxModel() throws RemoteException;

    abstract class Stub extends Binder implements ISitvService {
        private static final String DESCRIPTOR = "com.fonsview.sitv.ISitvService";
        static final int TRANSACTION_getBoxMac = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBoxLanague = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBoxModel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISitvService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISitvService) {
                return (ISitvService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_getBoxMac || code > TRANSACTION_getBoxModel) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            if (code == TRANSACTION_getBoxLanague) {
                reply.writeInt(getBoxLanague());
            } else {
                reply.writeString(code == TRANSACTION_getBoxMac ? getBoxMac() : getBoxModel());
            }
            return true;
        }

        private static class Proxy implements ISitvService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getBoxMac() throws RemoteException {
                Parcel reply = call(TRANSACTION_getBoxMac);
                String str = reply.readString();
                reply.recycle();
                return str;
            }

            @Override
            public int getBoxLanague() throws RemoteException {
                Parcel reply = call(TRANSACTION_getBoxLanague);
                int n = reply.readInt();
                reply.recycle();
                return n;
            }

            @Override
            public String getBoxModel() throws RemoteException {
                Parcel reply = call(TRANSACTION_getBoxModel);
                String str = reply.readString();
                reply.recycle();
                return str;
            }
        }
    }
}
