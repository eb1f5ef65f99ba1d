/*
 * Describes an available app update: version, download address, description, a force flag and
 * update time.
 */
package com.calnotix.livewp.bean;

/**
 * 版本更新信息
 */
public class VersionInfo {
    public  String version;// 版本
    public String url;// 下载地址
    public  String desc;// 描述
    public boolean force;// 强制更新
    public long time;// 更新时间
}
