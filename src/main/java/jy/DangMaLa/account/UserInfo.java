/*
 * Plain data holder whose public field names match the keys of the user record. It has no logic;
 * the int flags keep the codes listed beside them.
 */
package jy.DangMaLa.account;

/**
 * 用户信息 (getUserInfo / login / reg / updateUserInfo 返回的 data)
 */
public class UserInfo {

    public int id;
    public String usertoken;
    public String username;
    public int avatar;
    /** 1: 第三方登录时新注册 */
    public int reg;
    /** 1: 预产期已过, 提示切换到宝宝阶段 */
    public int changestate;
    /** 0: 怀孕中, 1: 宝宝已出生 */
    public int babystate;
    /** 预产期或宝宝生日 yyyy-MM-dd */
    public String borndate;
    /** 宝宝性别 1: 女, 2: 男 */
    public int babysex;
    /** 喜欢的产品id, 逗号分隔 */
    public String liked = "";
    /** 已买的产品id, 逗号分隔 */
    public String bought = "";
}
