/*
 * Request body for reporting a user, built from the checked ReportReason entries.
 */
package com.calnotix.callkit.bean;

import java.util.List;

/**
 * A report on a user: the keys of the chosen reasons and the free text.
 */
public class ReportInfo {
    public String userId;
    public List<String> reasons;
    public String content;
}
