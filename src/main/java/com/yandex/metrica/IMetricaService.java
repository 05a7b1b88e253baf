/*
 * Binder plumbing in the AIDL layout. Stub is the service side: its onTransact unpacks a Bundle
 * and calls reportData. Proxy is the client side: it marshals the Bundle into a Parcel and sends
 * it with transact. Both sides must agree on DESCRIPTOR, the transaction code and the presence
 * flag written before the bundle.
 */
package com.yandex.metrica;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The analytics service's binder interface, written by hand: one call, reportData.
 */
interface IMetricaService extends IInterface {

    void reportData(Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IMetricaService {
        static final String DESCRIPTOR = "com.yandex.metrica.IMetricaService";
        static final int TRANSACTION_REPORT_DATA = IBinder.FIRST_CALL_TRANSACTION;

        Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        static IMetricaService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process, the binder is the Stub itself, so calls go straight to it
            // without parcelling. Otherwise a Proxy wraps the remote binder.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMetricaService) {
                return (IMetricaService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_REPORT_DATA) {
                data.enforceInterface(DESCRIPTOR);
                // An int flag precedes the bundle: nonzero means a bundle follows, and zero means
                // null. This must mirror the writes in Proxy.reportData.
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                reportData(bundle);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IMetricaService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void reportData(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so the caller blocks until the service
                    // side has replied.
                    mRemote.transact(TRANSACTION_REPORT_DATA, data, reply, 0);
                    // Reads the status written by writeNoException on the service side; a failure
                    // status would be rethrown here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
