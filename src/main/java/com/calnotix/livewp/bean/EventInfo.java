/*
 * Describes one statistics event by creation time, module and description.
 */
package com.calnotix.livewp.bean;

/**
 * 统计事件信息
 */
public class EventInfo {
    public long createTime;// 创建时间
    public String module;// 模块
    public String content;// 事件描述
}
