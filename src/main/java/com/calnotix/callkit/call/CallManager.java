/*
 * Single entry point for calls. init builds the signal controller and the Agora session once, both
 * reporting to the private LISTENER instance, and currentSession holds at most one
 * BaseCallSession. Outgoing calls go through startCall's server check, then dial, which creates
 * the caller session and opens CallActivity on its channel. Incoming invites reach
 * onInviteReceived, which refuses with BUSYING while a session exists, or else creates a ringing
 * callee session and opens the screen. onSessionClosed clears currentSession when its own model
 * closes.
 */
package com.calnotix.callkit.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.model.AgoraCallSession;
import com.calnotix.callkit.call.model.CallModel;
import com.calnotix.callkit.call.model.CallSignalController;
import com.calnotix.callkit.call.model.ICallListener;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.JsonUtils;

/**
 * Static facade of the calls. Calls run on the CallSignalController (IM signals); the
 * AgoraCallSession keeps the signalling login. The private instance is their ICallListener.
 */
public class CallManager implements ICallListener {

    /**
     * Reports the outcome of startCall once per request, from the HTTP callback.
     */
    public interface Listener {
        void onCallResult(boolean success, String msg);
    }

    /**
     * One listener for both models, so their callbacks act on the same static state below.
     */
    private static final CallManager LISTENER = new CallManager();

    /**
     * Only the application context is stored, so the static field does not hold an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static CallSignalController signalController;
    private static AgoraCallSession agoraSession;
    /**
     * At most one call at a time: dial overwrites it, and onInviteReceived refuses new invites
     * while it is set.
     */
    private static BaseCallSession currentSession;

    private CallManager() {
    }

    public static void init(Context context) {
        // Runs on every CallKitSession.init; the models are made once.
        if (signalController == null) {
            appContext = context.getApplicationContext();
            signalController = new CallSignalController(LISTENER);
            agoraSession = new AgoraCallSession(appContext, LISTENER);
        }
    }

    /**
     * These use agoraSession, so init must have run first.
     */
    public static void login() {
        agoraSession.relogin();
    }

    public static void logout() {
        agoraSession.logout();
    }

    public static boolean isLoggedIn() {
        return agoraSession.isLoggedIn();
    }

    /**
     * Command messages from IM go to the signal controller, which drives the call models.
     */
    public static void handleCommandMessage(CommandMessage message) {
        signalController.onCommand(message);
    }

    /**
     * The call in progress, or null.
     */
    public static CallSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Checks the balance with the 101 call event, then dials the user and opens the call screen.
     * A short balance is reported as msg "50003".
     */
    public static void startCall(String userId, String userNo, String nickname, String avatar, final Listener listener) {
        final PeerInfo peer = new PeerInfo();
        peer.userId = userId;
        peer.userNo = userNo;
        peer.nickname = nickname;
        peer.avatar = avatar;
        // Channel format is <myId>_<peerId>_<millis>, for example "u1_u2_<millis>", fixed here so
        // the heartbeat and the dial share it.
        final String channel = newChannelName(userId);
        // The heartbeat, carrying both parties' ids and numbers, serves as the balance check
        // before any signalling starts.
        CallRequests.sendSessionHeartBeat(CallRequests.buildCallParams(channel, UserInfo.MINE.user_id, UserInfo.MINE.user_no, userId, userNo), new HttpCallback<RespInfo<String, Object>>() {
            @Override
            protected void onCompleted(RespInfo<String, Object> response, HttpError error) {
                // No response is a network error, a short balance is passed on as the literal
                // code, and any other code except 10000 passes the server message; only 10000
                // dials.
                if (response == null) {
                    listener.onCallResult(false, appContext.getString(R.string.network_error_msg));
                } else if (response.code == 50003) {
                    listener.onCallResult(false, "50003");
                } else if (response.code != 10000) {
                    listener.onCallResult(false, response.message);
                } else {
                    dial(channel, peer, CallSession.CallType.NORMAL);
                    // The session already exists when the screen opens, so CallActivity's channel
                    // check finds it current.
                    listener.onCallResult(true, null);
                    openCallScreen(channel);
                }
            }
        });
    }

    /**
     * Dials the peer as caller and makes it the current session.
     */
    static CallSession dial(PeerInfo peer, CallSession.CallType type) {
        // Used by CallActivity for a random match, always with a fresh channel.
        return dial(newChannelName(peer.userId), peer, type);
    }

    private static CallSession dial(String channel, PeerInfo peer, CallSession.CallType type) {
        // A snapshot of UserInfo.MINE taken at dial time.
        PeerInfo self = selfInfo();
        // a random match's free time is the caller's own
        self.freeDuration = peer.freeDuration;
        BaseCallSession session = new BaseCallSession(appContext, signalController, channel, peer, self, type);
        // Made current before dialOut, so the session is visible to listener callbacks from that
        // point on.
        currentSession = session;
        session.dialOut();
        return session;
    }

    private static String newChannelName(String peerId) {
        return UserInfo.MINE.user_id + "_" + peerId + "_" + System.currentTimeMillis();
    }

    /**
     * A new object each time, so setting freeDuration in dial touches no other session.
     */
    private static PeerInfo selfInfo() {
        PeerInfo self = new PeerInfo();
        self.userId = UserInfo.MINE.user_id;
        self.userNo = UserInfo.MINE.user_no;
        self.nickname = UserInfo.MINE.nickname;
        self.avatar = UserInfo.MINE.avatar;
        return self;
    }

    private static void openCallScreen(String channel) {
        Intent intent = new Intent(appContext, CallActivity.class);
        intent.putExtra(CallActivity.EXTRA_CHANNEL, channel);
        // Required because the screen is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @Override
    public void onSessionClosed(CallModel model) {
        // Only the current session's own model clears it, so a late close from an older model
        // leaves a newer call in place.
        if (currentSession != null && currentSession.isController(model)) {
            currentSession = null;
        }
    }

    @Override
    public void onInviteReceived(CallModel model, String channel, String account, String extra) {
        // extra tells the two messages apart: null is a respond reply, and non-null is a new
        // invite carrying the caller's PeerInfo as JSON.
        if (extra == null) {
            // The callee responded: the caller rings back.
            if (currentSession != null && currentSession.isCaller() && currentSession.getChannelName().equals(channel)) {
                // Role and channel must both match, so a reply for an older or unrelated call is
                // ignored.
                currentSession.ring();
            }
        } else if (currentSession != null) {
            // A second invite during a call is refused with a ChatInfo whose event is BUSYING; the
            // current call is left untouched.
            model.refuseInviteWithReason(channel, account, JsonUtils.toJson(new ChatInfo(1, channel, CallEvent.BUSYING.name())));
        } else {
            PeerInfo peer = JsonUtils.fromJson(extra, PeerInfo.class);
            // A missing callType means a normal call; otherwise valueOf needs the exact CallType
            // name.
            CallSession.CallType type = peer.callType == null ? CallSession.CallType.NORMAL : CallSession.CallType.valueOf(peer.callType);
            currentSession = new BaseCallSession(appContext, model, channel, peer, selfInfo(), type);
            currentSession.ring();
            // Sent once the callee session exists and rings; on the caller's side, a reply without
            // extra is handled by the branch above.
            model.sendRespondMessage();
            openCallScreen(channel);
        }
    }
}
