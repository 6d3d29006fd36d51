package com.galdeza.theater.bean;

import java.io.Serializable;

/**
 * Login and bind reply. BindPhoneActivity saves data as the session, and on failure shows msg, or
 * a fixed text when msg is null.
 */
public class LoginInfoBean implements Serializable {
    public String code;
    public String msg;
    public Data data;

    public static class Data implements Serializable {
        public String id;
        /** Empty for an account with no phone bound yet. */
        public String mobile;
        public String user_title;
        public String user_icon;
        /** Server save id of the avatar, sent back as "avatar" by /user/modify. */
        public String user_icon_id;
        /** "0" female, "1" male, "2" undisclosed. */
        public String sex;
        public String birth;
        /** Bound third-party ids, "" when unbound. */
        public String wx_id;
        public String qq_id;
        public String wb_id;
    }
}
