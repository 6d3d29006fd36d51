// Stand-in for Umeng share (not served): settings that only the real sign-in service reads, so
// they change nothing here.
package com.umeng.socialize;

public class UMShareConfig {

    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        return this;
    }

    public UMShareConfig setSinaAuthType(int type) {
        return this;
    }
}
