/*
 * Empty class; only its type carries meaning for whoever receives it.
 */
package com.mirelio.application.events;

public class ContentGroupErrorEvent {
}
