package com.galdeza.theater.event;

// Extends UserStateEvent so MeFragment shows the logged-out state.
public class LogoutEvent extends UserStateEvent {
}
