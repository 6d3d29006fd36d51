package com.galdeza.theater.event;

// Extends LoginSuccessEvent so a phone login also closes the login popup and panel and refreshes Me.
public class LoginEvent extends LoginSuccessEvent {
}
