/*
 * Shows one form used both to register a new account and to reset a password, chosen by the reset
 * argument passed to create. The get-code button first obtains and saves an auth token if none is
 * stored, copies the token and id onto the shared user, then requests a verification code and runs
 * a 60-second countdown on the button. Submit checks the fields, hashes the password and calls
 * register or reset, then reports the next step through notifyViewEvent. Running work lives in
 * mCallback slots, and onDestroyView disposes all of them.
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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * 用户注册
 */
public class RegisterFragment extends BaseFragment {

    private boolean mReset;
    /**
     * Slot 0 holds the submit request, slot 1 the token or code request, and slot 2 the countdown
     * timer. Each slot is set to null when its work ends, so it can be reused and onDestroyView
     * disposes only live work.
     */
    private final Disposable[] mCallback=new Disposable[3];
    /**
     * Cached auth token and id, loaded from AppConfig when the view is created and replaced after
     * a token fetch.
     */
    private String mAuthToken,mAuthId;
    /**
     * Progress dialog of the latest code request, kept so onDestroyView can dismiss it.
     */
    private ProgressDialog mDialog;

    /**
     * Puts the mode in the arguments so it survives fragment recreation: true means reset
     * password, false means register.
     */
    public static RegisterFragment create(boolean reset){
        Bundle bundle=new Bundle();
        bundle.putBoolean("reset",reset);
        RegisterFragment fragment=new RegisterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments mReset stays false, so the screen falls back to register mode.
        Bundle bundle=getArguments();
        if(bundle!=null){
            mReset=bundle.getBoolean("reset");
        }
        mAuthToken= AppConfig.getAuthToken(getContext());
        mAuthId=AppConfig.getAuthId(getContext());

        final TextView username=view.findViewById(R.id.username);
        final TextView password=view.findViewById(R.id.password);
        final TextView codeView=view.findViewById(R.id.code);
        // Prefills the mobile field from the shared current user.
        username.setText(UserInfo.MINE.mobile);
        TextView commit=view.findViewById(R.id.commit);
        // Fields are checked in the order mobile, code, password, and the first failure shows its
        // hint and stops before any request. The password must also pass MiscUtils.checkInput.
        view.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile=username.getText().toString().trim();
                if(TextUtils.isEmpty(mobile)){
                    ToastUtils.showToast(getContext(), R.string.hint_username,Toast.LENGTH_SHORT);
                    return;
                }
                String code=codeView.getText().toString().trim();
                if(TextUtils.isEmpty(code)){
                    ToastUtils.showToast(getContext(),R.string.hint_code,Toast.LENGTH_SHORT);
                    return;
                }
                String pwd=password.getText().toString().trim();
                if(TextUtils.isEmpty(pwd)|| !MiscUtils.checkInput(pwd)){
                    ToastUtils.showToast(getContext(),R.string.hint_password,Toast.LENGTH_SHORT);
                    return;
                }
                if(mReset){// 重置密码
                    resetPassword(mobile,pwd,code);
                }else{// 用户注册
                    onRegister(mobile,pwd,code);
                }
            }
        });

        // Only the mobile is needed to ask for a code, and the clicked view itself becomes the
        // button that is disabled and counts down.
        view.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile=username.getText().toString().trim();
                if(TextUtils.isEmpty(mobile)){
                    ToastUtils.showToast(getContext(),R.string.hint_username,Toast.LENGTH_SHORT);
                    return;
                }
                fetchAuthCode((TextView) v,mobile);
            }
        });

        // The layout as inflated serves reset mode; register mode shows the agreement and relabels
        // the submit button.
        if(!mReset){
            view.findViewById(R.id.agreement).setVisibility(View.VISIBLE);
            commit.setText(R.string.act_register);
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing every live subscription stops callbacks and the timer from touching views
        // after they are destroyed. The dialog is dismissed for the same reason.
        for(int i=0;i<mCallback.length;++i){
            if(mCallback[i]!=null){
                mCallback[i].dispose();
                mCallback[i]=null;
            }
        }
        if(mDialog!=null){
            mDialog.dismiss();
            mDialog=null;
        }
        super.onDestroyView();
    }

    /**
     * 重置密码
     */
    public void resetPassword(String username,String password,String code){

        // Disposing any earlier submission means only the latest tap's result is handled.
        if(mCallback[0]!=null)mCallback[0].dispose();
        // The password is sent as its MD5 hash. On success the returned user replaces
        // UserInfo.MINE and AUTH_FINISH ends the flow. A missing response or null data shows a
        // failure toast.
        mCallback[0]= HttpCallback.apply(AuthService.API.resetPassword(new AuthInfo(username,CipherUtils.hashWithMD5(password),code))).subscribeWith(
                new HttpCallback<AuthResp<UserInfo>>() {
                    @Override
                    protected void onCompleted(AuthResp<UserInfo> value, HttpError httpError) {
                        mCallback[0]=null;
                        if(value!=null&&value.data!=null){
                            UserInfo.MINE=value.data;
                            ToastUtils.showToast(getContext(),"设置成功",Toast.LENGTH_SHORT);
                            notifyViewEvent(IntentExtra.AUTH_FINISH,null);
                        }else{
                            ToastUtils.showToast(getContext(),"设置失败",Toast.LENGTH_SHORT);
                        }
                    }
                }
        );

    }

    /**
     * 注册
     */
    public void onRegister(String username,String password,String code){
        // On success the returned user becomes UserInfo.MINE with nickname and avatar cleared, and
        // AUTH_PROFILE moves on to profile editing. Otherwise a failure toast is shown.
        if(mCallback[0]!=null)mCallback[0].dispose();
        mCallback[0]= HttpCallback.apply(AuthService.API.register(new AuthInfo(username,CipherUtils.hashWithMD5(password),code))).subscribeWith(
                new HttpCallback<AuthResp<UserInfo>>() {
                    @Override
                    protected void onCompleted(AuthResp<UserInfo> value, HttpError httpError) {
                        mCallback[0]=null;
                        if(value!=null&&value.data!=null){
                            UserInfo.MINE=value.data;
                            UserInfo.MINE.nickname=null;
                            UserInfo.MINE.avatar=null;
                            notifyViewEvent(IntentExtra.AUTH_PROFILE,null);
                        }else{
                            ToastUtils.showToast(getContext(),R.string.register_failed,Toast.LENGTH_SHORT);
                        }
                    }
                }
        );
    }

    /**
     * 提交手机号码，获取验证码
     */
    public void fetchAuthCode(final TextView textView,final String mobile){
        // The button is disabled at once so repeated taps cannot start parallel requests. Every
        // failure or cancel path re-enables it and restores its label.
        textView.setEnabled(false);
        textView.setText(R.string.sending);
        if(mCallback[1]!=null)mCallback[1].dispose();
        // The dialog is cancelable. It is stored in mDialog for onDestroyView and also captured
        // locally, so each callback dismisses the dialog it belongs to.
        final ProgressDialog dialog=mDialog=ProgressDialog.show(getContext(),"","正在获取验证码，请稍候...",true,true);
        dialog.setOwnerActivity(getActivity());
        // With no saved token, one is fetched first and saved both to AppConfig and to the fields,
        // then the code request continues in onFetchCode. With a saved token the code request
        // starts directly.
        if(TextUtils.isEmpty(mAuthToken)){
            mCallback[1]= HttpCallback.apply(AuthService.API.getAuthToken()).subscribeWith(
                    new HttpCallback<AuthResp<UserInfo>>() {
                        @Override
                        protected void onCompleted(AuthResp<UserInfo> value, HttpError httpError) {
                            mCallback[1]=null;
                            if(value!=null&&value.data!=null){
                                AppConfig.setAuthToken(getContext(),mAuthToken=value.data.credential);
                                AppConfig.setAuthId(getContext(),mAuthId=value.data.user_id);
                                onFetchCode(textView,mobile,dialog);
                            }else{
                                dialog.dismiss();
                                textView.setEnabled(true);
                                textView.setText(R.string.get_code);
                                ToastUtils.showToast(getContext(),"发送失败",Toast.LENGTH_SHORT);
                            }
                        }
                    }
            );
        }else{
            onFetchCode(textView,mobile,dialog);
        }
        // Cancelling the dialog disposes whichever request is in slot 1, so its callback never
        // runs, and then restores the button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mCallback[1]!=null){
                    mCallback[1].dispose();
                    mCallback[1]=null;
                }
                textView.setEnabled(true);
                textView.setText(R.string.get_code);
                //获取验证码取消
                UserInfo.MINE.credential=UserInfo.MINE.user_id;
            }
        });

    }

    /**
     * Copies the cached token and id onto UserInfo.MINE before building the request. It passes
     * !mReset, so the flag is true in register mode and false in reset mode.
     */
    protected void onFetchCode(final TextView textView,String mobile, final ProgressDialog dialog){
        UserInfo.MINE.credential=mAuthToken;
        UserInfo.MINE.user_id=mAuthId;
        mCallback[1]= HttpCallback.apply(AuthService.API.fetchAuthCode(mobile,!mReset)).subscribeWith(
                new HttpCallback<AuthResp<Boolean>>() {
                    @Override
                    protected void onCompleted(AuthResp<Boolean> value, HttpError httpError) {
                        // The dialog is dismissed on every outcome. Only a data value of true
                        // counts as sent; false, null data or no response restores the button.
                        dialog.dismiss();
                        mCallback[1]=null;
                        if(value!=null&&value.data!=null&&value.data){
                            ToastUtils.showToast(getContext(),"发送成功",Toast.LENGTH_SHORT);
                            countDown(textView);
                        }else{
                            textView.setEnabled(true);
                            textView.setText(R.string.get_code);
                            // When a response came back with a code other than 10000, its own
                            // message is shown. Otherwise a generic failure toast is shown.
                            if(value!=null&&value.code!=10000){
                                ToastUtils.showToast(getContext(),value.message,Toast.LENGTH_SHORT);
                            }else{
                                ToastUtils.showToast(getContext(),"发送失败",Toast.LENGTH_SHORT);
                            }
                            //获取验证码失败，恢复凭证
                            UserInfo.MINE.credential=UserInfo.MINE.user_id;
                        }
                    }
                }
        );
    }

    /**
     * Shows 60 at once. interval emits 0 after one second, which shows 59, and emission 58 shows
     * 1. At emission 59, about 60 seconds in, the button is re-enabled and the timer disposes
     * itself; onDestroyView disposes it earlier if the view goes.
     */
    protected void countDown(final TextView textView){
        textView.setText("60");
        textView.setEnabled(false);
        // observeOn the main thread is needed because interval emits on a background scheduler,
        // and the TextView may only be changed on the main thread.
        mCallback[2]= Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    final int MAX_COUNT=59;
                    @Override
                    public void accept(@NonNull Long aLong) throws Exception {
                        if(aLong<MAX_COUNT){
                            textView.setText(String.valueOf(MAX_COUNT-aLong));
                        }else{
                            textView.setEnabled(true);
                            textView.setText(R.string.get_code);
                            if(mCallback[2]!=null){
                                mCallback[2].dispose();
                                mCallback[2]=null;
                            }
                        }
                    }
                });
    }

}
