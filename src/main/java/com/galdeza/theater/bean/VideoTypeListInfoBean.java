/*
 * Maps one page of videos in a type, with total for all pages. Each video has a vertical and a
 * regular cover and a duration; VideoHistoryListBean reuses this entry type.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoTypeListInfoBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public ArrayList<DataList> list;
        public int total;
    }

    public static class DataList implements Serializable {
        public String id;
        public String video_name;
        public String vertical_cover_img;
        public String cover_img;
        /** Seconds as text. */
        public String duration;
    }
}
