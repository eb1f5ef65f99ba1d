/*
 * Static helpers that turn call and gift data into server requests. Call events share the
 * heartBeat endpoint: encryptEventParams writes a sessionType code into the given map,
 * DES3-encodes its JSON into data and stamps targetTime with the current millis. Methods that take
 * a callback subscribe it and return it so the caller can keep and dispose it, while
 * fire-and-forget reports subscribe with no observer and ignore the result.
 */
package com.calnotix.callkit.call;

import android.util.Log;

import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.utils.DES3Util;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.LogCat;

import java.util.HashMap;
import java.util.Map;

public class CallRequests {
    /**
     * 开始随机通话请求
     */
    public static HttpCallback startRandomCall(RandomSelection selection, HttpCallback<RespInfo<String, Object>> callback) {
        HttpCallback.apply(DataService.API.startRandom(selection)).subscribeWith(callback);
        return callback;
    }

    /**
     * 请求用于会话操作的Token
     */
    public static HttpCallback requestSignalToken(HttpCallback<RespInfo<String, Object>> callback) {
        HttpCallback.apply(DataService.API.getSignalToken()).subscribeWith(callback);
        return callback;
    }

    /**
     * 以 sessionType 101 发送加密的会话心跳
     */
    public static HttpCallback sendSessionHeartBeat(Map<String, Object> params, HttpCallback<RespInfo<String, Object>> callback) {
        HashMap<String, String> data = new HashMap<>();
        // Writes sessionType 101 into the caller's map, so the map is changed by this call.
        params.put("sessionType", 101);
        data.put("data", DES3Util.encode(JsonUtils.toJson(params)));
        data.put("targetTime", String.valueOf(System.currentTimeMillis()));
        return HttpCallback.apply(DataService.API.heartBeat(data)).subscribeWith(callback);
    }

    /**
     * 把通话维护参数加密转换为发送给服务器的格式
     */
    public static HashMap<String, String> encryptEventParams(int type, Map<String, Object> params) {
        HashMap<String, String> data = new HashMap<>();
        // The caller's map is modified too; a map reused afterwards still carries the last
        // sessionType until the next call overwrites it.
        params.put("sessionType", type);
        data.put("data", DES3Util.encode(JsonUtils.toJson(params)));
        data.put("targetTime", String.valueOf(System.currentTimeMillis()));
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(CallRequests.class, "send to server msg: event: " + type);
        }
        return data;
    }

    /**
     * 创建送礼物参数
     */
    public static Map<String, Object> buildGiftParams(String channelName, String senderId, String receiverId, GiftInfo giftInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelName", channelName);
        // Same naming as buildCallParams: userId is the sender and desUserId the receiver.
        params.put("userId", senderId);
        params.put("desUserId", receiverId);
        params.put("giftNo", giftInfo.giftNo);
        params.put("count", giftInfo.count);
        return params;
    }

    /**
     * 创建通话维护参数
     */
    public static Map<String, Object> buildCallParams(String channelName, String callerId, String callerNo, String calledId, String calledNo) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelName", channelName);
        // userId/userNo always name the caller and desUserId/desUserNo the called side;
        // BaseCallSession swaps its arguments to keep that order.
        params.put("userId", callerId);
        params.put("userNo", callerNo);
        params.put("desUserId", calledId);
        params.put("desUserNo", calledNo);
        if (LogCat.isEnabled(Log.DEBUG)) {
            LogCat.d(CallRequests.class, "send to server msg: channel_name: " + channelName);
        }
        return params;
    }

    /**
     * 拒绝通话时上报
     */
    public static void reportCallEnd(Map<String, Object> params) {
        // Event 105, sent on refusal; the result is ignored.
        HttpCallback.apply(DataService.API.heartBeat(encryptEventParams(105, params))).subscribe();
    }

    /**
     * 通知后台可以开始计费了
     */
    public static HttpCallback tellCallStart(Map<String, Object> params, HttpCallback<RespInfo<String, Object>> callback) {
        // Event 102; the encoded response is decoded and checked by BaseCallSession.startBilling.
        HttpCallback.apply(DataService.API.heartBeat(encryptEventParams(102, params))).subscribeWith(callback);
        return callback;
    }

    /**
     * 通知后台对话结束
     */
    public static void reportBilling(Map<String, Object> params) {
        // Event 103, sent on every end(); the result is ignored.
        HttpCallback.apply(DataService.API.heartBeat(encryptEventParams(103, params))).subscribe();
    }

    /**
     * 发送礼物
     */
    public static HttpCallback sendGift(Map<String, Object> params, HttpCallback<RespInfo<Boolean, Object>> callback) {
        HashMap<String, String> data = new HashMap<>();
        // Unlike call events, gift data gets no sessionType and goes to its own endpoint.
        data.put("data", DES3Util.encode(JsonUtils.toJson(params)));
        data.put("targetTime", String.valueOf(System.currentTimeMillis()));
        return HttpCallback.apply(DataService.API.sendGift(data)).subscribeWith(callback);
    }

    /**
     * 发送心跳
     */
    public static void sendHeartbeat(Map<String, Object> body) {
        // Event 100, sent repeatedly by startHeartbeat; the result is ignored.
        HttpCallback.apply(DataService.API.heartBeat(encryptEventParams(100, body))).subscribe();
    }
}
