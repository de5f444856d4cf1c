/*
 * Marker event with no data; its type alone is the message.
 */
package com.mirelio.application.events;

public class ActiveInternetConnectionEvent {
}
