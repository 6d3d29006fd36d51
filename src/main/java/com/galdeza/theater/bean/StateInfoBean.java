package com.galdeza.theater.bean;

import java.io.Serializable;

/**
 * Generic status reply; a verification code counts as sent only when code equals "200".
 */
public class StateInfoBean implements Serializable {
    public String code;
    public String msg;
    /** Only the .action endpoints answer with resultCode ("01" = ok). */
    public String resultCode;
}
