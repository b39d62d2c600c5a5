/*
 * Wraps the updated UserInfo for whoever receives the change event; it only stores the record and
 * returns it.
 */
package jy.DangMaLa.account;

/**
 * 个人信息已修改
 */
public class UserInfoChangeEvent {

    private final UserInfo mUserInfo;

    public UserInfoChangeEvent(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }
}
