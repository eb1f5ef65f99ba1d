/*
 * Name and parameter map of one tracked event.
 */
package com.calnotix.callkit.bean.user;

import java.util.Map;

/**
 * A tracked event as stored for upload.
 */
public class UserEvent {
    public String event;
    public Map<String, Object> param;
}
