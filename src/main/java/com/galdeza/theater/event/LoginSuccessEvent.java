package com.galdeza.theater.event;

// Extends UserStateEvent so MeFragment refreshes after a third-party login.
public class LoginSuccessEvent extends UserStateEvent {
}
