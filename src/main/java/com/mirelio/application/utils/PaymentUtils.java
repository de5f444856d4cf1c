package com.mirelio.application.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.mirelio.application.R;
import com.mirelio.application.dialogs.ChildModeDialog;
import com.mirelio.application.dialogs.SubscribeDialog;

import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Payment;

/**
 * The subscription state of the account and the pay-wall dialogs.
 */
public class PaymentUtils {

    private static final String TAG = PaymentUtils.class.getSimpleName();

    private PaymentUtils() {}

    /**
     * The payment that currently gives access: an active one that has not expired. A payment
     * without expiration (the endless purchase) wins; otherwise the one that lasts longest.
     *
     * @return that payment, or null when none gives access
     */
    public static Payment getLastPaymentActivePayment(List<Payment> payments) {
        if (payments == null) {
            return null;
        }
        Date now = new Date();
        Payment lastPayment = null;
        for (Payment payment : payments) {
            if (payment == null || !payment.isActive()) {
                continue;
            }
            Date expiration = payment.getExpiration();
            if (expiration == null) {
                return payment;
            }
            if (expiration.before(now)) {
                continue;
            }
            if (lastPayment == null || expiration.after(lastPayment.getExpiration())) {
                lastPayment = payment;
            }
        }
        return lastPayment;
    }

    /**
     * The pay-wall for a parent: the subscription dialog, which cannot be closed.
     */
    public static void showPaymentDialog(FragmentActivity activity) {
        App.showSubscribeDialog(activity, false);
    }

    /**
     * The pay-wall in child mode: no purchase, only a notice that asks for a grown-up, who gets
     * through the parent gate to the subscription dialog.
     */
    public static void showTrialChildDialog(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(TrialChildDialog.TAG) != null
                || fm.findFragmentByTag(SubscribeDialog.TAG) != null
                || fm.findFragmentByTag(ChildModeDialog.class.getSimpleName()) != null) {
            return;
        }
        Log.d(TAG, "No active payment in child mode, asking for a grown-up");
        new TrialChildDialog().show(fm, TrialChildDialog.TAG);
    }

    /**
     * Closes the subscription dialog, e.g. after a purchase failed.
     */
    public static void hidePaymentDialog(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SubscribeDialog.TAG);
        if (dialog != null) {
            // The purchase result arrives before onResume, possibly after the state was saved
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * A purchase as Google Play returns it: its INAPP_PURCHASE_DATA JSON and its signature.
     */
    public static class Subscription {

        private final String mSku;
        private final String mSignature;
        private final String mPurchaseData;

        public Subscription(String sku, String signature, String purchaseData) {
            mSku = sku;
            mSignature = signature;
            mPurchaseData = purchaseData;
        }

        /**
         * The purchase data, sent to the server as the "response" of the payment.
         */
        public String getResponse() {
            return mPurchaseData;
        }

        public String getSignature() {
            return mSignature;
        }

        @Override
        public String toString() {
            return "Subscription " + mSku;
        }
    }

    /**
     * The child-mode notice. Its button opens the parent gate; once a grown-up passes it the
     * app is in parent mode and the payment check shows the subscription dialog.
     */
    public static class TrialChildDialog extends DialogFragment {

        public static final String TAG = TrialChildDialog.class.getSimpleName();

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                    .setTitle(R.string.trial_child_title)
                    .setMessage(R.string.trial_child_message)
                    .setPositiveButton(R.string.trial_child_grown_up_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showParentGate();
                        }
                    })
                    .create();
        }

        private void showParentGate() {
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            String gateTag = ChildModeDialog.class.getSimpleName();
            if (fm.findFragmentByTag(gateTag) != null) {
                return;
            }
            ChildModeDialog gate = new ChildModeDialog();
            gate.setFromParentZone(false);
            gate.show(fm, gateTag);
        }
    }
}
