// Stand-in for Umeng share (not served): no platform app is on this device unless a test gives
// that platform an account with setAccount.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class UMShareAPI {

    private static final UMShareAPI instance = new UMShareAPI();
    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new EnumMap<>(SHARE_MEDIA.class);
    private static final EnumSet<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);

    public static UMShareAPI get(Context context) {
        return instance;
    }

    // The account the platform's app signs in with (keys uid, name, iconurl, screen_name); null removes it.
    public static void setAccount(SHARE_MEDIA platform, Map<String, String> account) {
        accounts.put(platform, account);
    }

    public void setShareConfig(UMShareConfig config) {
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> account = accounts.get(platform);
        if (account == null) {
            listener.onError(platform, 0, new Throwable("The " + platform + " app is not installed on this device"));
            return;
        }
        authorized.add(platform);
        listener.onStart(platform);
        listener.onComplete(platform, 0, account);
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return authorized.contains(platform);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        authorized.remove(platform);
        if (listener != null) {
            listener.onComplete(platform, 0, null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
