package com.galdeza.theater.event;

// Extends AppointChangeEvent so the home list reloads its appointments after a booking.
public class AppointEvent extends AppointChangeEvent {
}
