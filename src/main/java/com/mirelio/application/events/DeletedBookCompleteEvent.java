/*
 * Holds no fields or methods, so its type alone is the message.
 */
package com.mirelio.application.events;

public class DeletedBookCompleteEvent {
}
