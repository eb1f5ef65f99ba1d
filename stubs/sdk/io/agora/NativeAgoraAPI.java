/*
 * Stand-in for the Agora signalling SDK: an in-process signalling service; see stubs/sdk/README.md.
 * login2 puts the account online, logout takes it offline (onLogout 101; a newer login of the same
 * account takes the older one offline with onLogout 103). Invites and messages reach a peer only
 * when it is online in this process; otherwise they go nowhere. Channel members see each other
 * join and leave. Every callback is posted to the main looper, after the call that caused it.
 */
package io.agora;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class NativeAgoraAPI implements IAgoraAPI {
    private static final int LOGOUT_BY_USER = 101;
    private static final int LOGOUT_KICKED = 103;
    private static final Object LOCK = new Object();
    private static final Map<String, NativeAgoraAPI> ONLINE = new HashMap<>();
    private static final Map<String, Set<NativeAgoraAPI>> CHANNELS = new HashMap<>();

    private volatile ICallBack callback;
    /** The logged-in account, null while offline. */
    private String account;

    public void callbackSet(ICallBack callback) {
        this.callback = callback;
    }

    public void start() {
        // nothing runs in the background here
    }

    public int isOnline() {
        synchronized (LOCK) {
            return account != null ? 1 : 0;
        }
    }

    /**
     * appId, token, deviceID and the retry settings are ignored, so every login succeeds, unlike
     * the Agora service, which checks the app id and token.
     */
    public void login2(String appId, String account, String token, final int uid, String deviceID, int retrySec, int retryCount) {
        NativeAgoraAPI old;
        synchronized (LOCK) {
            goOffline();
            this.account = account;
            old = ONLINE.put(account, this);
            if (old != null) {
                old.goOffline();
            }
        }
        if (old != null) {
            old.post(cb -> cb.onLogout(LOGOUT_KICKED));
        }
        post(cb -> cb.onLoginSuccess(uid, 1));
    }

    public void logout() {
        synchronized (LOCK) {
            if (account == null) {
                return;
            }
            goOffline();
        }
        post(cb -> cb.onLogout(LOGOUT_BY_USER));
    }

    public void channelJoin(final String channelID) {
        List<NativeAgoraAPI> others;
        final String me;
        synchronized (LOCK) {
            me = account;
            Set<NativeAgoraAPI> members = CHANNELS.get(channelID);
            if (members == null) {
                members = new LinkedHashSet<>();
                CHANNELS.put(channelID, members);
            }
            members.remove(this);
            others = new ArrayList<>(members);
            members.add(this);
        }
        post(cb -> cb.onChannelJoined(channelID));
        if (me != null) {
            for (NativeAgoraAPI other : others) {
                // The uid is always 0 in callbacks about another user here, instead of the uid
                // that user logged in with.
                other.post(cb -> cb.onChannelUserJoined(me, 0));
            }
        }
    }

    public void channelLeave(final String channelID) {
        List<NativeAgoraAPI> others = new ArrayList<>();
        final String me;
        synchronized (LOCK) {
            me = account;
            Set<NativeAgoraAPI> members = CHANNELS.get(channelID);
            if (members != null && members.remove(this)) {
                others.addAll(members);
            }
        }
        post(cb -> cb.onChannelLeaved(channelID, 0));
        if (me != null) {
            for (NativeAgoraAPI other : others) {
                other.post(cb -> cb.onChannelUserLeaved(me, 0));
            }
        }
    }

    public void channelInviteUser2(final String channelID, final String account, final String extra) {
        final String me = me();
        NativeAgoraAPI peer = peer(account);
        if (peer != null) {
            peer.post(cb -> cb.onInviteReceived(channelID, me, 0, extra));
            post(cb -> cb.onInviteReceivedByPeer(channelID, account, 0));
        }
    }

    public void channelInviteAccept(final String channelID, String account, int uid) {
        final String me = me();
        NativeAgoraAPI peer = peer(account);
        if (peer != null) {
            peer.post(cb -> cb.onInviteAcceptedByPeer(channelID, me, 0));
        }
    }

    public void channelInviteRefuse(final String channelID, String account, int uid) {
        final String me = me();
        NativeAgoraAPI peer = peer(account);
        if (peer != null) {
            peer.post(cb -> cb.onInviteRefusedByPeer(channelID, me, 0));
        }
    }

    public void channelInviteEnd(final String channelID, final String account, final int uid) {
        final String me = me();
        NativeAgoraAPI peer = peer(account);
        post(cb -> cb.onInviteEndByMyself(channelID, account, uid));
        if (peer != null) {
            peer.post(cb -> cb.onInviteEndByPeer(channelID, me, 0));
        }
    }

    public void messageInstantSend(String account, int uid, final String msg, final String msgID) {
        final String me = me();
        NativeAgoraAPI peer = peer(account);
        if (peer != null) {
            peer.post(cb -> cb.onMessageInstantReceive(me, 0, msg));
            post(cb -> cb.onMessageSendSuccess(msgID));
        }
    }

    public void messageChannelSend(final String channelID, final String msg, final String msgID) {
        List<NativeAgoraAPI> others = new ArrayList<>();
        final String me;
        synchronized (LOCK) {
            me = account;
            Set<NativeAgoraAPI> members = CHANNELS.get(channelID);
            if (me != null && members != null && members.contains(this)) {
                others.addAll(members);
                others.remove(this);
            }
        }
        for (NativeAgoraAPI other : others) {
            other.post(cb -> cb.onMessageChannelReceive(channelID, me, 0, msg));
        }
        if (!others.isEmpty()) {
            post(cb -> cb.onMessageSendSuccess(msgID));
        }
    }

    private String me() {
        synchronized (LOCK) {
            return account;
        }
    }

    /** The online peer with that account, or null (also while this side is offline). */
    private NativeAgoraAPI peer(String account) {
        synchronized (LOCK) {
            NativeAgoraAPI peer = ONLINE.get(account);
            return this.account == null || peer == this ? null : peer;
        }
    }

    /** Caller holds LOCK: leaves every channel without telling anyone. */
    private void goOffline() {
        if (account != null) {
            ONLINE.remove(account, this);
            account = null;
        }
        for (Set<NativeAgoraAPI> members : CHANNELS.values()) {
            members.remove(this);
        }
    }

    private void post(final Consumer<ICallBack> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ICallBack cb = callback;
            if (cb != null) {
                event.accept(cb);
            }
        });
    }
}
