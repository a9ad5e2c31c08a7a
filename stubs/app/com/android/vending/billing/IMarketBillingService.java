/*
 * Stand-in for the market app's billing interface (its AIDL file is not served by any registry),
 * in the Java form that the AIDL compiler would give it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		private static final int TRANSACTION_SEND_BILLING_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind the binder; null for a null binder. */
		public static IMarketBillingService asInterface(final IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService)
				return (IMarketBillingService) local;
			// The proxy here is an anonymous class. The AIDL compiler emits a named Stub.Proxy,
			// which marshals the Bundle with a presence flag instead of writeBundle.
			return new IMarketBillingService() {
				public IBinder asBinder() {
					return binder;
				}

				public Bundle sendBillingRequest(Bundle request) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						data.writeBundle(request);
						binder.transact(TRANSACTION_SEND_BILLING_REQUEST, data, reply, 0);
						reply.readException();
						return reply.readBundle(getClass().getClassLoader());
					} finally {
						reply.recycle();
						data.recycle();
					}
				}
			};
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_SEND_BILLING_REQUEST)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			Bundle result = sendBillingRequest(data.readBundle(getClass().getClassLoader()));
			reply.writeNoException();
			reply.writeBundle(result);
			return true;
		}
	}
}
