/*
 * Binds rating entries, each a rated comment from a user, into list rows. RatingAdapter creates
 * one RatingHolder per row from a single layout. The holder fills the text, time, role badge, star
 * rating and avatar from the bound LiveEvaluateInfo.
 */
package com.calnotix.callkit.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.bean.LiveEvaluateInfo;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.TimeUtils;

public class RatingAdapter extends BaseAdapter<RatingAdapter.RatingHolder, LiveEvaluateInfo> {

    public RatingAdapter(ItemViewListener listener) {
        super(listener);
    }

    public static class RatingHolder extends ItemViewHolder<LiveEvaluateInfo> {
        public final TextView contentView;
        public final TextView nicknameView;
        public final TextView timeView;
        public final SimpleDraweeView avatarView;
        public final RatingBar ratingBar;
        public final TextView roleView;
        public final View vipView;

        public RatingHolder(View itemView, ItemViewListener mListener) {
            super(itemView, mListener);
            contentView = itemView.findViewById(R.id.tv_content);
            nicknameView = itemView.findViewById(R.id.tv_nickname);
            timeView = itemView.findViewById(R.id.tv_time);
            avatarView = itemView.findViewById(R.id.sdv_avatar);
            ratingBar = itemView.findViewById(R.id.rating);
            roleView = itemView.findViewById(R.id.tv_role);
            vipView = itemView.findViewById(R.id.iv_vip);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            // An empty or null comment shows the callkit_no_evaluate string instead of blank text.
            if(TextUtils.isEmpty(data.content))
                contentView.setText(R.string.callkit_no_evaluate);
            else
                contentView.setText(data.content);
            nicknameView.setText(data.user_info.nickname);
            // The time is shown relative to the clock as read at bind time, so it is not refreshed
            // until the row is bound again.
            timeView.setText(TimeUtils.getDateTimeDiff(data.create_time, System.currentTimeMillis()));

            UserStatusHelper.setGenderTextColor(nicknameView,data.user_info.gender);
            // Role label and VIP badge visibility come from role_id, as set by
            // UserStatusHelper.bindRole.
            UserStatusHelper.bindRole(itemView.getContext(), vipView, roleView, data.user_info.role_id);

            // star_level is held as a string. Float.parseFloat throws NumberFormatException on
            // text that is not a number and NullPointerException on null, so the bind fails for
            // such input.
            ratingBar.setRating(Float.parseFloat(data.star_level));
            ImageLoader.loadFromUrl(avatarView, data.user_info.avatar);
        }
    }

    /**
     * Every row uses the same view type and layout.
     */
    @Override
    public RatingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RatingHolder(createView(parent, R.layout.callkit_item_rating), mListener);
    }
}
