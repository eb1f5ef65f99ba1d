/*
 * Two public long counters with no behaviour attached.
 */
package com.calnotix.callkit.call.bean;

/**
 * Random calls left today and the balance.
 */
public class RandomInfo {
    public long limit;
    public long balance;
}
