package com.calnotix.callkit.bean.event;

/**
 * The account was signed in elsewhere.
 */
public class KickOffEvent {
}
