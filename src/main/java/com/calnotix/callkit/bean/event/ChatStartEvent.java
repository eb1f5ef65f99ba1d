/*
 * Immutable event carrying both parties' balances and the deal value when billing begins;
 * CallActivity picks balance or calledBalance by its role.
 */
package com.calnotix.callkit.bean.event;

/**
 * Billing of a call started.
 */
public class ChatStartEvent {
    public final long balance;
    public final long calledBalance;
    public final long deal;

    public ChatStartEvent(long balance, long calledBalance, long deal) {
        this.balance = balance;
        this.calledBalance = calledBalance;
        this.deal = deal;
    }
}
