/*
 * Maps an upload reply whose data gives a display URL and a save id.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class UploadHeaderBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public String show_url;
        public String save_id;
    }
}
