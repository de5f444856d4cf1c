/*
 * Wraps a list of Payment objects and adds two helpers that read from it; the list itself is
 * stored without copying.
 */
package com.mirelio.application.events;

import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Payment;

public class PaymentHistoryEvent {

    private final List<Payment> mPayments;

    public PaymentHistoryEvent(List<Payment> payments) {
        this.mPayments = payments;
    }

    //helper methods
    public int getPaymentCount() {
        // Delegates to the list, so a null list makes this helper and getDateFromFirstPayment
        // throw NullPointerException.
        return mPayments.size();
    }

    public Date getDateFromFirstPayment() {
        // Reads the expiration of the payment at index 0. An empty list throws
        // IndexOutOfBoundsException, so check getPaymentCount first.
        return mPayments.get(0).getExpiration();
    }

    //getters
    public List<Payment> getPayments() {
        return mPayments;
    }



}
