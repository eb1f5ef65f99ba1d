/*
 * Checks UserInfo.isGuest: a user whose credential equals its id, is empty or is null counts as a
 * guest, while a credential of its own marks a real user.
 */
package com.calnotix.callkit.bean;

import static org.junit.Assert.*;

import com.calnotix.callkit.bean.user.UserInfo;
import org.junit.Test;

public class UserInfoTest {

    /** The device user (credential = its id, or none) is a guest; a user with its own credential is not. */
    @Test
    public void guestDetection() {
        assertTrue(new UserInfo("dev-1", "dev-1").isGuest());
        assertTrue(new UserInfo("dev-1", "").isGuest());
        assertTrue(new UserInfo("dev-1", null).isGuest());
        assertFalse(new UserInfo("u1000", "cred-u1000").isGuest());
    }
}
