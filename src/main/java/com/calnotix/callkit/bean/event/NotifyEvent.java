/*
 * Immutable status notice identified only by its numeric code.
 */
package com.calnotix.callkit.bean.event;

/**
 * code 10002: IM connected; 10009: went online.
 */
public class NotifyEvent {
    public final int code;

    public NotifyEvent(int code) {
        this.code = code;
    }
}
