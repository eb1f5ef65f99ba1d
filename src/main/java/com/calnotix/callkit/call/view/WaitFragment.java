/*
 * Shows the screen for a call that is waiting to be answered, on either side of the call.
 * onViewCreated reads the peer and the role from the shared callSession. It lays out the buttons
 * for caller or callee and wires hangup and accept to session calls, each followed by a ViewEvent
 * sent to the host. When this side places a random call, a per-second countdown also runs in
 * promptView, and its hangup goes through a confirm dialog instead of ending the call at once.
 * onDestroyView disposes the countdown and dismisses the dialog, so neither one acts on the view
 * after it is gone.
 */
package com.calnotix.callkit.call.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.call.CallSession;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.util.concurrent.TimeUnit;

/**
 * 等待应答的页面<br/>
 * 有两种情况:<br/>
 * (1) 呼叫别人, 等待对方应答;<br/>
 * (2) 被别人呼叫, 接听或拒绝.
 */
public class WaitFragment extends CallFragment {
    // 随机呼叫等待的倒计时, 单位:秒.
    private int countdownSeconds = 20;
    /**
     * Subscription of the running countdown, kept so that a restart or onDestroyView can dispose
     * of it.
     */
    private DisposableObserver countdownObserver;
    private TextView promptView;
    /**
     * Built on first use by showCancelDialog and reused for every later show.
     */
    private Dialog dialog;

    /**
     * Asks the caller of a random call to confirm the cancel. The dialog is built only once, so
     * its listeners are set on the first call and later calls just show it again.
     */
    private void showCancelDialog() {
        if (dialog == null) {
            dialog = new Dialog(getContext(), R.style.Theme_AudioDialog);
            dialog.setContentView(R.layout.callkit_dialog_call);
            ((TextView) dialog.findViewById(R.id.title))
                    .setText(R.string.callkit_title_random_cancel);
            ((TextView) dialog.findViewById(R.id.content))
                    .setText(R.string.callkit_msg_random_cancel);
            TextView t = dialog.findViewById(R.id.cancel);
            t.setText(R.string.callkit_negative_random_cancel);
            // The negative button only closes the dialog, so the call keeps waiting and the
            // countdown keeps running.
            t.setOnClickListener(v -> dialog.dismiss());
            t = dialog.findViewById(R.id.ok);
            t.setText(R.string.callkit_positive_random_cancel);
            t.setOnClickListener(v -> {
                callSession.end();
                // This dialog is opened only from the random-call caller branch. The session is
                // queried after end(), and that decides between CALL_CHOICE and CALL_HANGUP.
                dispatchViewEvent(callSession.getCallType() == CallSession.CallType.RANDOM && callSession.isCaller() ? ViewEvent.CALL_CHOICE : ViewEvent.CALL_HANGUP, null);
                dialog.dismiss();
            });
        }
        dialog.show();
    }

    /**
     * Counts down from countdownSeconds to 0 in promptView, one step per second. interval(0, 1s)
     * emits ticks 0, 1, 2, and so on, the map turns them into 20, 19 and so on, and take(21) stops
     * after the value 0. With the default of 20, the user sees 21 values over about 20 seconds.
     */
    private void startCountdown() {
        promptView.setVisibility(View.VISIBLE);
        // Disposing of any earlier countdown keeps two timers from writing to promptView at the
        // same time.
        if (countdownObserver != null)
            countdownObserver.dispose();
        // The interval ticks on a background scheduler, so values are moved to the main thread
        // before the observer touches any views.
        countdownObserver = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@NonNull Long tick) throws Exception {
                        // countdownSeconds is read again on every tick, while the take count was
                        // fixed when the chain was built.
                        return countdownSeconds - tick.intValue();
                    }
                }).take(countdownSeconds + 1)
                .subscribeWith(new DisposableObserver<Integer>() {
                    private void showCountdown(Integer seconds) {
                        promptView.setText(getString(R.string.callkit_random_wait_calling, seconds));
                    }

                    @Override
                    public void onNext(@NonNull Integer seconds) {
                        showCountdown(seconds);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Both end paths reset the length to its default and hide the prompt, so
                        // the next countdown starts from 20 again.
                        countdownSeconds = 20;
                        promptView.setText("");
                        promptView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        countdownSeconds = 20;
                        promptView.setText("");
                        promptView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onBackPrompt() {
        // The toast text is picked by role: the caller is told that a second press cancels the
        // call, and the callee that it refuses the call.
        ToastUtils.showToast(getActivity(), callSession.isCaller() ? "再按一次取消呼叫" : "再按一次拒绝接听", Toast.LENGTH_SHORT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_fragment_wait, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown observer writes to promptView, which belongs to the view being destroyed,
        // so it is disposed of here.
        if (countdownObserver != null)
            countdownObserver.dispose();
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        promptView = view.findViewById(R.id.prompt);
        View hangup = view.findViewById(R.id.hangup);
        View accept = view.findViewById(R.id.accept);
        // The peer info is read without a null check, so getPeerInfo() must return a value by this
        // point.
        PeerInfo peer = callSession.getPeerInfo();
        ((TextView) view.findViewById(R.id.nickname)).setText(peer.nickname);
        ImageLoader.loadFromUrl((SimpleDraweeView) view.findViewById(R.id.avatar), peer.avatar);
        if (callSession.isCaller()) {
            // The cast needs the hangup button to sit inside a FrameLayout. With accept hidden,
            // hangup moves to the bottom centre with no left margin.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hangup.getLayoutParams();
            lp.leftMargin = 0;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            accept.setVisibility(View.GONE);
            // 呼叫等待.
            promptView.setText(callSession.getCallType() == CallSession.CallType.RANDOM ? getString(R.string.callkit_random_wait_calling, countdownSeconds) : getString(R.string.callkit_wait_calling));
        } else{
            // 接听等待.
            promptView.setText(R.string.callkit_wait_receiving);
            // Only the callee's view gets a black background.
            view.setBackgroundColor(Color.BLACK);
        }
        hangup.setOnClickListener(v -> {
            // The role decides what hangup means: a caller on a random call must confirm through
            // the dialog, any other caller ends the call at once, and the callee refuses it.
            if (callSession.isCaller()) {
                // 呼叫等待中
                if (callSession.getCallType() == CallSession.CallType.RANDOM)
                    showCancelDialog();
                else {
                    callSession.end();
                    // The session is read after end(); on a non-random call this branch yields
                    // CALL_HANGUP.
                    dispatchViewEvent(callSession.getCallType() == CallSession.CallType.RANDOM && callSession.isCaller() ? ViewEvent.CALL_CHOICE : ViewEvent.CALL_HANGUP, null);
                }
            } else {
                // 接听等待中
                callSession.refuse();
                // The event is chosen from session state read after refuse(). It is CALL_CHOICE
                // only if the session then reports a random call with this side as the caller.
                dispatchViewEvent(callSession.getCallType() == CallSession.CallType.RANDOM && callSession.isCaller() ? ViewEvent.CALL_CHOICE : ViewEvent.CALL_HANGUP, null);
            }
        });
        accept.setOnClickListener(v -> {
            // Only the callee can reach this, because the caller branch hides the accept button.
            callSession.accept();
            dispatchViewEvent(ViewEvent.CALL_ACCEPT, null);
        });
        // The countdown runs only for the caller of a random call, which matches the prompt text
        // set above from countdownSeconds.
        if (callSession.isCaller() && callSession.getCallType() == CallSession.CallType.RANDOM)
            startCountdown();
    }
}
