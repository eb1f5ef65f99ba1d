/*
 * Wraps the messaging client in static helpers to set it up, connect the logged-in user, send call
 * result messages and log out. init must run first. It registers CommandMessage, hands received
 * commands to CallManager and reacts when the user is logged in elsewhere. Connecting uses a token
 * cached per user in CallKitPrefs, or fetches one over HTTP when none is cached, stores it and
 * then connects. When the server rejects a token, the token is cleared and the connect path is
 * retried, with retryCount shared across these calls.
 */
package com.calnotix.callkit.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calnotix.callkit.base.AlertActivity;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.event.NotifyEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.LogCat;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * 消息通道管理器
 */
public class IMManager {
    /**
     * Counts reconnect attempts after rejected tokens. It is reset only in init, so the limit of 3
     * covers every rejection since then.
     */
    private static int retryCount = 0;

    public static void logout() {
        RongIMClient.getInstance().logout();
    }

    /**
     * 初始化消息通道
     *
     * @param context the context
     */
    public static void init(Context context) {
        RongIMClient.init(context, "YOUR_RONGCLOUD_APP_KEY");
        try {
            // Registration lets received bytes be decoded into CommandMessage; a failure here is
            // only printed.
            RongIMClient.registerMessageType(CommandMessage.class);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }
        //设置接收消息的监听器。
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                MessageContent msg = message.getContent();
                // Messages with no content are passed on untouched.
                if (msg == null)
                    return false;
                if (msg  instanceof CommandMessage) {
                    // 呼叫命令
                    CallManager.handleCommandMessage((CommandMessage) msg);
                    return true; // 终止消息继续传播
                }
                return false;
            }
        });
        retryCount = 0;
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus) {
                switch (connectionStatus) {
                    // Only being kicked by another login is handled. AlertActivity logs out and
                    // sends KickOffEvent itself.
                    case KICKED_OFFLINE_BY_OTHER_CLIENT:
                        context.startActivity(new Intent(context, AlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                }
            }
        });
    }

    /**
     * 连接消息通道
     *
     * @param context the context
     * @param rongToken 融云token
     */
    public static void connect(Context context, String rongToken) {
        // 连接
        RongIMClient.connect(rongToken, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                LogCat.d("IMModel", "onTokenIncorrect");
                // Clearing the cached token makes connectIfLoggedIn fetch a fresh one instead of
                // reusing the rejected one. With retryCount starting at 0, rejections one to three
                // each start a retry, and the fourth stops retrying.
                CallKitPrefs.setRongToken(context, UserInfo.MINE.user_id, null);
                if (retryCount < 3) {
                    retryCount++;
                    connectIfLoggedIn(context);
                }
            }

            @Override
            public void onSuccess(String userId) {
                LogCat.d("IMModel", "RongIM connect success: " + userId);
                EventBus.send(new NotifyEvent(10002));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Other connect errors are only logged, and no retry is made from here.
                LogCat.d("IMModel", "RongIM connect error: " + errorCode.getMessage());
            }
        });
    }

    /**
     * 发送呼叫消息
     *
     * @param targetId  targetId
     * @param code      call result
     * @param duration  duration
     */
    public static void sendCallMessage(String targetId, int code, long duration) {
        // Sent as a private conversation message to targetId with empty push content and null push
        // data. Every send callback is empty, so the delivery result is not acted on.
        MessageContent msgContent = new CallMessage(code, duration);

        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, msgContent);

        RongIMClient.getInstance().sendMessage(message, "", null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
            }

            @Override
            public void onError(Message messages, RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /**
     * Returns true only when the client is already connected. Otherwise it starts a connect
     * attempt as a side effect and returns false at once, without waiting for that attempt.
     */
    public static boolean isConnected(Context context) {
        boolean success = false;
        if (RongIMClient.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            connectIfLoggedIn(context);
        } else
            success = true;
        return success;
    }

    public static void connectIfLoggedIn(Context context) {
        // Guests never connect. For a logged-in user, a cached token is tried first, which avoids
        // an HTTP round trip.
        if (!UserInfo.MINE.isGuest()) {
            String token = CallKitPrefs.getRongToken(context, UserInfo.MINE.user_id);
            if (!TextUtils.isEmpty(token))
                IMManager.connect(context, token);
            else
                // get token & connect.
                IMManager.fetchTokenAndConnect(context);
        }
    }

    /**
     * When the response holds no non-empty token, nothing is stored and no connect is made, and
     * the error argument is never checked.
     */
    public static void fetchTokenAndConnect(final Context context) {
        // 获取token
        HttpCallback.apply(DataService.API.getRongCloudToken()).subscribe(new HttpCallback() {
            @Override
            protected void onCompleted(Object obj, HttpError error) {
                handleResult((RespInfo) obj, error);
            }

            protected void handleResult(RespInfo<String, Object> result, HttpError error) {
                if (result != null && result.data != null && !TextUtils.isEmpty(result.data.result)) {
                    // The token is stored before connecting so that a later connectIfLoggedIn can
                    // reuse it.
                    CallKitPrefs.setRongToken(context, UserInfo.MINE.user_id, result.data.result);
                    IMManager.connect(context, result.data.result);
                }
            }
        });
    }
}
