/*
 * Stand-in for the Google Play billing service, for hosts without the Play Store (a JVM, an
 * emulator without Play). It is a local IInAppBillingService.Stub, so it can be returned as the
 * IBinder of the "com.android.vending.billing.InAppBillingService.BIND" service connection.
 *
 * It answers as Play would for an account that has bought nothing: getPurchases lists nothing
 * and getBuyIntent refuses (RESPONSE_CODE 4, item unavailable, no BUY_INTENT). Purchases exist
 * only when a test hands them over with addPurchase(); from then on getPurchases lists them under
 * their item type, and getBuyIntent for their sku returns RESPONSE_CODE 0 and a BUY_INTENT whose
 * Intent carries the extras the purchase flow returns to onActivityResult ("RESPONSE_CODE" 0,
 * "INAPP_PURCHASE_DATA", "INAPP_DATA_SIGNATURE"). clear() forgets them again.
 *
 * Requests with an API version other than 3 get RESPONSE_CODE 3 (billing unavailable); requests
 * naming another package than the context's, or an item type other than "subs"/"inapp", get 5
 * (developer error).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "BillingServiceStandIn";

    private static final int API_VERSION = 3;

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String ITEM_TYPE_INAPP = "inapp";

    /** Action of the Intent inside BUY_INTENT; nothing handles it, a host delivers it as a result. */
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    /** Purchases handed over by tests, by item type and then sku, in the order they were added. */
    private static final Map<String, Map<String, Purchase>> sPurchases = new LinkedHashMap<>();

    private final Context mContext;

    public BillingServiceStandIn(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Record a purchase, as Play would after the user bought it. Only tests call this.
     *
     * @param itemType     "subs" or "inapp"
     * @param sku          the product id
     * @param purchaseData the purchase JSON Play returns (INAPP_PURCHASE_DATA)
     * @param signature    its signature (INAPP_DATA_SIGNATURE)
     */
    public static void addPurchase(String itemType, String sku, String purchaseData, String signature) {
        if (!ITEM_TYPE_SUBS.equals(itemType) && !ITEM_TYPE_INAPP.equals(itemType)) {
            throw new IllegalArgumentException("Unknown item type " + itemType);
        }
        if (sku == null || purchaseData == null || signature == null) {
            throw new NullPointerException();
        }
        synchronized (sPurchases) {
            Map<String, Purchase> purchases = sPurchases.get(itemType);
            if (purchases == null) {
                purchases = new LinkedHashMap<>();
                sPurchases.put(itemType, purchases);
            }
            purchases.put(sku, new Purchase(purchaseData, signature));
        }
    }

    /** Forget every purchase handed over by addPurchase. */
    public static void clear() {
        synchronized (sPurchases) {
            sPurchases.clear();
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        int response = checkRequest(apiVersion, packageName, type);
        if (response == BILLING_RESPONSE_RESULT_OK && sku == null) {
            response = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            result.putInt("RESPONSE_CODE", response);
            return result;
        }

        Purchase purchase = findPurchase(type, sku);
        if (purchase == null) {
            Log.d(TAG, "getBuyIntent " + sku + ": not for sale here");
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        Intent purchaseResult = new Intent(ACTION_PURCHASE);
        purchaseResult.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        purchaseResult.putExtra("INAPP_PURCHASE_DATA", purchase.mData);
        purchaseResult.putExtra("INAPP_DATA_SIGNATURE", purchase.mSignature);
        PendingIntent buyIntent = PendingIntent.getActivity(mContext, (type + "/" + sku).hashCode(), purchaseResult,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d(TAG, "getBuyIntent " + sku + ": OK");
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT", buyIntent);
        return result;
    }

    /**
     * All purchases of the type fit in one page: the continuation token in the answer is always
     * null, and a request that passes a token gets the (empty) rest.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        int response = checkRequest(apiVersion, packageName, type);
        result.putInt("RESPONSE_CODE", response);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return result;
        }

        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (continuationToken == null) {
            synchronized (sPurchases) {
                Map<String, Purchase> purchases = sPurchases.get(type);
                if (purchases != null) {
                    for (Map.Entry<String, Purchase> entry : purchases.entrySet()) {
                        skus.add(entry.getKey());
                        data.add(entry.getValue().mData);
                        signatures.add(entry.getValue().mSignature);
                    }
                }
            }
        }
        Log.d(TAG, "getPurchases " + type + ": " + skus);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    private int checkRequest(int apiVersion, String packageName, String type) {
        if (apiVersion != API_VERSION) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        if (!mContext.getPackageName().equals(packageName)
                || (!ITEM_TYPE_SUBS.equals(type) && !ITEM_TYPE_INAPP.equals(type))) {
            return BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static Purchase findPurchase(String type, String sku) {
        synchronized (sPurchases) {
            Map<String, Purchase> purchases = sPurchases.get(type);
            return purchases == null ? null : purchases.get(sku);
        }
    }

    private static class Purchase {
        private final String mData;
        private final String mSignature;

        Purchase(String data, String signature) {
            mData = data;
            mSignature = signature;
        }
    }
}
