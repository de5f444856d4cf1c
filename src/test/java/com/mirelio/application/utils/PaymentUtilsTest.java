/*
 * Checks how PaymentUtils.getLastPaymentActivePayment chooses the active payment among payments
 * built from JSON shaped as the backend sends them. Null, an empty list and a list with no active,
 * unexpired payment all give null. An active payment with no expiry wins over dated ones, and
 * among dated ones the latest expiry wins.
 */
package com.mirelio.application.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;

import jp.co.prirevia.manabook.api.converter.ManabookMapper;
import jp.co.prirevia.manabook.api.models.Payment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Which payment the subscription check counts as the account's active one.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentUtilsTest {

    @Test
    public void theActivePaymentIsTheEndlessOneOrTheOneThatLastsLongest() throws Exception {
        // Still flagged active but ended two days ago, so it must be passed over.
        Payment expired = payment(true, -2);
        // Has the furthest date of all but is not active.
        Payment cancelled = payment(false, 300);
        Payment monthly = payment(true, 20);
        Payment yearly = payment(true, 200);
        Payment endless = payment(true, null);

        assertNull(PaymentUtils.getLastPaymentActivePayment(null));
        assertNull(PaymentUtils.getLastPaymentActivePayment(Collections.<Payment>emptyList()));
        assertNull(PaymentUtils.getLastPaymentActivePayment(Arrays.asList(expired, cancelled)));
        // At 200 days, yearly outlasts monthly's 20 whatever order the list is in.
        assertSame(yearly, PaymentUtils.getLastPaymentActivePayment(Arrays.asList(monthly, expired, yearly, cancelled)));
        // No expiry beats even the yearly one.
        assertSame(endless, PaymentUtils.getLastPaymentActivePayment(Arrays.asList(yearly, endless, monthly)));
    }

    /** A payment as the backend sends it, expiring in the given days (null: never) */
    private static Payment payment(boolean active, Integer days) throws Exception {
        // A day count becomes a quoted ISO-8601 instant, e.g. 20 gives now plus 20 days; null
        // becomes the JSON null literal, which stands for a payment that never expires.
        String expires = days == null ? "null" : "\"" + Instant.now().plus(Duration.ofDays(days)) + "\"";
        return new ManabookMapper().readValue("{\"active\":" + active + ",\"expires_at\":" + expires + "}", Payment.class);
    }
}
