package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Banner reply, with status in resultCode. Read type before key, since type decides whether key is
 * an id or a URL.
 */
public class MainViewpageBean implements Serializable {
    public String resultCode;
    public String resultMsg;
    public Params params;

    public static class Params implements Serializable {
        public ArrayList<DataList> list;
    }

    public static class DataList implements Serializable {
        public String imageUrl;
        /** 0 = live (key is its id), 1 = web page (key is its URL). */
        public int type;
        public String key;
    }
}
