/*
 * Events for the peer of the active call session.
 */
package com.calnotix.callkit.call.model;

public interface CallPeerListener {

    void onInstantMessage(String msg);

    void onPeerAccepted();

    void onPeerRefused();

    void onPeerEnded();

    void onInviteFailed();
}
