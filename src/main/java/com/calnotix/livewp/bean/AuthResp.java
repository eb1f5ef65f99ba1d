/*
 * Wraps an auth reply: a typed payload plus status code, message and request start time.
 */
package com.calnotix.livewp.bean;

/**
 * 注册/登录
 */
public class AuthResp<T> {
    public T data;
    public long requestStartTime;
    public int code;
    public String message;
}
