/*
 * Server reply about domains: an address list and a policy value.
 */
package com.calnotix.callkit.bean;

import java.util.List;

public class DomainInfo {
    public List<String> ip_list;
    /**
     * Index into HttpContext.DOMAINS; 0 also means approved.
     */
    public int policy;
}
