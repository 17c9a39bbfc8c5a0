// Stand-in for Google Play's in-app billing service interface (version 3): the calls the app makes,
// with a local-only Stub (no inter-process binding).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public abstract static class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {return (IInAppBillingService) obj;}

		@Override
		public IBinder asBinder() {return this;}
	}
}
