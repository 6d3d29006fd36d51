/*
 * Maps one page of video comments, where total counts all of them. The like count and the liked
 * state are text, while createTime is a long.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoCommentListBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public ArrayList<List> list;
        public int total;
    }

    public static class List implements Serializable {
        public String id;
        public String vodId;
        public String name;
        public String content;
        public String file_url;
        public String liked_num;
        public String is_liked;
        public long createTime;
    }
}
