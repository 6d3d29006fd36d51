/*
 * Maps a reply holding a numeric code and a single boolean in data.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class CollectStateInfoBean implements Serializable {
    public int code;
    public boolean data;
}
