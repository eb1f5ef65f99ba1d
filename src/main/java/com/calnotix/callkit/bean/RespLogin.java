/*
 * Response envelope with the same code and message fields as RespInfo.
 */
package com.calnotix.callkit.bean;

/**
 * Response whose payload is data itself, not data.result.
 */
public class RespLogin<T, A> {
    public int code;
    public String message;
    public T data;
    public A attached;
}
