/*
 * Stand-in for the interface of the Play billing service (com.android.vending), which no registry
 * serves: the three calls the app makes, each able to throw RemoteException, and
 * Stub.asInterface. StandInBillingService answers them.
 */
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

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * The service behind a binder of this process; null for any other binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            // An AIDL-generated Stub would wrap a remote binder in a proxy instead of giving null.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
