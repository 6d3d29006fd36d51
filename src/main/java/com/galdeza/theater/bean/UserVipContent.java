/*
 * Maps one page of member content, with page.total for all pages. Each entry names a live by id,
 * name and cover. createTime is a boxed Long, so it can be null and needs a check before unboxing.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class UserVipContent implements Serializable {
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
        public String liveId;
        public String liveName;
        public String liveCoverUrl;
        public Long createTime;
    }
}
