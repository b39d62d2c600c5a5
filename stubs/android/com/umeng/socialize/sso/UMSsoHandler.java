// Stand-in for the third-party sign-in and share service, which can't run here: the SSO result handler.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

    /**
     * Does nothing here, unlike the real handler, which completes single sign-on from the returned
     * result.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
