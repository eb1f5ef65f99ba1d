/*
 * Sends and receives call signals as private command messages through RongIMClient, and drives the
 * call session held by CallModel. Outgoing signals go through sendSignal, which takes the channel
 * and peer from the current session, and then through sendMessage, which wraps the signal name,
 * channel, own user id and details into a CommandMessage. Incoming commands enter onCommand, which
 * parses the code into a SignalType. For most types it acts only when a session exists and its
 * channel matches, calling the session's peer listener and sometimes clearing the session.
 * inviteUser starts a 30-second timer that reports a failed invite unless an acknowledgement,
 * endInvite or leaveChannel cancels it first.
 */
package com.calnotix.callkit.call.model;

import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.LogCat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.concurrent.TimeUnit;

/**
 * 呼叫的信令控制器
 */
public class CallSignalController extends CallModel {

    /**
     * The pending invite timer started by inviteUser, or null when none is pending; cancelTimeout
     * relies on the null to do nothing.
     */
    protected Disposable timeoutDisposable;

    public CallSignalController(ICallListener listener) {
        super(listener);
    }

    //带有多个参数的的信令发送
    protected void sendSignal(SignalType code, String details) {
        // Without a session nothing is sent. The signal carries session.channel and is addressed
        // to session.account.
        if (null != session) {
            this.sendMessage(code, session.channel, session.account, details);
        }
    }

    /**
     * Same as the two-argument form, with empty details.
     */
    protected void sendSignal(SignalType code) {
        this.sendSignal(code, "");
    }

    /**
     * Addresses an explicit channel and account instead of the session, so it also works before a
     * session exists, as when acknowledging a CHANNEL_INVITE. The outcome is only logged: a failed
     * send is neither retried nor reported to the listener.
     */
    protected void sendMessage(final SignalType signal, String channel, String account, String details) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(),"sendMessage code=" + signal + "; channel=" + channel + "; account=" + account + "; details=" + details);
        }
        CommandMessage cMessage = new CommandMessage(signal.name(), channel, UserInfo.MINE.user_id, details);
        Message message = Message.obtain(account, Conversation.ConversationType.PRIVATE, cMessage);

        RongIMClient.getInstance().sendMessage(message, "", null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                if (LogCat.isEnabled(Log.DEBUG)) {
                    LogCat.d(CallSignalController.class, "send command msg success: " + signal);
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (LogCat.isEnabled(Log.DEBUG)) {
                    // Errors are logged only when debug logging is enabled; otherwise a failed
                    // send leaves no trace.
                    LogCat.e(CallSignalController.class, "send command msg error! msg code: " + signal + " error code: " + errorCode.getMessage() + " " + errorCode.getValue());
                }
            }
        });
    }

    //被动接收信令
    public void onCommand(CommandMessage command) {
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(getClass(),"onMessage code=" + command.code + "; details=" + command.details);
        }
        try {
            // valueOf throws on a code with no matching constant, and the catch below swallows it,
            // so unknown signals are dropped. The same catch also swallows exceptions thrown by
            // listener callbacks. CHANNEL_JOINE, MESSAGE_SUCCESS and MESSAGE_FAILED have no case
            // and do nothing.
            SignalType signalType = SignalType.valueOf(command.code);
            switch (signalType) {
                // The peer acknowledged the invite, so the failure timer stops; unlike the cases
                // below, there is no session or channel check.
                case INVITE_RECEIVE:
                    //取消邀请失败超时重置
                    cancelTimeout();
                    break;
                case INVITE_RESPOND:
                    //取消邀请失败超时重置
                    cancelTimeout();
                    //主叫接收此类信令
                    if (null != session && session.channel.equals(command.channel)) {
                        // Passes null details, whereas a genuine incoming invite in the
                        // CHANNEL_INVITE case passes the invite's details.
                        listener.onInviteReceived(this, command.channel, command.account, null);
                    }
                    break;
                case INVITE_ACCEPT:
                    if (null != session && session.channel.equals(command.channel)) {
                        session.peerListener.onPeerAccepted();
                    }
                    break;
                case INVITE_REFUSE:
                    if (null != session && session.channel.equals(command.channel)) {
                        //附带的拒绝原因
                        if (!TextUtils.isEmpty(command.details)) {
                            // A non-empty refusal reason reaches the peer listener as an instant
                            // message before the refusal callback.
                            session.peerListener.onInstantMessage(command.details);
                        }
                        if (null != session) {
                            session.peerListener.onPeerRefused();
                            // The listener is notified first and the session cleared afterwards,
                            // so the callback still runs against the live session.
                            clearSession();
                        }
                    }
                    break;
                case INVITE_FAILED:
                    if (null != session && session.channel.equals(command.channel)) {
                        session.peerListener.onInviteFailed();
                        clearSession();
                    }
                    break;
                case INVITE_REVOKE:
                    if (null != session && session.channel.equals(command.channel)) {
                        session.peerListener.onPeerEnded();
                        clearSession();
                    }
                    break;

                // Acknowledges the invite straight to the sender, with no session needed, and this
                // stops the caller's timer. There is no session check, so an invite is reported
                // even while another call is active.
                case CHANNEL_INVITE:
                    //响应接收邀请信令
                    sendMessage(SignalType.INVITE_RECEIVE, command.channel, command.account, "");
                    listener.onInviteReceived(this, command.channel, command.account, command.details);
                    break;

                case CHANNEL_LEAVE:
                    if (null != session && session.channel.equals(command.channel)) {
                        session.peerListener.onPeerEnded();
                        clearSession();
                    }
                    break;
                case MESSAGE_INSTANT:
                    if (null != session && session.channel.equals(command.channel)) {
                        session.peerListener.onInstantMessage(command.details);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inviteUser(String extra) {
        // extra travels as the details, while the message is still addressed to
        // session.account.
        this.sendSignal(SignalType.CHANNEL_INVITE, extra);
        cancelTimeout();
        // The timer emits once after 30 seconds on the main thread. It only reports
        // onInviteFailed: the session is not cleared and the field is not reset. Calling
        // cancelTimeout first keeps at most one timer pending.
        timeoutDisposable = Observable.timer(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(@NonNull Long tick) {
                        if (null != session) {
                            session.peerListener.onInviteFailed();
                        }
                    }
                });
    }

    @Override
    public void refuseInviteWithReason(String channel, String account, String reason) {
        // Uses the given channel and account rather than the session, and does not clear the
        // session. The reason arrives as details, which the peer's INVITE_REFUSE handling shows as
        // an instant message.
        sendMessage(SignalType.INVITE_REFUSE, channel, account, reason);
    }

    @Override
    public void refuseInvite() {
        // The signal must go out before clearSession, because sendSignal reads the session. In the
        // other order the refusal would never be sent.
        this.sendSignal(SignalType.INVITE_REFUSE);
        this.clearSession();
    }

    @Override
    public void sendInstantMessage(String message) {
        this.sendSignal(SignalType.MESSAGE_INSTANT, message);
    }

    @Override
    public void endInvite() {
        // Same order as in refuseInvite: send while the session still exists, then clear it and
        // stop the pending invite timer.
        this.sendSignal(SignalType.INVITE_REVOKE);
        this.clearSession();
        cancelTimeout();
    }

    @Override
    public void leaveChannel() {
        this.sendSignal(SignalType.CHANNEL_LEAVE);
        this.clearSession();
        cancelTimeout();
    }

    @Override
    public void sendRespondMessage() {
        this.sendSignal(SignalType.INVITE_RESPOND);
    }

    @Override
    public void acceptInvite() {
        this.sendSignal(SignalType.INVITE_ACCEPT);
    }

    /**
     * Safe to call repeatedly; nulling the field makes later calls do nothing.
     */
    protected void cancelTimeout() {
        if (null != timeoutDisposable) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }
    }

    /**
     * Constants travel as their name() strings and are parsed back with valueOf, so renaming one
     * breaks exchanges with peers that still use the old name.
     */
    public enum SignalType {
        INVITE_RECEIVE,   //收到邀请
        INVITE_RESPOND,  //主叫收到被叫反馈
        INVITE_ACCEPT,   //被叫接受
        INVITE_REFUSE,   //被叫拒绝
        INVITE_FAILED,   //呼叫失败
        INVITE_REVOKE,   //主叫撤销
        CHANNEL_INVITE,   //邀请某人进入房间
        CHANNEL_JOINE,    //进入房间
        CHANNEL_LEAVE,   //离开房间，通常触发挂断
        MESSAGE_INSTANT,
        MESSAGE_SUCCESS,
        MESSAGE_FAILED
    }
}
