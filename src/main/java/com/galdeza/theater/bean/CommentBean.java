/*
 * Maps one chat socket message wrapped in sys; cmd tells its kind. The like count can arrive on
 * sys itself or inside its data object, which also carries the message body and the viewer total.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class CommentBean implements Serializable {
    public Sys sys;

    public static class Sys implements Serializable {
        /** 1001 join / viewer count, 1004 chat, 1055 like. */
        public int cmd;
        public String msg;
        public String nickName;
        public String imgUrl;
        public int likeTheLive;
        public SysData data;
    }

    public static class SysData implements Serializable {
        public String msgbody;
        public int likeTheLive;
        public int total_views;
    }
}
