/*
 * Drives one call on one channel through invite, ringing, answer, billing and hang-up. It tracks
 * progress in state and reacts both to local actions and to peer callbacks from CallController.
 * Every timer, heartbeat and HTTP request is added to disposables, so end() can cancel them all
 * with one clear(). Results reach the UI only as EventBus messages: CallEvent values, text hints,
 * GiftInfo and ChatStartEvent. Messages to the peer go as ChatInfo JSON through the controller,
 * and server reports go through CallRequests with parameters from buildSessionParams; dialOut() is
 * what marks the session as the caller.
 */
package com.calnotix.callkit.call;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.event.ChatStartEvent;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.model.CallController;
import com.calnotix.callkit.call.model.CallPeerListener;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.message.IMManager;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.DES3Util;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.LogCat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BaseCallSession implements CallSession, CallPeerListener {
    /**
     * Holds the application context rather than the one passed in, so a session that outlives its
     * screen keeps no Activity reference.
     */
    protected final Context context;
    protected final String channelName;
    protected final PeerInfo peerInfo;
    /**
     * Treated as this side's data: it fills the caller slot of buildSessionParams when isCaller
     * and the called slot otherwise, and dialOut sends it as the invite payload.
     */
    protected final PeerInfo callData;
    protected final CallType callType;
    /**
     * Starts at INITIAL; the timers and end() read it to decide whether the call is still
     * unanswered, connecting or already closed.
     */
    protected CallState state;
    /**
     * False until dialOut(); it picks the ringtone, suppresses vibration, swaps the sides in
     * buildSessionParams and decides who reports timeouts and billing end.
     */
    protected boolean isCaller;
    protected final CompositeDisposable disposables = new CompositeDisposable();
    protected CallController controller;
    protected MediaPlayer mediaPlayer;
    protected Vibrator vibrator;

    /**
     * Default rate, replaced in startBilling only when the server's standard value is non-zero.
     */
    protected float ratePerMinute = 0.5f;
    /**
     * Stays 0 until the server confirms billing; end() uses startTime > 0 as the sign that billing
     * began.
     */
    protected long startTime;  // 开始计费的时间

    /**
     * Set once the billing-end message has been sent; after that reportEvent and the billing-end
     * branch in end() do nothing.
     */
    protected boolean billingStopped;
    /**
     * Set when the peer hangs up, refuses, times out or is busy; end() uses it to work out which
     * side ended the call.
     */
    protected boolean remoteEnded;

    public BaseCallSession(Context context, CallController controller, String channelName, PeerInfo peerInfo, PeerInfo callData, CallType callType) {
        this.context = context.getApplicationContext();
        this.controller = controller;
        this.channelName = channelName;
        this.peerInfo = peerInfo;
        this.callData = callData;
        this.state = CallState.INITIAL;
        this.callType = callType;
        // 超时处理
        disposables.add(Observable.timer(this.callType == CallType.NORMAL ? 60 : 20, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) throws Exception {
                // Fires after 60 s for NORMAL calls and 20 s otherwise, and acts only if nobody
                // answered, so a session already CALLING, BILLING or CLOSED ignores it; end()
                // clears disposables, so it never fires after end().
                if (state == CallState.RINGING || state == CallState.INITIAL) {
                    // Random calls ask the UI to move on to the next one instead of reporting a
                    // timeout.
                    EventBus.send(BaseCallSession.this.callType == CallType.RANDOM ? CallEvent.NEXTONE : CallEvent.TIMEOUT);
                    // The callee tells the peer through the chat channel before refusing, so the
                    // peer also gets TIMEOUT; a NORMAL-call caller instead reports event 1003
                    // through reportEvent.
                    if (!isCaller) {
                        sendChatInfo(1, CallEvent.TIMEOUT.name());
                        refuse();
                    } else if (BaseCallSession.this.callType == CallType.NORMAL) {
                        reportEvent(1003);
                    }
                }
            }
        }));
        controller.startSession(this, peerInfo.userId, this.channelName);
    }

    public void dialOut() {
        // The call type is written into callData before serialising, so the invite JSON carries
        // it.
        callData.callType = callType.name();
        controller.inviteUser(JsonUtils.toJson(callData));
        // isCaller is set only after the invite is sent; until then the session behaves as a
        // callee.
        isCaller = true;
        // 提示
        disposables.add(Observable.timer(15, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) throws Exception {
                // The hint shows after 15 s only if a NORMAL call is still unanswered, well ahead
                // of the 60 s timeout.
                if ((state == CallState.INITIAL || state == CallState.RINGING) && callType == CallType.NORMAL) {
                    EventBus.send("对方手机可能不在身边，建议多等一会哦");
                }
            }
        }));
    }

    /**
     * 给对端上报通话状态消息
     */
    protected void reportEvent(int event) {
        // Suppressed once billingStopped is set, so no status message follows the billing-end
        // message.
        if (!billingStopped) {
            IMManager.sendCallMessage(peerInfo.userId, event, 0);
        }
    }

    /**
     * 通过控制器向对端发送即时消息
     */
    protected void sendChatInfo(int type, String message) {
        // Type 1 carries a CallEvent name and type 2 a GiftInfo JSON, matching the switch in
        // onInstantMessage; the channel name lets the receiver drop messages meant for another
        // call.
        controller.sendInstantMessage(JsonUtils.toJson(new ChatInfo(type, channelName, message)));
    }

    @Override
    public void sendGift(final GiftInfo info) {
        // The sender is always callData's user and the receiver the peer, whatever isCaller is.
        disposables.add(CallRequests.sendGift(CallRequests.buildGiftParams(channelName, callData.userId, peerInfo.userId, info), new HttpCallback<RespInfo<Boolean, Object>>() {
            @Override
            protected void onCompleted(RespInfo<Boolean, Object> data, HttpError error) {
                if (data != null) {
                    // A null or false result counts as a refusal and shows the server message;
                    // only a true result notifies the peer (type 2) and the local UI, and isSender
                    // is set only after the JSON for the peer has been built.
                    if (data.data == null || data.data.result == null || !data.data.result) {
                        EventBus.send(data.message);
                    } else {
                        sendChatInfo(2, JsonUtils.toJson(info));
                        info.isSender = true;
                        EventBus.send(info);
                    }
                } else {
                    // With no response body a generic network error is shown instead.
                    EventBus.send(context.getString(R.string.network_error_msg));
                }
            }
        }));
    }

    public void setController(CallController controller) {
        this.controller = controller;
    }

    @Override
    public void onInstantMessage(String msg) {
        try {
            ChatInfo info = JsonUtils.fromJson(msg, ChatInfo.class);
            // Messages for another channel are ignored; a null channel or an unknown event name
            // throws and is swallowed by the catch below.
            if (info.channel.equals(channelName)) {
                switch (info.type) {
                    case 1:  // 通话事件
                        CallEvent event = CallEvent.valueOf(info.message);
                        if (callType == CallType.NORMAL) {
                            switch (event) {
                                // BUSYING has no break, so it reports 1000 and then also sets
                                // remoteEnded like HANGUP, REFUSE and TIMEOUT; other events, and
                                // every event on non-NORMAL calls, are only forwarded.
                                case BUSYING:   // 对方在忙时上报事件
                                    reportEvent(1000);
                                case HANGUP:  // 对方挂电话时更新本地状态
                                case REFUSE:
                                case TIMEOUT:
                                    remoteEnded = true;
                                    break;
                            }
                        }
                        // Every call event is forwarded to the UI regardless of call type.
                        EventBus.send(CallEvent.valueOf(info.message));
                        break;
                    case 2:   // 礼物信息
                        EventBus.send(JsonUtils.fromJson(info.message, GiftInfo.class));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVideoEnabled(boolean enable) {
        // Only notifies the peer with a type-1 chat message; nothing local changes here.
        sendChatInfo(1, enable ? CallEvent.VIDEOON.name() : CallEvent.VIDEOFF.name());
    }

    @Override
    public void accept() {
        // Accepting moves straight to CALLING and arms the 30 s connection timeout, which sends
        // FAILED unless state moves on first, for example through startBilling.
        controller.acceptInvite();
        state = CallState.CALLING;
        stopVibration();
        stopRingtone();
        startCallTimeout();
    }

    public boolean isController(CallController controller) {
        return this.controller == controller;
    }

    @Override
    public void refuse() {
        // Reports session end (event 105) to the server but does not change state.
        controller.refuseInvite();
        CallRequests.reportCallEnd(buildSessionParams());
    }

    @Override
    public void end() {
        // After the first call, repeat calls return at once. Unanswered states fall through into
        // stopping ring and vibration, REFUSED only stops them, and CALLING and BILLING skip the
        // switch entirely.
        switch (state) {
            case CLOSED:   // 如果之前已经关闭了
                return;
            case INITIAL:
            case WAITING:
            case RINGING:
                // Only the caller cancels a pending invite; a callee ending before answering just
                // silences the ring.
                if (isCaller) {
                    controller.endInvite();  // 主动呼叫的挂断要给对方发送信令
                    if (callType == CallType.NORMAL) {
                        reportEvent(1000);
                    }
                }
            case REFUSED:
                stopVibration();
                stopRingtone();
        }
        // These run for every state except CLOSED; clearing disposables here stops all timers, the
        // heartbeat and pending requests.
        controller.leaveChannel();
        state = CallState.CLOSED;
        disposables.clear();
        Map<String, Object> sessionParams = buildSessionParams();
        // True when the caller hung up itself or the callee saw the peer end first. Example:
        // caller ends with remoteEnded false gives true; callee with remoteEnded true gives true;
        // callee ending on its own gives false.
        sessionParams.put("callerEnd", (isCaller && !remoteEnded) || (!isCaller && remoteEnded));
        CallRequests.reportBilling(sessionParams);
        // Billing-end (1002) goes out once, from the caller, with the duration in whole seconds.
        // For a non-NORMAL call with free duration, ending 45 s after startTime gives 45000 ≤
        // 60000, so nothing is sent and billingStopped stays false.
        if (isCaller && startTime > 0 && !billingStopped && (callType == CallType.NORMAL || callData.freeDuration <= 0 || System.currentTimeMillis() - startTime > 60000)) {  // 非普通通话有免费时长时，60秒内结束不上报
            IMManager.sendCallMessage(peerInfo.userId, 1002, (System.currentTimeMillis() - startTime) / 1000);
            billingStopped = true;
        }
    }

    @Override
    public void ring() {
        // startVibration does nothing on the caller side, so the caller only hears the waiting
        // tone.
        playRingtone();
        startVibration();
        state = CallState.RINGING;
    }

    @Override
    public void startBilling() {
        // The request is sent and state set to BILLING at once, before any response, so the 30 s
        // connection timeout no longer sends FAILED whatever the outcome.
        disposables.add(CallRequests.tellCallStart(buildSessionParams(), new HttpCallback<RespInfo<String, Object>>() {
            @Override
            protected void onCompleted(RespInfo<String, Object> data, HttpError error) {
                // No response or an empty result is treated as a failed start.
                if (data == null || data.data == null || TextUtils.isEmpty(data.data.result)) {
                    EventBus.send(context.getString(R.string.network_error_msg));
                    EventBus.send(CallEvent.FAILED);
                } else {
                    // The result is DES3-encoded JSON; only eventType 102 is handled, and any
                    // other eventType is ignored without a UI event.
                    String decodedMsg = DES3Util.decode(data.data.result);
                    try {
                        if (LogCat.isEnabled(Log.DEBUG)) {
                            LogCat.d(getClass(), "tellCallStart : " + decodedMsg);
                        }
                        JSONObject json = new JSONObject(decodedMsg);
                        if (json.optInt("eventType") == 102) {
                            JSONObject innerJson = json.optJSONObject("result");
                            if (innerJson != null) {
                                boolean start = innerJson.optBoolean("start");
                                if (!start) {
                                    EventBus.send(data.message);
                                    EventBus.send(CallEvent.FAILED);
                                    if (LogCat.isEnabled(Log.DEBUG)) {
                                        LogCat.d(getClass(), "tellCallStart response: start value is false");
                                    }
                                } else {
                                    // startTime is set only on a confirmed start, which is what
                                    // lets end() send billing-end later.
                                    startTime = System.currentTimeMillis();
                                    long balance = innerJson.optLong("balance");
                                    long deal = innerJson.optLong("deal");
                                    long calledBalance = innerJson.optLong("calledBalance");
                                    // Unlike the opt calls, getDouble throws when standard is
                                    // missing, which lands in the catch below and sends FAILED.
                                    double standard = innerJson.getDouble("standard");
                                    if (standard != 0) {
                                        ratePerMinute = (float) standard;
                                    }
                                    EventBus.send(new ChatStartEvent(balance, calledBalance, deal));
                                    if (LogCat.isEnabled(Log.DEBUG)) {
                                        LogCat.d(getClass(), "start balance: " + balance);
                                        LogCat.d(getClass(), "start calledBalance: " + calledBalance);
                                        LogCat.d(getClass(), "init deal: " + deal);
                                    }
                                    // The heartbeat begins only after the server confirms billing.
                                    startHeartbeat();
                                }
                            } else {
                                EventBus.send(data.message);
                                EventBus.send(CallEvent.FAILED);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.send(data.message);
                        EventBus.send(CallEvent.FAILED);
                    }
                }
            }
        }));
        state = CallState.BILLING;
    }

    public CallState getState() {
        return state;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return peerInfo;
    }

    @Override
    public boolean isCaller() {
        return isCaller;
    }

    @Override
    public String getSecret() {
        return peerInfo.secret;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public float getRatePerMinute() {
        return ratePerMinute;
    }

    @Override
    public CallType getCallType() {
        // A null callType reads as NORMAL here.
        return callType == null ? CallType.NORMAL : callType;
    }

    @Override
    public long getFreeDuration() {
        // Free duration comes from the caller's data: callData when this side dialed, peerInfo
        // otherwise.
        return isCaller ? callData.freeDuration : peerInfo.freeDuration;
    }

    @Override
    public void onPeerAccepted() {
        // Peer acceptance mirrors accept(): CALLING plus the 30 s connection timeout.
        state = CallState.CALLING;
        EventBus.send(CallEvent.ACCEPT);
        stopRingtone();
        startCallTimeout();
    }

    @Override
    public void onPeerRefused() {
        // Only an invite still RINGING becomes REFUSED and notifies the UI; remoteEnded is set in
        // every state.
        if (state == CallState.RINGING) {
            state = CallState.REFUSED;
            EventBus.send(CallEvent.REFUSE);
            if (callType == CallType.NORMAL) {
                reportEvent(1001);
            }
        }
        remoteEnded = true;
    }

    @Override
    public void onPeerEnded() {
        // State is not changed here; the session stays open until end() runs.
        EventBus.send(CallEvent.HANGUP);
        remoteEnded = true;
    }

    @Override
    public void onInviteFailed() {
        EventBus.send("对方暂时无法接通");
        EventBus.send(CallEvent.FAILED);
    }

    // Ringtone Control
    protected void playRingtone() {
        // Any earlier player is released first, so repeated ring() calls never overlap. The caller
        // gets call_wait and the callee default1, both looping until stopRingtone; a load failure
        // just leaves silence.
        stopRingtone();
        try {
            mediaPlayer = new MediaPlayer();
            if (isCaller()) {
                mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/call_wait"));
            } else {
                mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/default1"));
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Vibration Control
    protected void startVibration() {
        // Only the callee vibrates, and the pattern repeats from index 0 until cancel().
        if (!isCaller) {
            stopVibration();
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(new long[]{200, 400, 600}, 0);
            }
        }
    }

    // 此方法用来控制接通后的通话超时方法
    protected void startCallTimeout() {
        // 30 s after connecting, a session still in CALLING, with billing not started, is reported
        // as FAILED.
        disposables.add(Observable.timer(30, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) throws Exception {
                if (state == CallState.CALLING) {
                    EventBus.send("通话异常，请稍后重试");
                    EventBus.send(CallEvent.FAILED);
                }
            }
        }));
    }

    protected void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    protected void stopRingtone() {
        if (mediaPlayer != null) {
            // release() runs even when the player is not playing, so the player is freed whether
            // or not it started.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    protected void startHeartbeat() {
        // Sends event 100 with fresh session params every 30 s on the io scheduler, until
        // disposables is cleared.
        disposables.add(Observable.interval(30, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) {
                CallRequests.sendHeartbeat(buildSessionParams());
            }
        }));
    }

    protected Map<String, Object> buildSessionParams() {
        // Keeps the caller first: when this side dialed, callData is the caller and peerInfo the
        // called side; otherwise the two swap.
        return isCaller ? CallRequests.buildCallParams(channelName, callData.userId, callData.userNo, peerInfo.userId, peerInfo.userNo) : CallRequests.buildCallParams(channelName, peerInfo.userId, peerInfo.userNo, callData.userId, callData.userNo);
    }
}
