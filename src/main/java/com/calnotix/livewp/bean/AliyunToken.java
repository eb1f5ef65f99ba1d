/*
 * Holds the access keys, security token, endpoint and bucket needed for an upload, with expiry
 * given both as text and as a number.
 */
package com.calnotix.livewp.bean;

/**
 * OSS 秘钥信息
 */
public class AliyunToken {
    public String expiration;// 过期时间
    public String access_key_id;// 访问密钥ID
    public String access_key_secret;// 访问秘钥
    public String token;// 安全令牌
    public String endpoint;// 上传地址
    public String bucket;// 桶名称
    public long expire_time;// 过期时间
}
