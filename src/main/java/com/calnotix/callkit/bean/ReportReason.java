/*
 * One report reason; isChecked holds the selection state on the client.
 */
package com.calnotix.callkit.bean;

public class ReportReason {
    public String key;
    public String label;
    public boolean isChecked;
}
