/*
 * Maps a reply whose data holds a list of sub-types, each made of an id and a display name.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NavInfoDetailsBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public ArrayList<List> subTypes;
    }

    public static class List implements Serializable {
        public String id;
        public String name;
    }
}
