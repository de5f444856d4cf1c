/*
 * Google Play In-app Billing v3 interface, written out by hand because the project lacks the
 * IInAppBillingService.aidl file it was generated from. Only the two calls SubscribeDialog makes
 * are declared. Stub supports local (same-process) binders only: asInterface() returns the
 * interface a Stub attached to itself, and null for any other binder, since no cross-process
 * proxy is written here.
 *
 * Result Bundles:
 * - getBuyIntent: "RESPONSE_CODE" (int, 0 = OK, 7 = item already owned), "BUY_INTENT"
 *   (PendingIntent, present when RESPONSE_CODE is 0). The started purchase flow returns
 *   "RESPONSE_CODE", "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE" as result extras.
 * - getPurchases: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
 *   "INAPP_DATA_SIGNATURE_LIST" (parallel string lists) and "INAPP_CONTINUATION_TOKEN" (null
 *   when there are no more pages).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
