/*
 * Static entry point to the SDK. init sets up the analytics agent, HTTP layer, session, image
 * loader, messaging, activity tracking and location with the application context. Each request
 * method builds a DataService call, wraps it with HttpCallback.apply, maps the RespInfo envelope
 * to a simple result and subscribes the caller's CallKitCallback. Successful user calls feed the
 * returned or edited user into CallKitSession. UserInfo.MINE is the shared current-user state that
 * several methods read and write.
 */
package com.calnotix.callkit.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.bean.user.LoginInfo;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.flow.CallKitSession;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpContext;
import com.calnotix.callkit.message.IMManager;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.analytics.EventTracker;
import com.calnotix.callkit.swipeback.ActivityStack;
import com.calnotix.callkit.unity.ActivityTracker;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.unity.LocationHelper;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.List;

public class CallKitContext {

    /**
     * Host callbacks for sharing content and for asking the host to log a user in; init registers
     * them through CallActions.
     */
    public interface Listener {
        void onShare(Activity activity, String url, String title, String desc, Bitmap img, String link);

        void onLogin(Activity context);
    }

    /**
     * credential is written to the current user before the request, so it stays set even when
     * binding fails. Gender is sent as 2 when isFemale is true and 1 otherwise.
     */
    public static void bindUser(String name, String mobile, String wx, String qq, boolean isFemale, CallKitCallback<Boolean> callback) {
        UserInfo.MINE.credential = name;
        EventTracker.track("sdk_bind_user");
        // switchUser and then goOnline run only when the response carries a user object; any
        // missing level of the envelope maps to false.
        HttpCallback.apply(DataService.API.bindUser(new LoginInfo(name, mobile, wx, qq, isFemale ? 2 : 1))).map(new Function<RespInfo<UserInfo, Object>, Boolean>() {
            @Override
            public Boolean apply(@NonNull RespInfo<UserInfo, Object> info) throws Exception {
                Boolean result = false;
                if (null != info && null != info.data && null != info.data.result) {
                    CallKitSession.switchUser(info.data.result, false);
                    CallKitSession.goOnline();
                    result = true;
                }
                return result;
            }
        }).subscribe(callback);
    }

    public static void fetchOnlineUserCount(CallKitCallback<Integer> callback) {
        HttpCallback.apply(DataService.API.getOnlineUserCount()).map(new Function<RespInfo<Integer, Object>, Integer>() {
            @Override
            public Integer apply(@NonNull RespInfo<Integer, Object> info) throws Exception {
                if (null != info && null != info.data) {
                    return info.data.result;
                }
                return null;
            }
        }).subscribe(callback);
    }

    public static void fetchOnlineUserMoments(CallKitCallback<List<MomentInfo>> callback) {
        // The arguments are fixed (-1L, SlipType.DOWN, 10), so every call issues the same query.
        HttpCallback.apply(DataService.API.getOnlineUserMoments(-1L, SlipType.DOWN, 10))
                .map(new Function<RespInfo<List<MomentInfo>, Object>, List<MomentInfo>>() {
                    @Override
                    public List<MomentInfo> apply(@NonNull RespInfo<List<MomentInfo>, Object> info) throws Exception {
                        if (null != info && null != info.data) {
                            return info.data.result;
                        }
                        return null;
                    }
                })
                .subscribe(callback);
    }

    /**
     * Same flow and result mapping as bindUser, without the credential write or tracking event;
     * the given callback is returned to the caller.
     */
    public static CallKitCallback<Boolean> fetchUserInfo(CallKitCallback<Boolean> callback) {
        HttpCallback.apply(DataService.API.getUserInfo()).map(new Function<RespInfo<UserInfo, Object>, Boolean>() {
            @Override
            public Boolean apply(@NonNull RespInfo<UserInfo, Object> info) throws Exception {
                Boolean result = false;
                if (null != info && null != info.data && null != info.data.result) {
                    CallKitSession.switchUser(info.data.result, false);
                    CallKitSession.goOnline();
                    result = true;
                }
                return result;
            }
        }).subscribe(callback);
        return callback;
    }

    public static CallKitCallback<String> updateUserInfo(CallKitCallback<String> callback) {
        EventTracker.track("sdk_bind_user");
        // Sends the current UserInfo.MINE object as it stands, so any fields set on it beforehand
        // are what the server receives.
        HttpCallback.apply(DataService.API.updateUserInfo(UserInfo.MINE))
                .map(new Function<RespInfo<Boolean, Object>, String>() {
                    @Override
                    public String apply(@NonNull RespInfo<Boolean, Object> info) throws Exception {
                        String result = null;
                        // Maps to "ok" only when result is true; otherwise the server's message is
                        // passed through, and a null envelope gives null.
                        if (null != info && null != info.data && null != info.data.result && info.data.result) {
                            CallKitSession.goOnline();
                            result = "ok";
                        } else if (info != null) {
                            result = info.message;
                        }
                        return result;
                    }
                }).subscribe(callback);
        return callback;
    }

    public static void updateUserInfo(String icon, String name, CallKitCallback<Boolean> callback) {
        // Builds a new user that carries the current id, credential, number, mobile and gender.
        // Nickname and avatar are replaced only when non-empty values are given, and MINE stays
        // untouched until the server confirms.
        UserInfo newInfo = new UserInfo(UserInfo.MINE.user_id, UserInfo.MINE.credential);
        newInfo.user_no = UserInfo.MINE.user_no;
        newInfo.mobile = UserInfo.MINE.mobile;
        newInfo.nickname = (name == null || name.length() == 0) ? UserInfo.MINE.nickname : name;
        newInfo.credential = UserInfo.MINE.credential;
        newInfo.gender = UserInfo.MINE.gender;
        if (null != icon && icon.length() > 0) {
            newInfo.avatar = icon;
        }
        HttpCallback.apply(DataService.API.updateUserInfo(newInfo))
                .map(new Function<RespInfo<Boolean, Object>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull RespInfo<Boolean, Object> info) throws Exception {
                        boolean done = false;
                        if (null != info && null != info.data && null != info.data.result && info.data.result) {
                            // Repeats the same non-empty checks so MINE matches what was sent,
                            // then logs the session in again with it.
                            if (null != icon && icon.length() > 0) {
                                UserInfo.MINE.avatar = icon;
                            }
                            if (null != name && name.length() > 0) {
                                UserInfo.MINE.nickname = name;
                            }
                            CallKitSession.login(UserInfo.MINE);
                            done = true;
                        }
                        return done;
                    }
                }).subscribe(callback);
    }

    public static void setShareEnabled(boolean enabled) {
        // Forwards the flag straight to CallActions.setGuestMode.
        CallActions.setGuestMode(enabled);
    }

    public static void setNightMode(Context context, boolean nightMode) {
        ThemeResources.applyTheme(context, nightMode);
        // Posts a fresh ThemeResources instance after the theme is applied so bus subscribers can
        // refresh.
        EventBus.send(new ThemeResources());
    }

    public static void init(Context context, final Listener listener) {
        // Every subsystem below receives the application context, so an Activity passed in is not
        // handed on.
        Context app = context.getApplicationContext();
        // Starts the analytics agent only when no app key is already configured, and leaves an
        // existing configuration alone.
        if (TextUtils.isEmpty(AnalyticsConfig.getAppkey(app))) {
            MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(app, "YOUR_UMENG_APP_KEY", app
                    .getPackageName()));
        }
        // actions
        CallActions.setListener(listener);

        HttpContext.init(app);
        CallKitSession.init(app);
        // images
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(app);
        }
        IMManager.init(app);
        // Both trackers take an Application, so they rely on the application context being the
        // Application instance.
        ActivityTracker.init((Application) app.getApplicationContext());
        ActivityStack.init((Application) app);
        EventTracker.init(app);
        LocationHelper.init(app);
        // Tracked last, after EventTracker.init has run.
        EventTracker.track("sdk_init");
    }

    public static void unbind() {
        // Only delegates to CallKitSession.logout; this method makes no request of its own.
        CallKitSession.logout();
    }
}
