/*
 * Maps a text code and a list of modules known only by id.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NavModulesBean implements Serializable {
    public String code;
    public ArrayList<Item> data;

    public static class Item implements Serializable {
        public String id;
    }
}
