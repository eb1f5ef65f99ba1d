/*
 * Keeps the signed-in user in UserInfo.MINE and drives a small state machine through one
 * SessionManager created by init. On creation, the manager restores the last user from a JSON file
 * keyed by user id, falling back to a device-id user. It then requests fresh user info if the
 * network is up, or later when the network listener sees Wi-Fi or mobile while still in state 0.
 * Results are broadcast on the event bus, and logout resets to the device-id user. init must run
 * before any other public method except initConfig.
 */
package com.calnotix.callkit.flow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.event.ErrorEvent;
import com.calnotix.callkit.bean.event.NotifyEvent;
import com.calnotix.callkit.bean.event.UserInfoEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.message.IMManager;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.FileUtils;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.NetworkMonitor;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;

public class CallKitSession {

	@SuppressLint("StaticFieldLeak")
	private static SessionManager sessionManager = null;

	/**
	 * Repeat calls re-run the network and call manager setup but keep the first SessionManager.
	 */
	public static void init(Context context) {
		NetworkMonitor.init(context);
		if (sessionManager == null) {
			sessionManager = new SessionManager(context);
		}
		CallManager.init(context);
	}

	public static void switchUser(UserInfo userInfo, boolean autoLogin) {
		ensureInitialized();
		// Passing true for saveCache writes the user to disk as well as making it current.
		sessionManager.applyUser(userInfo, true, autoLogin);
	}

	public static void login(UserInfo user) {
		ensureInitialized();
		// Only makes the user current and caches it; the state and the remembered last-user id
		// stay unchanged.
		sessionManager.saveUser(user);
	}

	public static void goOnline() {
		ensureInitialized();
		sessionManager.enterOnlineState();
	}

	public static void logout() {
		ensureInitialized();
		sessionManager.logout();
	}

	public static void initConfig(Context context) {
		IMManager.connectIfLoggedIn(context.getApplicationContext());
	}

	private static void ensureInitialized() {
		if (sessionManager == null) {
			throw new IllegalStateException("method init is not called");
		}
	}

	private static class SessionManager {

		// 0: not started, 1: fetching user info, 2: user ready
		int state = 0;
		final Context appContext;
		Disposable userInfoRequest;

		final NetworkMonitor.Listener networkListener = new NetworkMonitor.Listener() {
			@Override
			public void onNetworkChanged(int networkType) {
				if ((networkType == NetworkMonitor.TYPE_WIFI || networkType == NetworkMonitor.TYPE_MOBILE)
						&& state == 0) {
					onNetworkAvailable();
				}
			}
		};

		SessionManager(Context context) {
			appContext = context.getApplicationContext();
			NetworkMonitor.registerListener(networkListener);
			String deviceUID = CallKitPrefs.getDeviceId(context);
			// The device id serves both as the key for the remembered user id and as the fallback
			// identity.
			loadUser(CallKitPrefs.getLastUserId(context, deviceUID), deviceUID);
			onNetworkAvailable();
		}

		/**
		 * Fetches user info, then moves to state 1; the network listener only restarts a session
		 * from state 0.
		 */
		void startSession() {
			fetchUserInfo();
			state = 1;
		}

		void saveUser(UserInfo userInfo) {
			UserInfo.MINE = userInfo;
			// A null or empty id skips the disk write; write errors are only printed.
			if (userInfo.user_id != null && userInfo.user_id.length() > 0) {
				try {
					FileUtils.writeDataToFile(appContext, "/users/" + userInfo.user_id, JsonUtils.toJson(userInfo));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		void applyUser(UserInfo userInfo, boolean saveCache, boolean autoLogin) {
			UserInfo.MINE = userInfo;
			state = 2;
			CallKitPrefs.setLastUserId(appContext, UserInfo.MINE.user_id);
			// A guest user with autoLogin asks the server for the full profile straight away.
			if (userInfo.isGuest() && autoLogin) {
				fetchUserInfo();
			}
			if (saveCache) {
				saveUser(userInfo);
			}
		}

		void loadUser(String userId, String deviceUID) {
			try {
				UserInfo.MINE = JsonUtils.fromJson(
						FileUtils.readFromFile(appContext, "/users/" + userId), UserInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// finally guarantees MINE is a user with an id after loading, even when the read or
				// parse throws.
				if (UserInfo.MINE == null || TextUtils.isEmpty(UserInfo.MINE.user_id)) {
					UserInfo.MINE = new UserInfo(deviceUID, deviceUID);
				}
			}
		}

		void onNetworkAvailable() {
			if (NetworkMonitor.isAvailable()) {
				startSession();
			}
		}

		void logout() {
			HashMap<String, String> params = new HashMap<>();
			// The server call is fire-and-forget: its reply is ignored, and the local reset below
			// runs without waiting for it.
			params.put("user_id", UserInfo.MINE.user_id);
			HttpCallback.apply(DataService.API.logout(params)).subscribeWith(new HttpCallback<RespInfo<Boolean, Object>>() {
				@Override
				protected void onCompleted(RespInfo<Boolean, Object> result, HttpError err) {
				}
			});
			IMManager.logout();
			MobclickAgent.onProfileSignOff();
			String uid = CallKitPrefs.getDeviceId(appContext);
			CallKitPrefs.setLastUserId(appContext, uid);
			UserInfo.MINE = new UserInfo(uid, uid);
			CallManager.logout();
		}

		void fetchUserInfo() {
			// Cancels any request still in flight, so only the latest reply updates the user.
			if (userInfoRequest != null) {
				userInfoRequest.dispose();
			}
			userInfoRequest = HttpCallback.apply(DataService.API.getUserInfo()).subscribeWith(new HttpCallback<RespInfo<UserInfo, Object>>() {
				@Override
				protected void onCompleted(RespInfo<UserInfo, Object> result, HttpError err) {
					userInfoRequest = null;
					// No response sends ErrorEvent(-1), a response without data sends
					// ErrorEvent(-1) with the server message, and data without a result nickname
					// sends ErrorEvent(0); only responses that carry data move to state 2.
					if (result != null) {
						if (result.data != null) {
							if (result.data.result != null && result.data.result.nickname != null) {
								applyUser(result.data.result, true, false);
								EventBus.send(new UserInfoEvent(result.data.result, true));
							} else {
								EventBus.send(new ErrorEvent(0));
							}
							state = 2;
						} else {
							EventBus.send(new ErrorEvent(-1, result.message));
						}
					} else {
						EventBus.send(new ErrorEvent(-1));
					}
				}
			});
		}

		void enterOnlineState() {
			state = 2;
			initConfig(appContext);
			CallManager.login();
			EventBus.send(new NotifyEvent(10009));
		}
	}
}
