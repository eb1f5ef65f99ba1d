/*
 * Waiting screen shown during a random call. It shows an icon for the chosen gender, and its
 * hang-up button sends CALL_CHOICE rather than CALL_HANGUP to the host activity.
 */
package com.calnotix.callkit.call.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.utils.ToastUtils;

public class RandomWaitFragment extends CallFragment {
    private RandomSelection selection;
    private ImageView genderImage;

    /**
     * 新建实例
     */
    public static RandomWaitFragment newInstance(RandomSelection selection) {
        RandomWaitFragment instance = new RandomWaitFragment();
        Bundle bundle = new Bundle();
        // Uses the key "sel", not RandomSelectFragment.KEY_CHOICE; onCreate reads back this same
        // key.
        bundle.putParcelable("sel", selection);
        instance.setArguments(bundle);
        return instance;
    }


    @Override
    public void onBackPrompt() {
        // The prompt shown on a back press.
        ToastUtils.showToast(getActivity(), "再按一次取消呼叫", Toast.LENGTH_SHORT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selection must not be null, because onViewCreated reads its gender without a check.
        selection = getArguments().getParcelable("sel");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_call_random_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        genderImage = view.findViewById(R.id.iv_gender);
        // Same mapping as the select screen's text: 0 all, 1 male, and any other value female.
        genderImage.setImageResource(
                selection.gender == 0 ?
                        R.drawable.callkit_all_selected :
                        selection.gender == 1 ?
                                R.drawable.callkit_male : R.drawable.callkit_female);

        view.findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches CALL_CHOICE with no data and leaves it to the host how to leave the
                // wait.
                dispatchViewEvent(ViewEvent.CALL_CHOICE, null);
            }
        });
    }
}
