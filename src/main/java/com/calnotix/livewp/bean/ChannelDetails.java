/*
 * Extends channel info with a model name, its feed items, a brief with key, description and page
 * count, and a record total.
 */
package com.calnotix.livewp.bean;

/**
 * 频道详情
 */
public class ChannelDetails extends ChannelInfo {
    public String model;
    public FeedInfo[] modelData;
    public Brief modelItem;
    public static class Brief {
        public String key;
        public String desc;
        public int pages;// 页数
    }
    public int records;// 记录数目

}
