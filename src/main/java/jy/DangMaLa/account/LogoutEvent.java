package jy.DangMaLa.account;

/**
 * 退出登录
 */
public class LogoutEvent {
}
