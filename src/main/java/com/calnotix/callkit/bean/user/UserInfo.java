/*
 * Server user record, also used through MINE as the mutable, process-wide current user.
 */
package com.calnotix.callkit.bean.user;

import com.calnotix.callkit.call.bean.RandomInfo;

/**
 * A user of the kit; MINE is the current one, a guest with an empty id until
 * CallKitSession loads one. gender: 0 unset, 1 male, 2 female.
 */
public class UserInfo {
    /**
     * Shared and mutable: CallActivity writes total_balance into it, and CallManager reads its id,
     * number, name and avatar whenever it builds a call.
     */
    public static UserInfo MINE = new UserInfo("", null);

    public String user_id;
    public String credential;
    public String user_no;
    public String mobile;
    public String nickname;
    public String avatar;
    public int gender;
    public int role_id;
    public String banner;
    public String area;
    public int moments;
    /**
     * During a call, CallActivity.setBalance keeps this in step with gift sends and billing
     * events.
     */
    public long total_balance;
    public RandomInfo random_info;
    /**
     * Feed paging cursor.
     */
    public long target_time;
    public int live_status;
    public Live live;

    public UserInfo() {
    }

    public UserInfo(String user_id, String credential) {
        this.user_id = user_id;
        this.credential = credential;
    }

    /**
     * The device user, whose credential is its user_id or empty.
     */
    public boolean isGuest() {
        // Example: credential "u1" with user_id "u1" is a guest, as is a null or empty credential;
        // a distinct non-empty credential is not.
        return credential == null || credential.length() == 0 || credential.equals(user_id);
    }

    public static class Live {
        /**
         * 2 offline, 1 busy, else free.
         */
        public int live_status;
    }
}
