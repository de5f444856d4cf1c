/*
 * Wraps one Payment object, stored in a final field at construction and returned by getPayment.
 * Null is accepted.
 */
package com.mirelio.application.events;

import jp.co.prirevia.manabook.api.models.Payment;

public class PaymentCancelEvent {
    private final Payment mPayment;

    public PaymentCancelEvent(Payment mPayment) {
        this.mPayment = mPayment;
    }

    public Payment getPayment() {
        return mPayment;
    }
}
