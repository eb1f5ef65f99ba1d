/*
 * Base for call screens: it holds the CallSession handed in by the host and forwards ViewEvent
 * user actions to the host activity when that activity implements Listener.
 */
package com.calnotix.callkit.call.view;

import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.call.CallSession;

public abstract class CallFragment extends BaseFragment {
    protected CallSession callSession;

    /**
     * Does nothing by default; subclasses override it to show a back-press prompt.
     */
    public void onBackPrompt() {}

    public void setCallSession(CallSession callSession) {
        this.callSession = callSession;
    }

    public enum ViewEvent {
        CALL_HANGUP,
        CALL_ACCEPT,
        VIDEO_SWITCH,
        VIDEO_START,
        MUTE_LOCAL,
        MUTE_REMOTE,
        FULL_SCREEN,
        CALL_RANDOM,
        CALL_CHOICE
    }
    /**
     * 视图事件默认转发给 host activity
     */
    protected void dispatchViewEvent(ViewEvent viewEvent, Object data) {
        // When the activity does not implement Listener, or the fragment is detached and
        // getActivity is null, the event is dropped silently.
        if (getActivity() instanceof Listener) {
            ((Listener)getActivity()).onViewEvent(viewEvent, data);
        }
    }

    public interface Listener {
        void onViewEvent(ViewEvent viewEvent, Object data);
    }
}
