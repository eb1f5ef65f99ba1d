/*
 * Generic response envelope: T is the payload type, and A is the type of the extra attached field.
 */
package com.calnotix.callkit.bean;

/**
 * Server response: the payload is in data.result; requestStartTime is the server time.
 */
public class RespInfo<T, A> {
    public long requestStartTime;
    public int code;
    public String message;
    public Data<T> data;
    public A attached;

    public static class Data<T> {
        public T result;
    }
}
