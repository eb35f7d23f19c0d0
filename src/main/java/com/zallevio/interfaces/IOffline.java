package com.zallevio.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The offline companion app's control service, bound by utils.Offline with the action of this interface's
 * name. Binder interface in the form that AIDL gives: the companion app implements Stub, the app calls it
 * through asInterface.
 */
public interface IOffline extends IInterface {

    /** The companion app's process id, so that the app can end it when it leaves offline mode. */
    int getPid() throws RemoteException;

    abstract class Stub extends Binder implements IOffline {
        private static final String DESCRIPTOR = "com.zallevio.interfaces.IOffline";
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOffline asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOffline)
                return (IOffline) local;
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getPid)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int pid = getPid();
            reply.writeNoException();
            reply.writeInt(pid);
            return true;
        }

        private static class Proxy implements IOffline {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public int getPid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPid, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
