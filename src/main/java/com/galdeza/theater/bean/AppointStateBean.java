/*
 * Maps an appointment reply into a text status code and a text data flag.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class AppointStateBean implements Serializable {
    /** "200" ok, "412" already appointed. */
    public String code;
    /** "1" = appointed. */
    public String data;
}
