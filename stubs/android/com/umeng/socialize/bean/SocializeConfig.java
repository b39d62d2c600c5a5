// Stand-in for the third-party sign-in and share service, which can't run here: its settings; no SSO handler is installed.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    /**
     * Always null; Umeng returns registered handlers.
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
