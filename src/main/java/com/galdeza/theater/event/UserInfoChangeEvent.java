package com.galdeza.theater.event;

// Extends UserStateEvent so MeFragment shows the edited profile.
public class UserInfoChangeEvent extends UserStateEvent {
}
