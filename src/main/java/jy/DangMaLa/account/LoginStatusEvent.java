/*
 * Wraps the UserInfo of a user who has just logged in, so whoever receives the event can read it
 * back.
 */
package jy.DangMaLa.account;

/**
 * 登录成功
 */
public class LoginStatusEvent {

    private final UserInfo mUserInfo;

    public LoginStatusEvent(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }
}
