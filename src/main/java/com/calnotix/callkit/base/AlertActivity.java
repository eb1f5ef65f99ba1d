/*
 * Shows a non-cancelable alert telling the user their session has ended, and signs them out as
 * soon as the screen is created. The "page_id" extra picks the text and the button handling: 5
 * gives the blacklist notice, and any other value gives the kick-off notice, including a missing
 * extra, which reads as 6. Each case uses one listener for both buttons, and every click ends in
 * finish().
 */
package com.calnotix.callkit.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.event.KickOffEvent;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.flow.CallKitSession;
import com.calnotix.callkit.unity.EventBus;

public class AlertActivity extends BaseActivity {

	private void resetState() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callkit_activity_alert);

		// Logout runs before the dialog appears, so the session is already reset to the device-id
		// user whichever button is pressed. CallKitSession.init must have run earlier, or logout
		// throws IllegalStateException.
		EventBus.send(new KickOffEvent());
		CallKitSession.logout();

		String title, message, positiveText, negativeText;
		final DialogInterface.OnClickListener listener;
		int pageId = getIntent().getIntExtra("page_id", 6);
		switch (pageId) {
		case 5:
			title = getString(R.string.callkit_title_blacklist);
			String description = getIntent().getStringExtra("description");
			// An empty or absent "description" extra falls back to the stock blacklist message.
			message = TextUtils.isEmpty(description) ? getString(R.string.callkit_msg_blacklist) : description;
			positiveText = getString(android.R.string.ok);
			negativeText = getString(android.R.string.cancel);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					resetState();
					finish();
				}
			};
			break;
		default:
			title = getString(R.string.callkit_title_kick_off);
			message = getString(R.string.callkit_msg_kick_off);
			positiveText = getString(R.string.callkit_positive_kick_off);
			negativeText = getString(R.string.callkit_negative_kick_off);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The positive button hands off to the login listener, if one is set, before
					// this screen closes.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						CallActions.requestLogin(AlertActivity.this);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						resetState();
					}
					finish();
				}
			};
			break;
		}

		new AlertDialog.Builder(this).setCancelable(false)
		                .setTitle(title)
		                .setMessage(message)
		                .setPositiveButton(positiveText, listener)
		                .setNegativeButton(negativeText, listener).show();
	}
}
