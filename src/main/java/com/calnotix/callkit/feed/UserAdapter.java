/*
 * Binds user rows (avatar, nickname, area, moment count and a call button) into list items. The
 * layout is a constructor argument, so the same holder serves several layouts. The area and call
 * views may be absent, so they are checked for null before use.
 */
package com.calnotix.callkit.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.utils.ImageLoader;

public class UserAdapter extends BaseAdapter<UserAdapter.UserViewHolder, UserInfo> {
    /**
     * Inflated for every holder. MomentAdapter passes the recommendation layout here.
     */
    private final int layoutRes;

    public UserAdapter(ItemViewListener mListener, int layoutId) {
        super(mListener);
        this.layoutRes = layoutId;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(createView(parent, layoutRes), mListener);
    }

    public static class UserViewHolder extends ItemViewHolder<UserInfo> {
        public final SimpleDraweeView avatarView;
        public final TextView nicknameView;
        public final TextView areaView;
        public final TextView momentsView;
        public final ImageView callView;

        public UserViewHolder(View itemView, ItemViewListener mListener) {
            super(itemView, mListener);

            avatarView = itemView.findViewById(R.id.sdv_avatar);
            nicknameView = itemView.findViewById(R.id.tv_nickname);
            areaView = itemView.findViewById(R.id.tv_area);
            momentsView = itemView.findViewById(R.id.tv_moments);

            callView = itemView.findViewById(R.id.call);

            // Both the row and, when present, the call button report clicks through the base
            // holder's listener.
            itemView.setOnClickListener(this);
            if (callView != null)
                callView.setOnClickListener(this);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            ImageLoader.loadFromUrl(avatarView, data.avatar);
            nicknameView.setText(data.nickname);

            // A layout with an area view must also contain tv_moments and call, because those
            // views are used inside this block without a null check.
            if (areaView != null) {
                if (TextUtils.isEmpty(data.area)) {
                    // INVISIBLE keeps the area's space in the row, so the layout does not shift
                    // when the area is empty.
                    areaView.setVisibility(View.INVISIBLE);
                } else {
                    areaView.setVisibility(View.VISIBLE);
                    areaView.setText(data.area);
                }
                // A count of zero or below shows empty text.
                if (data.moments > 0)
                    momentsView.setText(data.moments + "条动态");
                else
                    momentsView.setText("");
                momentsView.setTextColor(ThemeResources.itemText3Color);


                UserStatusHelper.bindLiveStatus(data, callView);
            }

            UserStatusHelper.setGenderTextColor(nicknameView, data.gender);
        }
    }
}
