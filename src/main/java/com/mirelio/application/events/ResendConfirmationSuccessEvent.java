/*
 * Empty class whose type alone carries meaning for receivers.
 */
package com.mirelio.application.events;

public class ResendConfirmationSuccessEvent {
}
