/*
 * Mutable gift record: giftNo, count and price describe the gift, while isChecked tracks whether
 * it is selected in a list.
 */
package com.calnotix.callkit.call.bean;

/**
 * A gift of the gift list, also sent to the peer as JSON.
 */
public class GiftInfo {
    public String giftNo;
    public int count;
    public long price;
    /** Description shown under the picture. */
    public String gift;
    /** Picture URL. */
    public String href;
    public boolean isChecked;
    /** True on the side that sent it. */
    public boolean isSender;

    /**
     * Flips the selection flag, so two calls in a row leave it as it was.
     */
    public void toggle() {
        isChecked = !isChecked;
    }
}
