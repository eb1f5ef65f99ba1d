/*
 * Shows the current user's nickname in an edit field. On save it trims the input, rejects empty
 * input with a toast, and otherwise writes the name straight into UserInfo.MINE and signals the
 * host with AUTH_PROFILE. Nothing is sent to a server here; the new name lives only in the shared
 * user object.
 */
package com.calnotix.livewp.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.IntentExtra;

/**
 * Edits the nickname; the profile page commits it
 */
public class NicknameFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nickname, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView nickname = view.findViewById(R.id.nickname_edit);
        // Prefilled each time the view is created, so reopening shows whatever name MINE holds at
        // that moment.
        nickname.setText(UserInfo.MINE.nickname);
        view.findViewById(R.id.nickname_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nickname.getText().toString().trim();
                // Input made only of whitespace is empty after trim and is rejected as well.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(getContext(), R.string.nickname_empty, Toast.LENGTH_SHORT);
                } else {
                    UserInfo.MINE.nickname = name;
                    // Back to the profile
                    notifyViewEvent(IntentExtra.AUTH_PROFILE, null);
                }
            }
        });
    }
}
