/*
 * Generic list response: status code, request start time, a payload whose result has type T, and
 * an attached value of type A.
 */
package com.calnotix.livewp.bean;

/**
 * 请求列表数据
 */
public class RespInfo<T,A> {
    public long requestStartTime;
    public int code;
    public Data<T> data;
    public A attached;

    public static class Data<T>{
        public T result;
    }
}
