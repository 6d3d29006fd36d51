/*
 * Empty marker event; EventBus subscribers match on its type alone.
 */
package com.galdeza.theater.event;

public class AppointEvent {
}
