/*
 * Holds a parsed membership response for one user: a code and message plus a single data entry
 * whose fields, status included, stay as strings for callers to compare.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;

public class VipUserInfo implements Serializable{
    public String msg;
    public String code;
    public DataEntity data;

    public static class DataEntity implements Serializable{
        public String id;
        public String userId;
        public String effectiveTime;
        public String price;
        public String status;
        public String times;
    }
}
