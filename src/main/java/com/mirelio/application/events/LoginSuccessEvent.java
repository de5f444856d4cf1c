/*
 * Empty class; receivers can only react to its type.
 */
package com.mirelio.application.events;

public class LoginSuccessEvent {
}
