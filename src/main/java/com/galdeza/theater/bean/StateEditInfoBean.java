/*
 * Maps a reply with a numeric status code and a message.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class StateEditInfoBean implements Serializable {
    public int code;
    public String msg;
}
