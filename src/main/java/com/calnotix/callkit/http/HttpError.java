/*
 * The categories that HttpCallback assigns to every request outcome.
 */
package com.calnotix.callkit.http;

/**
 * SUCCESS: a response came (possibly without a body); NETWORK: no connection or a timeout;
 * SERVER: an error status or a body that could not be read.
 */
public enum HttpError {
    SUCCESS, NETWORK, SERVER
}
