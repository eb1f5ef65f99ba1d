/*
 * Immutable error notice with a numeric code; the one-argument constructor leaves message null for
 * callers that only need the code.
 */
package com.calnotix.callkit.bean.event;

/**
 * code 0: user info incomplete; -1: request failed.
 */
public class ErrorEvent {
    public final int code;
    public final String message;

    public ErrorEvent(int code) {
        this(code, null);
    }

    public ErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
