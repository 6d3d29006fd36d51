/*
 * Maps a list of intro entries, each holding optional text and an image URL. It is the shape
 * live_text_imgs is parsed into.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoIntroBean implements Serializable {
    public ArrayList<DataEntity> data;

    public static class DataEntity implements Serializable {
        /** Null for an image entry. */
        public String img_text;
        public String img_url;
    }
}
