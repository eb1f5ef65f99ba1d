/*
 * Call signaling built on NativeAgoraAPI: the CallController methods send invites, replies and
 * messages for the current PendingCall, and the API's callbacks come back here. Callbacks whose
 * channel or account matches the session are routed to the session's CallPeerListener and usually
 * end with the session cleared and ICallListener told. Incoming invites are passed to
 * ICallListener whether or not a session exists. Login takes its token from GlobalState, then from
 * CallKitPrefs, then from a server request, and some login-failure and logout codes trigger a new
 * login.
 */
package com.calnotix.callkit.call.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.call.CallRequests;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.unity.GlobalState;
import com.calnotix.callkit.utils.LogCat;

import io.agora.IAgoraAPI;
import io.agora.NativeAgoraAPI;

public class AgoraCallSession extends CallModel implements IAgoraAPI.ICallBack {

    /**
     * Marker text sent as a channel message; onMessageChannelReceive treats only this exact string
     * as a reply.
     */
    protected final String respondType = "RESPOND";
    protected final Context appContext;
    protected final NativeAgoraAPI agoraApi;

    public AgoraCallSession(Context context, ICallListener listener) {
        super(listener);
        appContext = context.getApplicationContext();
        agoraApi = new NativeAgoraAPI();
        // The callback is set before start() so no early event is missed; start() runs on its own
        // thread, so the constructor does not wait on it.
        agoraApi.callbackSet(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AgoraCallSession.this.agoraApi.start();
            }
        }).start();
    }

    @Override
    public void acceptInvite() {
        // Like most methods here, a no-op when no session has been started.
        if (session != null) {
            agoraApi.channelInviteAccept(session.channel, session.account, 0);
            // The callee accepts first and then joins the shared channel.
            agoraApi.channelJoin(session.channel);
        }
    }

    @Override
    public void inviteUser(String extra) {
        if (session != null) {
            // The caller joins its own channel right after inviting, so it is already present when
            // the peer joins.
            agoraApi.channelInviteUser2(session.channel, session.account, extra);
            agoraApi.channelJoin(session.channel);
        }
    }

    @Override
    public void refuseInviteWithReason(String channel, String account, String reason) {
        // Needs no session, so it can reject an invite other than the current one. The reason goes
        // out as an instant message before the refusal, with the current time in milliseconds as
        // its message id, and the session is left unchanged.
        agoraApi.messageInstantSend(account, 0, reason, String.valueOf(System.currentTimeMillis()));
        agoraApi.channelInviteRefuse(channel, account, 0);
    }

    @Override
    public void refuseInvite() {
        if (session != null) {
            agoraApi.channelInviteRefuse(session.channel, session.account, 0);
            clearSession();
        }
    }

    @Override
    public void sendInstantMessage(String message) {
        if (session != null) {
            agoraApi.messageInstantSend(session.account, 0, message, String.valueOf(System.currentTimeMillis()));
        }
    }

    @Override
    public void endInvite() {
        if (session != null) {
            agoraApi.channelInviteEnd(session.channel, session.account, 0);
            clearSession();
        }
    }

    @Override
    public void leaveChannel() {
        if (session != null) {
            agoraApi.channelLeave(session.channel);
            clearSession();
        }
    }

    @Override
    public void sendRespondMessage() {
        if (session != null) {
            // Sends the RESPOND marker to the session channel, with the session account as the
            // third argument.
            agoraApi.messageChannelSend(session.channel, respondType, session.account);
        }
    }

    public void relogin() {
        login();
    }

    public void logout() {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "logout userId=" + UserInfo.MINE.user_id);
        }
        agoraApi.logout();
    }

    public boolean isLoggedIn() {
        // isOnline reports 1 when the signaling client is logged in.
        return agoraApi.isOnline() == 1;
    }

    /**
     * Token lookup order is memory, then prefs, then the server. A cached token logs in only when
     * not already online, while a fetched token always calls login2. A failed or empty token
     * response does nothing further, so no login happens until login() is called again.
     */
    protected void login() {
        String token = GlobalState.signalToken;
        if (TextUtils.isEmpty(token)) {
            token = CallKitPrefs.getAgoraToken(appContext, UserInfo.MINE.user_id);
        }
        if (TextUtils.isEmpty(token)) {
            CallRequests.requestSignalToken(new HttpCallback() {
                protected void onTokenResult(RespInfo<String, Object> resp, HttpError error) {
                    if (resp != null && resp.data != null && resp.data.result != null) {
                        if (LogCat.isEnabled(Log.DEBUG)) {
                            LogCat.d(CallManager.class, "login userId=" + UserInfo.MINE.user_id + "; token received");
                        }
                        // The fetched token is stored in both memory and prefs so later logins
                        // skip the request.
                        GlobalState.signalToken = resp.data.result;
                        CallKitPrefs.setAgoraToken(appContext, UserInfo.MINE.user_id, resp.data.result);
                        agoraApi.login2(appContext.getString(R.string.callkit_agora_key), UserInfo.MINE.user_id, resp.data.result, 0, "", 10, 3);
                    }
                }

                @Override
                protected void onCompleted(Object result, HttpError error) {
                    // The raw result is cast to RespInfo; onTokenResult handles a null result by
                    // doing nothing.
                    onTokenResult((RespInfo) result, error);
                }
            });
        } else {
            GlobalState.signalToken = token;
            if (LogCat.isEnabled(Log.DEBUG)) {
                LogCat.d(CallManager.class, "login userId=" + UserInfo.MINE.user_id + "; token in cache");
            }
            if (!isLoggedIn()) {
                agoraApi.login2(appContext.getString(R.string.callkit_agora_key), UserInfo.MINE.user_id, token, 0, "", 10, 3);
            }
        }
    }

    @Override
    public void onChannelAttrUpdated(String channel, String name, String value, String type) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelAttrUpdated channel=" + channel);
        }
    }

    @Override
    public void onChannelJoinFailed(String channel, int ecode) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelJoinFailed channel=" + channel + "; ecode=" + ecode);
        }
        // A failed join ends the call for the peer side and clears the session.
        if (session != null) {
            if (session.channel.equals(channel)) {
                session.peerListener.onPeerEnded();
                clearSession();
            }
        }
    }

    @Override
    public void onChannelJoined(String channel) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelJoined channel=" + channel);
        }
    }

    @Override
    public void onChannelLeaved(String channel, int ecode) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelLeaved channel=" + channel + "; ecode=" + ecode);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                // Clears the session directly instead of through clearSession, with the same
                // effect.
                session = null;
                listener.onSessionClosed(this);
            }
        }
    }

    @Override
    public void onChannelQueryUserNumResult(String channel, int ecode, int num) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelQueryUserNumResult channel=" + channel);
        }
    }

    @Override
    public void onChannelUserJoined(String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelUserJoined account=" + account + "; uid=" + uid);
        }
        if (session != null) {
            // The session peer joining the channel is reported as an incoming invite, with extra
            // left null.
            if (session.account.equals(account)) {
                listener.onInviteReceived(this, session.channel, session.account, null);
            }
        }
    }

    @Override
    public void onChannelUserLeaved(String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelUserLeaved account=" + account + "; uid=" + uid);
        }
        if (session != null) {
            if (session.account.equals(account)) {
                // The peer leaving ends the call: the peer listener hears first, then the session
                // is cleared and ICallListener is told.
                session.peerListener.onPeerEnded();
                session = null;
                listener.onSessionClosed(this);
            }
        }
    }

    @Override
    public void onChannelUserList(String[] accounts, int[] uids) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onChannelUserList accounts=" + accounts + "; uids=" + uids);
        }
    }

    @Override
    public void onError(String name, int ecode, String desc) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onError type=" + name + "; ecode=" + ecode + "; desc=" + desc);
        }
    }

    @Override
    public void onInviteAcceptedByPeer(String channel, String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteAcceptedByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                session.peerListener.onPeerAccepted();
            }
        }
    }

    @Override
    public void onInviteEndByMyself(String channel, String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteEndByMyself channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                // Only nulls the session; unlike the other end paths it calls neither the peer
                // listener nor onSessionClosed.
                session = null;
            }
        }
    }

    @Override
    public void onInviteEndByPeer(String channel, String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteEndByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                session.peerListener.onPeerEnded();
                clearSession();
            }
        }
    }

    @Override
    public void onInviteFailed(String channel, String account, int uid, int ecode) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteFailed channel=" + channel + "; account=" + account + "; uid=" + uid + "; ecode=" + ecode);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                session.peerListener.onInviteFailed();
                clearSession();
            }
        }
    }

    @Override
    public void onInviteMsg(String channel, String account, int uid, String msgType, String msgData, String extra) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteMsg channel=" + channel + "; account=" + account + "; uid=" + uid + "; msgType=" + msgType + "; msgData=" + msgData + "; extra=" + extra);
        }
    }

    @Override
    public void onInviteReceived(String channel, String account, int uid, String extra) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteReceived channel=" + channel + "; account=" + account + "; uid=" + uid + "; extra=" + extra);
        }
        // Forwarded even when a session is active; ICallListener decides what to do with a second
        // call.
        listener.onInviteReceived(this, channel, account, extra);
    }

    @Override
    public void onInviteReceivedByPeer(String channel, String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteReceivedByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
    }

    @Override
    public void onInviteRefusedByPeer(String channel, String account, int uid) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInviteRefusedByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                session.peerListener.onPeerRefused();
                clearSession();
            }
        }
    }

    @Override
    public void onInvokeRet(String callId, int err, String reason, String resp) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onInvokeRet callId=" + callId + "; reason=" + reason + "; resp=" + resp);
        }
    }

    /**
     * SDK log text is dropped.
     */
    @Override
    public void onLog(String txt) {
    }

    @Override
    public void onLoginFailed(int ecode) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onLoginFailed ecode=" + ecode);
        }

        // Codes in the first group retry with whatever token is cached; 204 and 206 clear it
        // first; any other code stays logged out.
        switch (ecode) {
            case 200:
            case 201:
            case 202:
            case 205:
            case 1000:
            case 1001:
            case 1002:
                login();
                break;
            case 204:
            case 206:
                // The cached token is no longer usable: drop it and fetch a new one
                CallKitPrefs.setAgoraToken(appContext, UserInfo.MINE.user_id, null);
                // Both stores must be empty before login(), or it would pick up the old token
                // again and skip the server request.
                GlobalState.signalToken = null;
                login();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginSuccess(int uid, int fd) {
        // Logs only: login state is read back from the API through isLoggedIn.
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onLoginSuccess uid=" + uid + "; fd=" + fd);
        }
    }

    @Override
    public void onLogout(int ecode) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onLogout ecode=" + ecode);
        }

        // Same pattern as onLoginFailed: listed codes log in again, 105 clears the token first,
        // any other code stays logged out.
        switch (ecode) {
            case 100:
            case 102:
            case 104:
            case 106:
            case 107:
            case 1000:
            case 1001:
            case 1002:
                login();
                break;
            case 105:
                // The cached token is no longer usable: drop it and fetch a new one
                GlobalState.signalToken = null;
                CallKitPrefs.setAgoraToken(appContext, UserInfo.MINE.user_id, null);
                login();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageAppReceived(String msg) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onMessageAppReceived info=" + msg);
        }
    }

    @Override
    public void onMessageChannelReceive(String channel, String account, int uid, String msg) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onMessageChannelReceive channelId=" + channel + "; account=" + account + "; uid=" + uid + "; msg=" + msg);
        }
        if (session != null) {
            if (session.channel.equals(channel)) {
                // Only the RESPOND marker on the session's channel counts. It is reported as an
                // invite from the sender account.
                if (respondType.equals(msg)) {
                    listener.onInviteReceived(this, channel, account, null);
                }
            }
        }
    }

    @Override
    public void onMessageInstantReceive(String account, int uid, String msg) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onMessageInstantReceive account=" + account + "; uid=" + uid + "; msg=" + msg);
        }
        // Keeps an exception thrown by the peer listener from escaping into the signaling
        // callback.
        try {
            if (session != null) {
                if (session.account.equals(account)) {
                    session.peerListener.onInstantMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageSendError(String messageID, int ecode) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onMessageSendError msgId=" + messageID + "; error=" + ecode);
        }
    }

    @Override
    public void onMessageSendSuccess(String messageID) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onMessageSendSuccess msgId=" + messageID);
        }
    }

    @Override
    public void onMsg(String from, String t, String msg) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onMsg from=" + from + "; t=" + t + "; msg=" + msg);
        }
    }

    @Override
    public void onQueryUserStatusResult(String account, String status) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onQueryUserStatusResult account=" + account + "; status=" + status);
        }
    }

    @Override
    public void onReconnected(int fd) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onReconnected fd=" + fd);
        }
    }

    @Override
    public void onReconnecting(int retry) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onReconnecting retry=" + retry);
        }
    }

    @Override
    public void onUserAttrAllResult(String account, String value) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onUserAttrAllResult account =" + account + "; value=" + value);
        }
    }

    @Override
    public void onUserAttrResult(String account, String name, String value) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(), "onUserAttrAllResult account =" + account + "; name" + name + "; value=" + value);
        }
    }
}
