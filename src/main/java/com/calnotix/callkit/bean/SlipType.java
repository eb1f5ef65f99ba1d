/*
 * Two-value paging direction passed to list loads.
 */
package com.calnotix.callkit.bean;

/**
 * Paging direction: UP loads the page after a cursor, DOWN reloads from the newest.
 */
public enum SlipType {
    UP, DOWN
}
