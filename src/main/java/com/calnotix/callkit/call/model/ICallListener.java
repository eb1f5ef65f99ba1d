/*
 * Callback contract a CallModel reports to; both methods pass the model itself, so one listener
 * can tell several models apart.
 */
package com.calnotix.callkit.call.model;

/**
 * Told by a CallModel about invites and closed sessions.
 */
public interface ICallListener {

    void onSessionClosed(CallModel model);

    /**
     * extra is the inviter's PeerInfo JSON for a new invite, null when the invited peer responded.
     */
    void onInviteReceived(CallModel model, String channel, String account, String extra);
}
