/*
 * Maps a video detail reply: name, text and cover, m3u8 plus 720 and 480 play URLs, a share URL,
 * an integer favorite flag, and watchs held as a double.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class VideoDitailsInfoBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public String id;
        public String vodName;
        public String vodText;
        public String vodCoverUrl;
        public String playM3u8Url;
        public String video_url720;
        public String video_url480;
        public String share_url;
        public int isFavorite;
        public double watchs;
    }
}
