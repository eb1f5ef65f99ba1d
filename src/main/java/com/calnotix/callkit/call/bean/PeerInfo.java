/*
 * Public-field holder for one party's identity, secret, free duration and call type, with no logic
 * of its own.
 */
package com.calnotix.callkit.call.bean;

/**
 * One side of a call. The caller sends its own as the invite's extra.
 */
public class PeerInfo {
    public String userId;
    public String userNo;
    public String nickname;
    public String avatar;
    public String secret;
    public long freeDuration;
    /** CallSession.CallType name. */
    public String callType;
}
