/*
 * Empty class; its type alone is the message to receivers.
 */
package com.mirelio.application.events;

public class PaymentSuccessEvent {
}
