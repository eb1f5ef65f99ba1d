/*
 * Plain request body for binding the account: display name, contact handles and gender, all set
 * once through the constructor.
 */
package com.calnotix.callkit.bean.user;

/**
 * Body of the bind request. gender: 0 unset, 1 male, 2 female.
 */
public class LoginInfo {
    public String name;
    public String mobile;
    public String wx;
    public String qq;
    public int gender;

    public LoginInfo(String name, String mobile, String wx, String qq, int gender) {
        this.name = name;
        this.mobile = mobile;
        this.wx = wx;
        this.qq = qq;
        this.gender = gender;
    }
}
