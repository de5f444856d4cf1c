/*
 * Holds no data, so receivers can only react to its type.
 */
package com.mirelio.application.events;

public class ResetPasswordSuccessEvent {
}
