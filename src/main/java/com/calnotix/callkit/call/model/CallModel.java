/*
 * Base for call backends that keeps at most one PendingCall and the ICallListener shared by
 * subclasses. startSession replaces any existing session without notice; clearSession empties it
 * and reports the close.
 */
package com.calnotix.callkit.call.model;

public abstract class CallModel implements CallController {

    protected final ICallListener listener;
    protected PendingCall session;

    public CallModel(ICallListener listener) {
        this.listener = listener;
    }

    @Override
    public void startSession(CallPeerListener peerListener, String account, String channel) {
        this.session = new PendingCall(peerListener, account, channel);
    }

    /**
     * Calls onSessionClosed even if the session was already null.
     */
    protected void clearSession() {
        session = null;
        listener.onSessionClosed(this);
    }

    protected static class PendingCall {

        public final CallPeerListener peerListener;
        public final String account;
        public final String channel;

        public PendingCall(CallPeerListener peerListener, String account, String channel) {
            this.peerListener = peerListener;
            this.account = account;
            this.channel = channel;
        }
    }
}
