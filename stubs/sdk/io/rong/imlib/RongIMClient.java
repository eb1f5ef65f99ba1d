/*
 * Stand-in for the RongCloud IM SDK client: an in-process message service; see stubs/sdk/README.md.
 *
 * connect(token) takes the tokens the stand-in server issues (userId + "." + hex HMAC-SHA256 of the
 * user id). A message goes to the target user as its content's encode() bytes, decoded by the
 * content class's byte[] constructor; it waits in a queue while that user is not connected.
 * A second connection for a connected user id kicks the first.
 *
 * Extra entry, not in the real SDK: connectPeer(userId, listener) connects a second party in the
 * same process under its own user id; Peer.send(targetId, content) and Peer.disconnect().
 *
 * Every callback and delivery is posted to the main looper.
 */
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RongIMClient {
    private static final String TOKEN_KEY = "callkit-im-standin";
    private static final Object LOCK = new Object();
    private static final RongIMClient INSTANCE = new RongIMClient();
    /** Connected parties by user id, and messages waiting for a user who is not connected. */
    private static final Map<String, Peer> CONNECTED = new HashMap<>();
    private static final Map<String, List<Message>> QUEUED = new HashMap<>();
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;

    /** Never null: there is no separate service process here that could lose it. */
    private final Object mLibHandler = new Object();
    private Peer connection;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;

    private RongIMClient() {
    }

    /**
     * Both arguments are ignored, unlike the SDK's init, which binds the client to the app key.
     */
    public static void init(Context context, String appKey) {
        // nothing to set up for an in-process service
    }

    /**
     * Only the annotation is checked, and no record is kept. Any content class with a byte[]
     * constructor is decoded on receipt, registered or not. The SDK, by contrast, hands an
     * unregistered type to the app as an unknown message.
     */
    public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
        if (type.getAnnotation(MessageTag.class) == null) {
            throw new AnnotationNotFoundException(type.getName() + " has no @MessageTag");
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * ConnectCallback.onError is never called here, while the SDK calls it when a connection
     * fails.
     */
    public static RongIMClient connect(String token, final ConnectCallback callback) {
        final String userId = userIdOf(token);
        if (userId == null) {
            post(() -> callback.onTokenIncorrect());
            return INSTANCE;
        }
        synchronized (LOCK) {
            Peer current = INSTANCE.connection;
            if (current != null && current.userId.equals(userId) && CONNECTED.get(userId) == current) {
                post(() -> callback.onSuccess(userId));
                return INSTANCE;
            }
            INSTANCE.logout();
            INSTANCE.connection = new Peer(userId, null) {
                @Override
                OnReceiveMessageListener listener() {
                    return receiveListener;
                }

                @Override
                void kicked() {
                    if (INSTANCE.connection == this) {
                        INSTANCE.connection = null;
                        INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
                    }
                }
            };
            // The status goes straight from DISCONNECTED to CONNECTED; the SDK reports CONNECTING
            // while it connects.
            INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            post(() -> callback.onSuccess(userId));
            attach(INSTANCE.connection);
        }
        return INSTANCE;
    }

    /**
     * Extra entry for a second party in this process: connects userId (kicking whoever holds it)
     * and hands it the messages queued for it. Its messages reach listener on the main looper.
     */
    public static Peer connectPeer(String userId, OnReceiveMessageListener listener) {
        Peer peer = new Peer(userId, listener);
        synchronized (LOCK) {
            attach(peer);
        }
        return peer;
    }

    public void logout() {
        synchronized (LOCK) {
            if (connection != null) {
                CONNECTED.remove(connection.userId, connection);
                connection = null;
            }
            setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        }
    }

    /**
     * pushContent and pushData are ignored, so no push notification is sent for a target that is
     * offline, unlike the SDK.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        Peer from;
        synchronized (LOCK) {
            from = connection;
        }
        send(from, message, callback);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        synchronized (LOCK) {
            return status;
        }
    }

    private void setStatus(final ConnectionStatusListener.ConnectionStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            post(() -> {
                ConnectionStatusListener listener = statusListener;
                if (listener != null) {
                    listener.onChanged(newStatus);
                }
            });
        }
    }

    /** Caller holds LOCK. */
    private static void attach(Peer peer) {
        Peer old = CONNECTED.put(peer.userId, peer);
        if (old != null && old != peer) {
            old.kicked();
        }
        List<Message> queued = QUEUED.remove(peer.userId);
        if (queued != null) {
            for (int i = 0; i < queued.size(); i++) {
                deliver(peer, queued.get(i), queued.size() - 1 - i);
            }
        }
    }

    private static void send(Peer from, final Message message, final IRongCallback.ISendMessageCallback callback) {
        Message copy = from == null ? null : copyOf(from.userId, message);
        if (callback != null) {
            post(() -> callback.onAttached(message));
            final ErrorCode error = from == null ? ErrorCode.NOT_CONNECTED : copy == null ? ErrorCode.CONTENT_INVALID : null;
            post(() -> {
                if (error == null) {
                    callback.onSuccess(message);
                } else {
                    callback.onError(message, error);
                }
            });
        }
        if (copy == null) {
            return;
        }
        // Nothing is kept after delivery and the MessageTag flags are never read, so there is no
        // message history or unread count. The SDK keeps these in its local message store.
        synchronized (LOCK) {
            if (CONNECTED.get(from.userId) != from) {
                return;
            }
            Peer to = CONNECTED.get(message.getTargetId());
            if (to != null) {
                deliver(to, copy, 0);
            } else {
                List<Message> queue = QUEUED.get(message.getTargetId());
                if (queue == null) {
                    queue = new ArrayList<>();
                    QUEUED.put(message.getTargetId(), queue);
                }
                queue.add(copy);
            }
        }
    }

    /**
     * The message as the receiver sees it: the content's encode() bytes decoded by its class's
     * byte[] constructor, as the SDK decodes a message that comes from another client.
     */
    private static Message copyOf(String senderId, Message message) {
        try {
            MessageContent content = message.getContent();
            Message copy = Message.obtain(senderId, message.getConversationType(),
                    content.getClass().getConstructor(byte[].class).newInstance((Object) content.encode()));
            copy.setSenderUserId(senderId);
            return copy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void deliver(final Peer to, final Message message, final int left) {
        post(() -> {
            OnReceiveMessageListener listener = to.listener();
            if (listener != null) {
                listener.onReceived(message, left);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The user id a token names, or null when the token is not one the server issued. */
    private static String userIdOf(String token) {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        String userId = token.substring(0, dot);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(userId.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            boolean valid = MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8),
                    token.substring(dot + 1).getBytes(StandardCharsets.UTF_8));
            return valid ? userId : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A party connected to the service: the app's client, or a second party from connectPeer. */
    public static class Peer {
        final String userId;
        private final OnReceiveMessageListener listener;

        Peer(String userId, OnReceiveMessageListener listener) {
            this.userId = userId;
            this.listener = listener;
        }

        OnReceiveMessageListener listener() {
            return listener;
        }

        void kicked() {
        }

        /** Sends a private message; dropped once this party is disconnected or kicked. */
        public void send(String targetId, MessageContent content) {
            RongIMClient.send(this, Message.obtain(targetId, Conversation.ConversationType.PRIVATE, content), null);
        }

        public void disconnect() {
            synchronized (LOCK) {
                CONNECTED.remove(userId, this);
            }
        }
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        /**
         * There are fewer statuses here than in the SDK's enum, which also reports token, server
         * and blocked-user failures.
         */
        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    /**
     * There are just two codes here; the SDK's ErrorCode has many more.
     */
    public enum ErrorCode {
        NOT_CONNECTED(30001, "not connected"),
        CONTENT_INVALID(30016, "message content cannot be encoded");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }
}
