/*
 * Login screen fragment that validates input and runs a chained sign-in. It first obtains and
 * caches an auth token and user id if none is stored. It then logs in with the hashed password and
 * finally fetches the user's info. One Disposable field tracks whichever request is in flight.
 * Cancelling the progress dialog or destroying the view disposes it, and each completion handler
 * clears it. The outcome is reported to the host through notifyViewEvent: AUTH_FINISH on a full
 * login, or AUTH_PROFILE when the profile still needs filling in.
 */
package com.calnotix.livewp.auth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.api.CallKitCallback;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.CipherUtils;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.AuthInfo;
import com.calnotix.livewp.bean.AuthResp;
import com.calnotix.livewp.bean.IntentExtra;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.http.AuthService;
import com.calnotix.livewp.utils.MiscUtils;

import io.reactivex.disposables.Disposable;

public class LoginFragment extends BaseFragment {
    /**
     * The single pending request, if any. Each step replaces it, and it is null when nothing is
     * running.
     */
    private Disposable mCallback;
    /**
     * Token and id cached in AppConfig. An empty token makes onLogin fetch a new one before
     * logging in.
     */
    private String mAuthToken;
    private String mAuthId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read each time the view is created, so values saved by an earlier attempt are reused.
        mAuthToken = AppConfig.getAuthToken(getContext());
        mAuthId = AppConfig.getAuthId(getContext());
        final TextView username = view.findViewById(R.id.username);
        final TextView password = view.findViewById(R.id.password);
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = username.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    String pwd = password.getText().toString().trim();
                    // The username only has to be non-empty after trimming. The trimmed password
                    // must also pass MiscUtils.checkInput, or the password hint is shown instead.
                    if (!TextUtils.isEmpty(pwd) && MiscUtils.checkInput(pwd)) {
                        onLogin(name, pwd);
                    } else {
                        ToastUtils.showToast(getContext(), R.string.hint_password, Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(getContext(), R.string.hint_username, Toast.LENGTH_SHORT);
                }
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyViewEvent(IntentExtra.AUTH_REGISTER, null);
            }
        });
        view.findViewById(R.id.forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyViewEvent(IntentExtra.AUTH_FORGET, null);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Dispose before the view goes away, so no callback touches the destroyed UI.
        if (mCallback != null) {
            mCallback.dispose();
            mCallback = null;
        }
        super.onDestroyView();
    }

    public void onLogin(final String username, final String password) {
        // Indeterminate and cancelable. The cancel listener below stops whatever request is
        // current at that moment.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), "",
                "正在登录，请稍候...", true, true);
        if (TextUtils.isEmpty(mAuthToken)) {
            mCallback = HttpCallback.apply(AuthService.API.getAuthToken())
                    .subscribeWith(new HttpCallback<AuthResp<UserInfo>>() {
                        @Override
                        protected void onCompleted(AuthResp<UserInfo> obj, HttpError error) {
                            mCallback = null;
                            // On token failure the dialog is dismissed here. On success it stays
                            // open and is handed on to the login step, which dismisses it.
                            if (obj == null || obj.data == null) {
                                dialog.dismiss();
                                ToastUtils.showToast(getContext(), "登录失败", Toast.LENGTH_SHORT);
                            } else {
                                // The assignments update both the fields and AppConfig, so a later
                                // attempt skips the token request.
                                AppConfig.setAuthToken(getContext(), mAuthToken = obj.data.credential);
                                AppConfig.setAuthId(getContext(), mAuthId = obj.data.user_id);
                                onLogin(username, password, dialog);
                            }
                        }
                    });
        } else {
            onLogin(username, password, dialog);
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mCallback != null) {
                    mCallback.dispose();
                    mCallback = null;
                }
            }
        });
    }

    public void onLogin(String username, String password, final ProgressDialog dialog) {
        // Disposes any earlier request before the field is overwritten, so only one login call is
        // ever live.
        if (mCallback != null) {
            mCallback.dispose();
        }
        // Copies the cached token and id into the shared UserInfo.MINE before the login call is
        // issued.
        UserInfo.MINE.credential = mAuthToken;
        UserInfo.MINE.user_id = mAuthId;
        // The password is passed through CipherUtils.hashWithMD5 rather than sent as typed.
        mCallback = HttpCallback.apply(AuthService.API.login(new AuthInfo(username,
                CipherUtils.hashWithMD5(password))))
                .subscribeWith(new HttpCallback<AuthResp<UserInfo>>() {
                    @Override
                    protected void onCompleted(AuthResp<UserInfo> obj, HttpError error) {
                        mCallback = null;
                        dialog.dismiss();
                        // A response without data shows the server's message. A missing response
                        // shows a generic failure text.
                        if (obj == null || obj.data == null) {
                            ToastUtils.showToast(getContext(),
                                    obj != null ? obj.message : "登录失败",
                                    Toast.LENGTH_SHORT);
                        } else {
                            // Replaces the shared user object with the one returned by login
                            // before its info is fetched.
                            UserInfo.MINE = obj.data;
                            onFetchUserInfo();
                        }
                    }
                });
    }

    public void onFetchUserInfo() {
        // Stored in mCallback so this last step can also be disposed when the view is destroyed.
        // The dialog is already dismissed by this point.
        mCallback = CallKitContext.fetchUserInfo(new CallKitCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                // Counts as success only when the fetch reports true and the user is not a guest.
                // Any other result clears avatar and nickname and sends the host to the profile
                // screen, which from login shows the profile_add title.
                if (aBoolean != null && aBoolean && !UserInfo.MINE.isGuest()) {
                    ToastUtils.showToast(getContext(), "登录成功", Toast.LENGTH_SHORT);
                    notifyViewEvent(IntentExtra.AUTH_FINISH, null);
                } else {
                    UserInfo.MINE.avatar = null;
                    UserInfo.MINE.nickname = null;
                    notifyViewEvent(IntentExtra.AUTH_PROFILE, null);
                }
            }
        });
    }
}
