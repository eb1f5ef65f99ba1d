/*
 * Call signal values; CallActivity maps each one to a screen change, a toast, or the end of the
 * call.
 */
package com.calnotix.callkit.call;

/**
 * Call events posted on EventBus. The names are also sent to the peer in ChatInfo messages.
 */
public enum CallEvent {
    ACCEPT,
    REFUSE,
    HANGUP,
    BUSYING,
    TIMEOUT,
    NEXTONE,
    FAILED,
    VIDEOON,
    VIDEOFF
}
