package com.calnotix.callkit.call.model;

/**
 * Call operations a signaling backend offers; startSession must come first, since most other
 * operations act on that session.
 */
public interface CallController {

    void acceptInvite();

    void startSession(CallPeerListener peerListener, String account, String channel);

    void inviteUser(String extra);

    void refuseInviteWithReason(String channel, String account, String reason);

    void refuseInvite();

    void sendInstantMessage(String message);

    void endInvite();

    void leaveChannel();

    void sendRespondMessage();
}
