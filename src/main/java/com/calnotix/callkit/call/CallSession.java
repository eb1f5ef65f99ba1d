/*
 * Defines the calls the call screens make on a single call: accept, refuse, ring, end, start
 * billing, send gifts and toggle video. It also exposes the peer, which side called, the channel,
 * the per-minute rate, the call type and the free duration.
 */
package com.calnotix.callkit.call;

import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;

/**
 * One call as the call screens see it.
 */
public interface CallSession {

    enum CallType {
        NORMAL,
        RANDOM
    }

    void sendGift(GiftInfo info);

    void setVideoEnabled(boolean enable);

    void accept();

    void refuse();

    void end();

    void ring();

    void startBilling();

    PeerInfo getPeerInfo();

    boolean isCaller();

    String getSecret();

    String getChannelName();

    float getRatePerMinute();

    CallType getCallType();

    long getFreeDuration();
}
