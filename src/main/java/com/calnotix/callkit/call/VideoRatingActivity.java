/*
 * Screen for rating a call partner: it reads user_id and channel from the launching intent, loads
 * that user's brief profile to fill the header, and posts a star rating with optional text. It
 * closes itself when user_id is missing, when the profile can't be loaded, on cancel or close, and
 * after a successful submit. The two network subscriptions live in a fixed two-slot array, profile
 * load at index 0 and submit at index 1, and onDestroy disposes both.
 */
package com.calnotix.callkit.call;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.feed.UserStatusHelper;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.LogCat;
import com.calnotix.callkit.utils.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;

public class VideoRatingActivity extends AppCompatActivity {

    RatingBar ratingBar;
    SimpleDraweeView avatarView;
    ImageView vipIcon;
    TextView roleView;
    TextView nicknameView;
    ImageView genderIcon;
    TextView idView;
    EditText contentInput;
    TextView limitView;

    private String userId;
    /**
     * May be null; it is sent as channel_name without any check.
     */
    private String channel;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;

    /**
     * Slot 0 holds the profile request and slot 1 the latest submit; unused slots stay null.
     */
    private Disposable disposables[] = new Disposable[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_video_rating);
        ratingBar = findViewById(R.id.rating);
        avatarView = findViewById(R.id.sdv_avatar);
        vipIcon = findViewById(R.id.iv_vip);
        roleView = findViewById(R.id.tv_role);
        nicknameView = findViewById(R.id.tv_nickname);
        genderIcon = findViewById(R.id.iv_gender);
        idView = findViewById(R.id.tv_id);
        contentInput = findViewById(R.id.et);
        limitView = findViewById(R.id.tv_limit);
        userId = getIntent().getStringExtra("user_id");
        channel = getIntent().getStringExtra("channel");
        // Without a user id nothing else is set up, no listeners and no request, only finish().
        if (TextUtils.isEmpty(userId)) {
            finish();
        } else {
            contentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only updates the counter, so typing 12 characters shows 12/300; nothing in
                    // this listener caps the input.
                    limitView.setText(String.format(Locale.getDefault(), "%d/300", s.length()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            disposables[0] = HttpCallback.apply(DataService.API.getBriefUserInfo(userId)).subscribeWith(new HttpCallback<RespInfo<UserInfo, Object>>() {
                @Override
                protected void onCompleted(RespInfo<UserInfo, Object> data, HttpError error) {
                    // A missing profile closes the screen instead of leaving empty header fields.
                    if (data != null && data.data != null && data.data.result != null) {
                        userInfo = data.data.result;
                        bindUserInfo();
                    } else {
                        finish();
                    }
                }
            });
            findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    float stars = ratingBar.getRating();
                    // A rating of 0 means no star was chosen; the text is optional and may be
                    // empty after trim.
                    if (stars == 0) {
                        showToast("必须评分");
                    } else {
                        String content = contentInput.getText().toString().trim();
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("channel_name", channel);
                        data.put("des_user_id", userId);
                        data.put("content", content);
                        data.put("star_level", stars);
                        // The dialog is shown before the request and hidden in the callback
                        // whatever the result.
                        VideoRatingActivity.this.showLoadingIndicator(true, "正在提交...");
                        // Disposing the earlier submit means only the latest tap's response is
                        // handled.
                        if (disposables[1] != null) {
                            disposables[1].dispose();
                        }
                        disposables[1] = HttpCallback.apply(DataService.API.evaluate(data)).subscribeWith(new HttpCallback<RespInfo<Boolean, Object>>() {
                            @Override
                            protected void onCompleted(RespInfo<Boolean, Object> data, HttpError error) {
                                VideoRatingActivity.this.showLoadingIndicator(false, "");
                                if (data != null) {
                                    // Only an explicit true result counts as success; otherwise
                                    // the server's message is shown, or a generic error when there
                                    // is no response.
                                    if (data.data != null && data.data.result != null && data.data.result) {
                                        showToast("评价成功");
                                        finish();
                                    } else {
                                        showToast(data.message);
                                    }
                                } else {
                                    showToast(getString(R.string.server_error_msg));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing both slots stops callbacks from touching the views after destroy, and any open
        // dialog is dismissed before the activity goes.
        for (Disposable disposable : disposables) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        showLoadingIndicator(false, "");
        super.onDestroy();
    }

    private void bindUserInfo() {
        // Called only after a successful profile load, so userInfo is non-null here.
        UserStatusHelper.bindRole(this, vipIcon, roleView, userInfo.role_id);
        UserStatusHelper.bindGender(genderIcon, userInfo.gender);
        nicknameView.setText(userInfo.nickname);
        ImageLoader.loadFromUrl(avatarView, ImageLoader.getAvatarUrl(userInfo.avatar));
        idView.setText(getString(R.string.callkit_lailiao_id, userInfo.user_no));

        // The listener only logs; the submit handler reads the bar's rating directly.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                LogCat.d(getClass(), String.valueOf(rating) + " from user: " + fromUser);
            }
        });
    }

    /**
     * 显示进度
     */
    public void showLoadingIndicator(boolean show, String msg) {
        // Each show builds a fresh dialog and each hide dismisses and drops it; hiding when none
        // is open does nothing.
        if (show) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setOwnerActivity(this);
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 显示toast
     */
    public void showToast(String message) {
        ToastUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

}
