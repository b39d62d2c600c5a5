// Stand-in for the third-party sign-in and share service, which can't run here.
// Sign-in reports that no sign-in service is available; a share is recorded in sPosted and reported done.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

    /** Every share posted: keys platform, title, text, url, pic. */
    public static final List<Map<String, String>> sPosted = new ArrayList<Map<String, String>>();

    private final SocializeConfig mConfig = new SocializeConfig();

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        // Fails at once, unlike the real service, which runs the platform's authorization.
        listener.onError(new SocializeException(), platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        // Always status -1 and no data, unlike the real service, which returns the platform's user
        // info.
        listener.onComplete(-1, null);
    }

    public void postShare(Context context, SHARE_MEDIA platform, String title, String text, String url, String pic,
                          SocializeListeners.SnsPostListener listener) {
        Map<String, String> post = new HashMap<String, String>();
        post.put("platform", platform.toString());
        post.put("title", title);
        post.put("text", text);
        post.put("url", url);
        post.put("pic", pic);
        sPosted.add(post);
        if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, 200);
        }
    }
}
