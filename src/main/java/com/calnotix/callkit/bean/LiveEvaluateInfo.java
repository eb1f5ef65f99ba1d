/*
 * Post-call rating record: text, rater, creation time, and star level held as a string.
 */
package com.calnotix.callkit.bean;

import com.calnotix.callkit.bean.user.UserInfo;

/**
 * A rating left after a call.
 */
public class LiveEvaluateInfo {
    public String content;
    public UserInfo user_info;
    public long create_time;
    public String star_level;
}
