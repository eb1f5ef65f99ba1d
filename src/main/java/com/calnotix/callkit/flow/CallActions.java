/*
 * Static entry points that screens use for login, recharge, calling, sharing and status display.
 * Login and sharing are delegated to the single listener set through setListener; without one,
 * those calls do nothing beyond analytics. Recharge opens the embedded web screen on a URL built
 * from the current hosts and the signed-in user. callUser shows a spinner while the call manager
 * connects, then reports a failure as a dialog or a toast.
 */
package com.calnotix.callkit.flow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.analytics.EventTracker;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.HttpContext;
import com.calnotix.callkit.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class CallActions {

	/**
	 * Holds the host app's callbacks; a later setListener call replaces the earlier one.
	 */
	private static CallKitContext.Listener listener;
	private static boolean guestMode;

	public static void setListener(CallKitContext.Listener listener) {
		CallActions.listener = listener;
	}

	public static void setGuestMode(boolean mode) {
		guestMode = mode;
	}

	public static boolean getGuestMode() {
		return guestMode;
	}

	public static void requestLogin(Activity activity) {
		if (CallActions.listener != null) {
			CallActions.listener.onLogin(activity);
		}
	}

	public static void startRecharge(Activity activity) {
		EventTracker.track("sdk_recharge");
		Intent intent = new Intent(activity, WebEmbedActivity.class);
		intent.putExtra("video_url", buildRechargeUrl(activity));
		// Request code 101 lets the caller match the result in onActivityResult; the fragment
		// variant below uses the same code.
		activity.startActivityForResult(intent, 101);
	}

	public static void startRechargeFromFragment(Fragment fragment) {
		EventTracker.track("sdk_recharge");
		Intent intent = new Intent(fragment.getContext(), WebEmbedActivity.class);
		intent.putExtra("video_url", buildRechargeUrl(fragment.getActivity()));
		fragment.startActivityForResult(intent, 101);
	}

	public static void callUser(final Activity activity, UserInfo user) {
		EventTracker.track("sdk_info_call");
		// A guest user gets the login flow instead of a call.
		if (UserInfo.MINE.isGuest()) {
			requestLogin(activity);
		} else {
			final ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("请稍侯...");
			dialog.setOwnerActivity(activity);
			dialog.show();
			// The callback keeps only a weak reference, so a pending call does not keep a closed
			// screen in memory; a cleared reference or a finishing screen skips all failure
			// feedback.
			final WeakReference<Activity> weakRef = new WeakReference<>(activity);
			CallManager.startCall(user.user_id, user.user_no, user.nickname, user.avatar, new CallManager.Listener() {

				@Override
				public void onCallResult(boolean success, String msg) {
					Activity activity = weakRef.get();
					// Because of the spinner check, only the first result that finds it showing is
					// handled; a result that arrives after the spinner was dismissed is dropped.
					if (dialog.isShowing()) {
						dialog.dismiss();
						if (activity != null && !activity.isFinishing() && !success) {
							// "50003" is the server's insufficient balance code
							if ("50003".equals(msg)) {
								new AlertDialog.Builder(activity)
										.setTitle(R.string.callkit_insufficient_balance)
								                .setPositiveButton(R.string.callkit_go_recharge, new DialogInterface.OnClickListener() {
									                @Override
									                public void onClick(DialogInterface dialog, int which) {
										                Activity activity = weakRef.get();
										                if (activity != null) {
											                startRecharge(activity);
										                }
									                }
								                })
								                .setNegativeButton(android.R.string.cancel, null).show().setOwnerActivity(activity);
							} else {
								ToastUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Maps status 0, 1 and 2 to free, in-call and offline text and styling; any other value leaves
	 * the view unchanged. Example: status 1 sets the calling background with opaque white text.
	 */
	public static void setCallStateView(TextView textView, int status) {
		switch (status) {
		case 0:
			textView.setText(R.string.callkit_call_state_free);
			textView.setBackgroundResource(R.drawable.callkit_status_online);
			textView.setTextColor(0xFF303030);
			break;
		case 1:
			textView.setText(R.string.callkit_call_state_living);
			textView.setBackgroundResource(R.drawable.callkit_status_calling);
			textView.setTextColor(0xFFFFFFFF);
			break;
		case 2:
			textView.setText(R.string.callkit_call_state_offline);
			textView.setBackgroundResource(R.drawable.callkit_status_offline);
			textView.setTextColor(0xFFFFFFFF);
			break;
		default:
			break;
		}
	}

	public static void share(Activity activity, String url, String title, String desc, Bitmap bitmap) {
		EventTracker.track("sdk_share");
		if (CallActions.listener != null) {
			CallActions.listener.onShare(activity, url, title, desc, bitmap, null);
		} else if (bitmap != null) {
			// With no listener, nothing will take the bitmap, so its pixels are freed here.
			bitmap.recycle();
		}
	}

	public static void shareLink(Activity activity, String url, String title, String desc, String link) {
		EventTracker.track("sdk_share");
		if (CallActions.listener != null) {
			CallActions.listener.onShare(activity, url, title, desc, null, link);
		}
	}

	/**
	 * Joins the current host, the pay page path, the user's number and the package name as plain
	 * strings, with no encoding.
	 */
	private static String buildRechargeUrl(Activity activity) {
		return HttpContext.getCurrentHosts() + "/static/pay/aliPay.html?channel=default&userNo=" + UserInfo.MINE.user_no + "&source=" + activity.getPackageName();
	}
}
