/*
 * Receiver of BaseFragment.notifyViewEvent; eventId and data arrive unchanged.
 */
package com.calnotix.callkit.base;

/**
 * Implemented by an activity that receives view events from its BaseFragments.
 */
public interface FragmentListener {
    void onViewEvent(int eventId, Object data);
}
