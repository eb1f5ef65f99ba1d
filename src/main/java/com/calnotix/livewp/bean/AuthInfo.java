/*
 * Carries the mobile number, hashed password and verification code sent to the auth service. The
 * two-argument constructor leaves code null.
 */
package com.calnotix.livewp.bean;

/**
 * 帐号信息
 */
public class AuthInfo {
    public String mobile;
    public String pwd;
    public String code;

    public AuthInfo(String mobile, String pwd) {
        this(mobile, pwd,null);
    }

    public AuthInfo(String mobile, String pwd, String code) {
        this.mobile = mobile;
        this.pwd = pwd;
        this.code=code;
    }
}
