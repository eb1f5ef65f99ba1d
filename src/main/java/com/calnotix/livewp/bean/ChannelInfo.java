/*
 * A plain holder for one channel, filled from the channel list JSON.
 */
package com.calnotix.livewp.bean;

/**
 * A channel: key is the category the lists are read by, name its tab title
 */
public class ChannelInfo {
    public String key;
    public String name;
}
