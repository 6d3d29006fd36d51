/*
 * Maps a payment status reply whose code and data are both text.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class StateInfoPayBean implements Serializable {
    public String code;
    /** "1" = paid. */
    public String data;
}
