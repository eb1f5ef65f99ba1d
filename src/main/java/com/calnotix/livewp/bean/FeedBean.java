/*
 * Groups the feed items of one category into a hot list and a full list.
 */
package com.calnotix.livewp.bean;

import java.util.List;

/**
 * "hot":热门推荐  "data":全部列表
 */
public class FeedBean {
    public String category;
    public List<FeedInfo> data;
    public List<FeedInfo> hot;
}
