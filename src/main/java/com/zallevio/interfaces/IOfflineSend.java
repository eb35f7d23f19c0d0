package com.zallevio.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The offline companion app's packet service, bound by utils.Offline with the action of this interface's
 * name: while offline, CssSendPktThread hands it every packet, and Login has it send what it holds to the
 * server once the driver is back online. Binder interface in the form that AIDL gives: the companion app
 * implements Stub, the app calls it through asInterface.
 */
public interface IOfflineSend extends IInterface {

    /** Keeps one packet (its signature and its text); returns the packet's id, above 0 when it was kept. */
    long AddPacket(String sig, String packet) throws RemoteException;

    /** Sends the kept packets and media to the server; returns 0 when all went. */
    long Sync(String key, String host, int port, String ip, String mediaUrl) throws RemoteException;

    abstract class Stub extends Binder implements IOfflineSend {
        private static final String DESCRIPTOR = "com.zallevio.interfaces.IOfflineSend";
        static final int TRANSACTION_AddPacket = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_Sync = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOfflineSend asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOfflineSend)
                return (IOfflineSend) local;
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long result;
            if (code == TRANSACTION_AddPacket) {
                data.enforceInterface(DESCRIPTOR);
                result = AddPacket(data.readString(), data.readString());
            } else if (code == TRANSACTION_Sync) {
                data.enforceInterface(DESCRIPTOR);
                result = Sync(data.readString(), data.readString(), data.readInt(), data.readString(), data.readString());
            } else {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeLong(result);
            return true;
        }

        private static class Proxy implements IOfflineSend {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public long AddPacket(String sig, String packet) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(sig);
                data.writeString(packet);
                return call(TRANSACTION_AddPacket, data);
            }

            public long Sync(String key, String host, int port, String ip, String mediaUrl) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(key);
                data.writeString(host);
                data.writeInt(port);
                data.writeString(ip);
                data.writeString(mediaUrl);
                return call(TRANSACTION_Sync, data);
            }

            private long call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
