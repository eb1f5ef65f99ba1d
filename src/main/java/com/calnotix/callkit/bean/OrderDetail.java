/*
 * Plain data holder filled from the server's list of account records.
 */
package com.calnotix.callkit.bean;

/**
 * An account record; target_time is the paging cursor.
 */
public class OrderDetail {
    public long target_time;
    public long publish_time;
    public long fee_reward;
    public String style_desc;
    public String trade_title;
}
