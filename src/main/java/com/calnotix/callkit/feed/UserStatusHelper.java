/*
 * Static helpers that set the badge, gender icon, nickname colour and call-state icon from user
 * fields. The feed adapters share them.
 */
package com.calnotix.callkit.feed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.theme.ThemeResources;

public class UserStatusHelper {
    public static void bindRole(Context context, View vipView, TextView roleView, int role_id) {
        // The VIP badge shows for any positive role_id other than 99 and 100. Those two show a
        // role label instead, and every other value hides the label.
        vipView.setVisibility(role_id <= 0 || role_id == 99 || role_id == 100 ? View.GONE : View.VISIBLE);
        if (role_id == 99) {
            roleView.setVisibility(View.VISIBLE);
            roleView.setText(context.getString(R.string.callkit_role_chagang));
        } else if (role_id == 100) {
            roleView.setVisibility(View.VISIBLE);
            roleView.setText(context.getString(R.string.callkit_role_admin));
        } else {
            roleView.setVisibility(View.GONE);
        }
    }

    public static void bindGender(ImageView genderView, int gender) {
        if (gender == 1) {
            genderView.setVisibility(View.VISIBLE);
            genderView.setImageResource(R.drawable.callkit_male);
        } else if (gender == 2) {
            genderView.setVisibility(View.VISIBLE);
            genderView.setImageResource(R.drawable.callkit_female);
        } else {
            genderView.setVisibility(View.GONE);
        }
    }

    public static void setGenderTextColor(TextView nicknameView, int gender) {
        // Only gender 1 gets the first colour. Gender 2, 0 and any other value get the second.
        if (gender == 1)
            nicknameView.setTextColor(0xff4990e2);//man_color
        else
            nicknameView.setTextColor(0xfff64949);//woman_color
    }

    public static void bindLiveStatus(UserInfo userInfo, ImageView callView) {
        // The nested live object wins when present: status 2 is offline, 1 is busy and anything
        // else is free. Without it only status 2 counts, so the busy icon is never chosen on that
        // path.
        if (userInfo.live != null)
        {
            callView.setImageResource(userInfo.live.live_status == 2 ? ThemeResources.callOfflineImage : (userInfo.live.live_status == 1 ? ThemeResources.callBusyImage : ThemeResources.callFreeImage));
        } else {
            callView.setImageResource(userInfo.live_status == 2 ? ThemeResources.callOfflineImage : ThemeResources.callFreeImage);
        }
    }
}
