/*
 * Retrofit description of the account endpoints: auth-code requests, login, registration, password
 * reset and an anonymous device token. API is the single shared implementation that HttpContext
 * builds against the login host. Every method returns an RxJava Observable of an AuthResp that
 * carries the payload type shown.
 */
package com.calnotix.livewp.http;

import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.livewp.bean.AuthInfo;
import com.calnotix.livewp.bean.AuthResp;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 用户鉴权接口
 */
@SuppressWarnings({"RedundantThrows", "WeakerAccess", "unused"})
public interface AuthService
{
    // Initialized on first access to API. The base URL has no path, so paths with and without a
    // leading slash resolve to the same address.
    static final AuthService API = HttpContext.createService("https://login.example", AuthService.class);

    /**
     * 发送短信验证码
     * @param check        是否要校验手机号码是否已注册,true表示需要校验
     */
    @GET("v1/basic/authcode")
    Observable<AuthResp<Boolean>> fetchAuthCode(@Query("mobile") String mobile, @Query("check") boolean check);

    /**
     * 使用手机和验证码登录
     * @param authInfo     用户认证数据
     */
    @POST("/v1/user/login")
    Observable<AuthResp<UserInfo>> login(@Body AuthInfo authInfo);

    /**
     * 使用手机和验证码注册用户
     * @param authInfo     用户认证数据
     */
    @POST("/v1/user/register")
    Observable<AuthResp<UserInfo>> register(@Body AuthInfo authInfo);

    /**
     * 重置登录密码
     * @param authInfo     用户认证数据
     */
    @POST("v1/auth/renew")
    Observable<AuthResp<UserInfo>> resetPassword(@Body AuthInfo authInfo);

    /**
     * 获取匿名鉴权码
     */
    @POST("/v1/user/register/device")
    Observable<AuthResp<UserInfo>> getAuthToken();
}
