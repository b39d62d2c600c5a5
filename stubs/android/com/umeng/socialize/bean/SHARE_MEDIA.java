// Stand-in for the third-party sign-in and share service, which can't run here: the platforms it knows.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA("sina"), WEIXIN("weixin"), WEIXIN_CIRCLE("weixin_circle"), QZONE("qzone");

    private final String mName;

    SHARE_MEDIA(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
