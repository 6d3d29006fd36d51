/*
 * Maps the video type tabs; each has an id, a name, a search type, a link, and a numeric type
 * choosing page or list.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoTypeInfoBean implements Serializable {
    public String code;
    public ArrayList<DataList> data;

    public static class DataList implements Serializable {
        public String id;
        public String navName;
        public String searchType;
        public String link;
        /** 1 web page, 2 video list. */
        public int type;
    }
}
