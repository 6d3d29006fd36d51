/*
 * Maps the app version reply. Every field of data is text, including the version code and the
 * force-update flag, so a reader has to parse or compare strings.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class VersionInfoBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public String android_version;
        /** Parsed with Integer.parseInt and compared with the installed versionCode. */
        public String android_version_code;
        public String android_url;
        public String android_tips;
        public String android_force_update;
    }
}
