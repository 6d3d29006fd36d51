/*
 * Maps recommended videos: a code and a list of items with id, name, cover, duration text and
 * create_time as a long.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoCommendBean implements Serializable {
    public String code;
    public ArrayList<Item> data;

    public static class Item implements Serializable {
        public String id;
        public String video_name;
        public String cover_img;
        public String duration;
        public long create_time;
    }
}
