/*
 * Base fragment that holds an optional list scroll listener set by the host and passes view events
 * up to an activity implementing FragmentListener.
 */
package com.calnotix.callkit.base;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

public class BaseFragment extends Fragment {

    /**
     * Told about the scrolling of the fragment's list, if the host sets one.
     */
    protected RecyclerView.OnScrollListener scrollListener;

    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Hands the event to the activity when it is a FragmentListener; dropped otherwise.
     */
    protected void notifyViewEvent(int eventId, Object data) {
        // The activity is looked up on each call; while detached, getActivity is null, the
        // instanceof test fails and the event is dropped.
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onViewEvent(eventId, data);
        }
    }
}
