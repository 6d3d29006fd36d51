/*
 * Maps collected videos with a numeric code. Each entry has an id, a name, a cover, a duration as
 * text, a long createTime and an isChoose flag.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoCollectInfoBean implements Serializable {
    public int code;
    public ArrayList<DataList> data;

    public static class DataList implements Serializable {
        public String id;
        public String vodName;
        public String vodCoverUrl;
        public String duration;
        public long createTime;
        public boolean isChoose;
    }
}
