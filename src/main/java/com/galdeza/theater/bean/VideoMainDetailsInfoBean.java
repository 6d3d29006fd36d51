package com.galdeza.theater.bean;

import java.io.Serializable;

/**
 * Live details, with an int code. It is Serializable because VideoRightFragment passes it in its
 * arguments bundle. begin_time is a long, but notifyBeginTime is text that can be null, so check
 * it before parsing.
 */
public class VideoMainDetailsInfoBean implements Serializable {
    public int code;
    public Data data;

    public static class Data implements Serializable {
        public String id;
        public String live_name;
        public String live_cover_url;
        public String share_url;
        /** 0 pre, 1 live, 2 replay, 5 ended. */
        public int live_status;
        /** 2 = paid ticket. */
        public int live_permit;
        public String view_pass;
        /** "1" = free for VIP members. */
        public String isMemberFree;
        /** Epoch ms. */
        public long begin_time;
        /** Epoch ms as text, may be null. */
        public String notifyBeginTime;
        public int play_count;
        public int appointCount;
        /** Spliced unquoted into the chat join message, so numeric. */
        public long roomId;
        public String wssUrl;
        public String play_m3u8_url;
        public String new_play_url;
        public String live_before_url;
        /** A JSON array held as a string; parsed as the data of VideoIntroBean. */
        public String live_text_imgs;
    }
}
