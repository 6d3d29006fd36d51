/*
 * Maps a reply with a text code whose data holds one boolean value.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class SWStateBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public boolean value;
    }
}
