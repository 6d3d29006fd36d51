/*
 * Maps watch history, where data.data is the list and totalCount the overall count. Each entry
 * carries its own id next to vodId, keeps watched seconds and duration as text, and has an
 * isChoose flag.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideohIstoryInfoBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public ArrayList<DataList> data;
        public int totalCount;
    }

    public static class DataList implements Serializable {
        public String id;
        public String vodId;
        public String vodName;
        public String vodCoverUrl;
        /** Seconds watched, as text. */
        public String watchs;
        public String duration;
        public boolean isChoose;
    }
}
