/*
 * Maps a list of module items, each with a picture, a link, a title and a numeric type that tells
 * how the link is meant.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NavModuleItemsBean implements Serializable {
    public String code;
    public ArrayList<List> data;

    public static class List implements Serializable {
        public String pic;
        public String link;
        public String title;
        /** 1 vod, 2 web page. */
        public int type;
    }
}
