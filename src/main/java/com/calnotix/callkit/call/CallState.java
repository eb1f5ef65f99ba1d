/*
 * Enumerates the stages a call moves through, from setup through billing to refusal or close.
 */
package com.calnotix.callkit.call;

/**
 * States of a BaseCallSession.
 */
public enum CallState {
    INITIAL,
    WAITING,
    RINGING,
    CALLING,
    BILLING,
    REFUSED,
    CLOSED
}
