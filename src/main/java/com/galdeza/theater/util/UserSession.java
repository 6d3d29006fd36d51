/*
 * Keeps the logged-in user's data as one JSON string in preferences. Each read or write of a
 * single field parses that string again. Being logged in means the stored string is not empty.
 * Each setter parses, updates and saves the whole object. VIP and version fields are stored
 * outside it, under keys of their own.
 */
package com.galdeza.theater.util;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

// The login data is kept as the raw JSON of LoginInfoBean.data; VIP and version info have keys of their own.
public class UserSession {
    private static final String LOGIN_INFO = "login_info";

    /**
     * Expects the text of a JSON object, because get and set call getAsJsonObject on it.
     */
    public static void saveLoginInfo(String json) {
        PrefsStore.putString(LOGIN_INFO, json);
    }

    public static String getLoginInfo() {
        return PrefsStore.getString(LOGIN_INFO);
    }

    public static void clearLoginInfo() {
        PrefsStore.putString(LOGIN_INFO, "");
        // Logging out also blanks the VIP fields, since they are kept outside the login JSON.
        setVipInfo("", "", "");
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getLoginInfo());
    }

    private static String get(String key) {
        // Without a login, every field getter returns "" without parsing.
        if (!isLoggedIn()) {
            return "";
        }
        JsonElement value = JsonParser.parseString(getLoginInfo()).getAsJsonObject().get(key);
        // A missing or JSON-null field reads as "". Numbers and booleans come back as text, so an
        // id of 42 reads as "42".
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void set(String key, String value) {
        // Read-modify-write: the stored string is parsed again, so values saved by earlier set
        // calls are kept.
        JsonObject data = JsonParser.parseString(getLoginInfo()).getAsJsonObject();
        data.addProperty(key, value);
        saveLoginInfo(data.toString());
    }

    public static String getUserId() {
        return get("id");
    }

    public static String getMobile() {
        return get("mobile");
    }

    public static String getUserTitle() {
        String title = get("user_title");
        // Falls back to the mobile number when user_title is empty, while getNickName returns
        // user_title alone.
        return TextUtils.isEmpty(title) ? getMobile() : title;
    }

    public static String getNickName() {
        return get("user_title");
    }

    public static String getIconUrl() {
        return get("user_icon");
    }

    public static String getUserIconId() {
        return get("user_icon_id");
    }

    public static String getSex() {
        return get("sex");
    }

    public static String getBirth() {
        return get("birth");
    }

    /**
     * Four separate set calls, so the whole object is parsed and saved four times.
     */
    public static void updateProfile(String iconUrl, String userTitle, String sex, String birth) {
        set("user_icon", iconUrl);
        set("user_title", userTitle);
        set("sex", sex);
        set("birth", birth);
    }

    public static String getWxId() {
        return get("wx_id");
    }

    public static void setWxId(String id) {
        set("wx_id", id);
    }

    public static String getQqId() {
        return get("qq_id");
    }

    public static void setQqId(String id) {
        set("qq_id", id);
    }

    public static String getWbId() {
        return get("wb_id");
    }

    public static void setWbId(String id) {
        set("wb_id", id);
    }

    /**
     * Kept as strings under their own keys; clearLoginInfo blanks all three.
     */
    public static void setVipInfo(String endDate, String status, String times) {
        PrefsStore.putString("vip_end_time", endDate);
        PrefsStore.putString("vip_status", status);
        PrefsStore.putString("vip_count", times);
    }

    public static String getIsVip() {
        return PrefsStore.getString("vip_status");
    }

    public static String getVipEndTime() {
        return PrefsStore.getString("vip_end_time");
    }

    public static String getVipCount() {
        return PrefsStore.getString("vip_count");
    }

    /**
     * Stores the five version fields as given, each under its own key.
     */
    public static void saveVersionInfo(String name, String code, String url, String description, String forceUpdate) {
        PrefsStore.putString("version_name", name);
        PrefsStore.putString("version_code", code);
        PrefsStore.putString("version_url", url);
        PrefsStore.putString("version_description", description);
        PrefsStore.putString("version_force_update", forceUpdate);
    }

    public static String getVersionName() {
        return PrefsStore.getString("version_name");
    }

    public static String getVersionCode() {
        return PrefsStore.getString("version_code");
    }

    public static String getVersionUrl() {
        return PrefsStore.getString("version_url");
    }

    public static String getVersionDescription() {
        return PrefsStore.getString("version_description");
    }

    public static String getVersionForceUpdate() {
        return PrefsStore.getString("version_force_update");
    }
}
