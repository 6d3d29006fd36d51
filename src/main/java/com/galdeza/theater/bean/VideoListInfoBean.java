package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Live list shared by several endpoints. The start time sits in whichever of begin_time, beginTime
 * or create_time an endpoint fills, and the other two stay 0. isrecord and view_pass are strings.
 */
public class VideoListInfoBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public ArrayList<DataList> data_list;
        public Page page;
    }

    public static class Page implements Serializable {
        public int total;
    }

    public static class DataList implements Serializable {
        public String id;
        /** "0" = replay supported, "1" = not. */
        public String isrecord;
        public String live_name;
        public String live_cover_url;
        public String view_pass;
        /** 0 pre, 1 live, 2 replay, 5 ended. */
        public int live_status;
        /** 2 = paid ticket. */
        public int live_permit;
        public int subscrib_num;
        public int watch_num;
        public int cur_viewers;
        /** Start time in epoch ms; the list endpoints name it begin_time, beginTime or create_time. */
        public long begin_time;
        public long beginTime;
        public long create_time;
    }
}
