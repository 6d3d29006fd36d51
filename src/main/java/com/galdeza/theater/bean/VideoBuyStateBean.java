package com.galdeza.theater.bean;

import java.io.Serializable;

/**
 * Ticket ownership reply; params is an untyped Object, and whether it is null carries the answer.
 */
public class VideoBuyStateBean implements Serializable {
    public String resultCode;
    /** Non-null with resultCode "01" = ticket owned. */
    public Object params;
}
