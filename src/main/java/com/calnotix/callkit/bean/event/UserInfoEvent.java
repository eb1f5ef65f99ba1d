/*
 * Immutable notice of a new current user; fromServer separates data just fetched from the server
 * from other sources.
 */
package com.calnotix.callkit.bean.event;

import com.calnotix.callkit.bean.user.UserInfo;

/**
 * The current user changed.
 */
public class UserInfoEvent {
    public final UserInfo user;
    public final boolean fromServer;

    public UserInfoEvent(UserInfo user, boolean fromServer) {
        this.user = user;
        this.fromServer = fromServer;
    }
}
