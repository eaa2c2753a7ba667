// Stand-in: a plain stand-in for the Play store's in-app billing service interface (AIDL, API
// version 3), an SDK/service that can't be had here. Only the members the app calls. There is no
// store app to bind to, so Stub.asInterface hands back BillingServiceStandIn, which answers unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind a bound binder: a local implementation if the binder carries one,
		 * else (no store app here) the stand-in store.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin instanceof IInAppBillingService)
					return (IInAppBillingService) iin;
			}
			return BillingServiceStandIn.getInstance();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
