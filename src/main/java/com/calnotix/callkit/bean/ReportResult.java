/*
 * Server reply holding the list of report reasons to offer.
 */
package com.calnotix.callkit.bean;

import java.util.List;

public class ReportResult {
    public List<ReportReason> reasons;
}
