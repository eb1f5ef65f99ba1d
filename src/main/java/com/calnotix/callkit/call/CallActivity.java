/*
 * Hosts one call flow as a sequence of CallFragments swapped into R.id.call_container. With no
 * current CallSession, the user picks a random-call choice, and startRandom asks the server for a
 * match and dials it. With a session, WaitFragment shows until an ACCEPT (bus event or
 * CALL_ACCEPT) switches to InCallFragment and starts billing. Fragments report through onViewEvent
 * and the call model through EventBus events. Every exit from a call goes through endCall, which
 * clears the session state, may open the rating screen, and then either returns to the choice or
 * finishes.
 */
package com.calnotix.callkit.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.event.ChatStartEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.call.gift.GiftMenuDialog;
import com.calnotix.callkit.call.view.CallFragment;
import com.calnotix.callkit.call.view.RandomSelectFragment;
import com.calnotix.callkit.call.view.RandomWaitFragment;
import com.calnotix.callkit.call.view.WaitFragment;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.ToastUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * The call screen. Without a session it hosts the random call (choice, then waiting for a match);
 * with one it shows the caller's or callee's waiting page and, once accepted, the in-call view.
 */
public class CallActivity extends BaseActivity implements CallFragment.Listener {
    /** Channel of the call the screen was opened for. */
    public static final String EXTRA_CHANNEL = "channel";

    /**
     * Null before a random match and after endCall; the handlers check it before use.
     */
    private CallSession session;
    /**
     * The fragment now in the container; showFragment sets it every time, and onBackPressed calls
     * into it.
     */
    private CallFragment current;
    /**
     * Non-null exactly while the in-call view is shown; it also stops showInCall from running
     * twice.
     */
    private InCallFragment inCall;
    /**
     * The first back press only prompts; the flag resets whenever a new fragment is shown.
     */
    private boolean backPrompted;
    /**
     * Set by a ChatStartEvent; decides whether a caller gets the rating screen, and is cleared on
     * each endCall.
     */
    private boolean billed;
    /**
     * Last random-call choice, handed back to the choice screen so it reopens with it.
     */
    private RandomSelection selection;
    private Disposable busDisposable;
    /**
     * Pending match request; cleared in its own callback, and disposed when the choice is shown
     * again or the screen is destroyed.
     */
    private Disposable randomRequest;
    /**
     * Gift list request, started once together with the first gift menu.
     */
    private Disposable giftRequest;
    /**
     * Created on the first showGiftMenu and reused afterwards.
     */
    private GiftMenuDialog giftMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen is rebuilt from the current session, not from saved fragments.
        super.onCreate(null);
        setContentView(R.layout.callkit_activity_call);
        session = CallManager.getCurrentSession();
        String channel = getIntent().getStringExtra(EXTRA_CHANNEL);
        // A channel extra means the screen was opened for one specific call. If that call is no
        // longer current, the screen closes at once. Example: extra "a_b_1" with no session, or
        // with a session on another channel, finishes.
        if (channel != null && (session == null || !channel.equals(session.getChannelName()))) {
            // That call is already over.
            session = null;
            // With session cleared above, the onDestroy that follows this finish ends no call that
            // this screen does not own.
            finish();
            return;
        }
        // Disposed in onDestroy; onBusEvent ignores everything while session is null.
        busDisposable = EventBus.source().subscribe(this::onBusEvent);
        // No session: start at the random-call choice. Otherwise an outgoing or incoming call is
        // waiting to be answered.
        if (session == null) {
            showChoice();
        } else {
            showFragment(new WaitFragment());
        }
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected void onDestroy() {
        if (busDisposable != null) {
            busDisposable.dispose();
        }
        disposeRandomRequest();
        if (giftRequest != null) {
            giftRequest.dispose();
        }
        if (giftMenu != null) {
            giftMenu.dismiss();
        }
        // A session still held here (the screen closed while a call was live) is ended, so the
        // call does not outlive its screen; endCall nulls the field first, so a normal hang-up is
        // not ended twice.
        if (session != null) {
            session.end();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back works in three steps. The first press only asks the current fragment to prompt. A
        // second press on the random wait screen returns to the choice. On any other screen it
        // hangs up.
        if (!backPrompted) {
            backPrompted = true;
            current.onBackPrompt();
        } else if (current instanceof RandomWaitFragment) {
            onViewEvent(CallFragment.ViewEvent.CALL_CHOICE, null);
        } else {
            // A callee who has not accepted yet refuses the call before the hang-up below.
            if (session != null && !session.isCaller() && inCall == null) {
                session.refuse();
            }
            onViewEvent(CallFragment.ViewEvent.CALL_HANGUP, null);
        }
    }

    @Override
    public void onViewEvent(CallFragment.ViewEvent viewEvent, Object data) {
        switch (viewEvent) {
            case CALL_HANGUP:
                // Outside a call there is nothing to end, so hang-up just closes the screen.
                if (session == null) {
                    finish();
                } else {
                    endCall();
                }
                break;
            case CALL_CHOICE:
                // On the random wait screen this cancels the pending match request and shows the
                // choice again; during a call it ends the call, and endCall decides where to go.
                if (session == null) {
                    disposeRandomRequest();
                    showChoice();
                } else {
                    endCall();
                }
                break;
            case CALL_ACCEPT:
                // The same showInCall also runs for CallEvent.ACCEPT from the bus; its guard turns
                // the second arrival into a no-op.
                showInCall();
                break;
            case CALL_RANDOM:
                startRandom((RandomSelection) data);
                break;
            case VIDEO_SWITCH:
                if (session != null) {
                    // data must be a Boolean; InCallFragment sends its new videoEnabled value.
                    session.setVideoEnabled((Boolean) data);
                }
                break;
            default:
                break;
        }
    }

    private void showFragment(CallFragment fragment) {
        // The session is given before the fragment's view is made.
        fragment.setCallSession(session);
        current = fragment;
        // Each new screen starts with a fresh back prompt.
        backPrompted = false;
        // Swaps are triggered from network and bus callbacks that can arrive after the state is
        // saved, hence commitAllowingStateLoss; onCreate never restores saved fragments anyway.
        getSupportFragmentManager().beginTransaction().replace(R.id.call_container, fragment).commitAllowingStateLoss();
    }

    private void showChoice() {
        // Leaving the in-call state here lets a later accept build a new InCallFragment.
        inCall = null;
        showFragment(RandomSelectFragment.newInstance(selection));
    }

    private void showInCall() {
        // ACCEPT can come both from the bus and from a fragment; only the first builds the view
        // and starts billing.
        if (inCall != null) {
            return;
        }
        inCall = new InCallFragment();
        showFragment(inCall);
        // both sides have the media now: each moves its session on to billing (the server bills once)
        session.startBilling();
    }

    private void startRandom(RandomSelection choice) {
        // Remembered so a failed match, or an ended random call, reopens the choice with the same
        // selection.
        selection = choice;
        showFragment(RandomWaitFragment.newInstance(choice));
        // Any earlier request is cancelled first, so only one match result can act on the screen.
        disposeRandomRequest();
        randomRequest = CallRequests.startRandomCall(choice, new HttpCallback<RespInfo<String, Object>>() {
            @Override
            protected void onCompleted(RespInfo<String, Object> data, HttpError error) {
                randomRequest = null;
                // A null response or missing data gives a null peer; otherwise the result string
                // is parsed as a PeerInfo.
                PeerInfo peer = data == null || data.data == null ? null : JsonUtils.fromJson(data.data.result, PeerInfo.class);
                // A match is also dropped if another session became current meanwhile, since
                // dialing would replace CallManager's single current session.
                if (peer == null || CallManager.getCurrentSession() != null) {
                    // With no response, the generic network error is shown; otherwise the server's
                    // message is.
                    ToastUtils.showToast(CallActivity.this, data == null ? getString(R.string.network_error_msg) : data.message, Toast.LENGTH_SHORT);
                    showChoice();
                } else {
                    // dial makes the new session current in CallManager, and this screen adopts
                    // the same object.
                    session = CallManager.dial(peer, CallSession.CallType.RANDOM);
                    showFragment(new WaitFragment());
                }
            }
        });
    }

    /**
     * Ends the session; a billed caller rates the call. A random caller goes back to the choice.
     */
    private void endCall() {
        // The session is detached first, so bus events and onDestroy stop acting on it while it
        // ends.
        CallSession ended = session;
        session = null;
        inCall = null;
        if (giftMenu != null) {
            giftMenu.dismiss();
        }
        ended.end();
        // Only a caller whose call was billed rates it; billed is cleared right after, so the next
        // call starts unbilled.
        if (ended.isCaller() && billed) {
            Intent intent = new Intent(this, VideoRatingActivity.class);
            intent.putExtra("user_id", ended.getPeerInfo().userId);
            intent.putExtra("channel", ended.getChannelName());
            startActivity(intent);
        }
        billed = false;
        // Every case other than a random caller (a callee, or a normal call) closes the screen.
        if (ended.isCaller() && ended.getCallType() == CallSession.CallType.RANDOM) {
            showChoice();
        } else {
            finish();
        }
    }

    private void disposeRandomRequest() {
        if (randomRequest != null) {
            randomRequest.dispose();
            randomRequest = null;
        }
    }

    private void onBusEvent(Object event) {
        // Without a session nothing on the bus is for this screen.
        if (session == null) {
            return;
        }
        if (event instanceof CallEvent) {
            onCallEvent((CallEvent) event);
        } else if (event instanceof String) {
            ToastUtils.showToast(this, (String) event, Toast.LENGTH_SHORT);
        } else if (event instanceof GiftInfo) {
            GiftInfo gift = (GiftInfo) event;
            // Only the sender's balance drops locally, by price times count: price 10 and count 3
            // subtract 30.
            if (gift.isSender) {
                setBalance(UserInfo.MINE.total_balance - gift.price * gift.count);
            }
            // A gift that arrives before the in-call view exists still updates the balance but is
            // not shown.
            if (inCall != null) {
                inCall.showGift(gift);
            }
        } else if (event instanceof ChatStartEvent) {
            ChatStartEvent start = (ChatStartEvent) event;
            billed = true;
            // The event carries both sides' balances; each side keeps only its own.
            setBalance(session.isCaller() ? start.balance : start.calledBalance);
        }
    }

    private void onCallEvent(CallEvent event) {
        // 0 means no toast; each ending event below sets its own message.
        int prompt = 0;
        switch (event) {
            case ACCEPT:
                // Remote accept; showInCall ignores a repeat.
                showInCall();
                return;
            case VIDEOON:
            case VIDEOFF:
                if (inCall != null) {
                    // VIDEOON hides the video-off label, and VIDEOFF shows it.
                    inCall.showPeerVideo(event == CallEvent.VIDEOON);
                }
                return;
            case HANGUP:
                prompt = R.string.callkit_call_msg_ended;
                break;
            case REFUSE:
                prompt = R.string.callkit_call_msg_refused;
                break;
            case BUSYING:
                prompt = R.string.callkit_call_msg_busy;
                break;
            case TIMEOUT:
                prompt = R.string.callkit_call_msg_timeout;
                break;
            default:
                // NEXTONE and FAILED: FAILED comes after its own message.
                break;
        }
        if (prompt != 0) {
            ToastUtils.showToast(this, prompt, Toast.LENGTH_SHORT);
        }
        // Every event except ACCEPT and the two video events ends the call, with or without a
        // toast.
        endCall();
    }

    private void setBalance(long balance) {
        // Writes into the shared current user, so other screens read the new balance, and
        // refreshes an open gift menu.
        UserInfo.MINE.total_balance = balance;
        if (giftMenu != null) {
            giftMenu.setBalance(balance);
        }
    }

    void showGiftMenu() {
        // The dialog and the gift list request are made once per screen; later calls only show the
        // dialog again.
        if (giftMenu == null) {
            giftMenu = new GiftMenuDialog(this, new GiftMenuDialog.GiftMenuListener() {
                @Override
                public void onTopUp() {
                    CallActions.startRecharge(CallActivity.this);
                }

                @Override
                public void onGiftConfirm(GiftInfo info) {
                    // The session may have ended while the menu was open.
                    if (session != null) {
                        session.sendGift(info);
                    }
                    giftMenu.dismiss();
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onBalanceInsufficient() {
                    // A short balance leads to the same recharge screen as the top-up button.
                    CallActions.startRecharge(CallActivity.this);
                }
            });
            giftRequest = HttpCallback.apply(DataService.API.getGiftList()).subscribeWith(new HttpCallback<RespInfo<List<GiftInfo>, Object>>() {
                @Override
                protected void onCompleted(RespInfo<List<GiftInfo>, Object> data, HttpError error) {
                    // A failed request leaves the list empty, and since giftMenu now exists, later
                    // calls never request it again.
                    if (data != null && data.data != null && data.data.result != null) {
                        giftMenu.setGifts(data.data.result);
                    }
                }
            });
        }
        giftMenu.show();
    }

    /**
     * The in-call view: the peer's name and picture, a placeholder where the video would be, video
     * switch, gifts and hang-up.
     */
    public static class InCallFragment extends CallFragment {
        private TextView videoState;
        private TextView giftText;
        /**
         * Starts true, so the first tap turns local video off.
         */
        private boolean videoEnabled = true;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.callkit_call_in_call, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Relies on showFragment having handed over the session before this view was built.
            PeerInfo peer = callSession.getPeerInfo();
            ((TextView) view.findViewById(R.id.peer_nickname)).setText(peer.nickname);
            ImageLoader.loadFromUrl((SimpleDraweeView) view.findViewById(R.id.peer_avatar), peer.avatar);
            videoState = view.findViewById(R.id.tv_video_state);
            giftText = view.findViewById(R.id.tv_gift);
            final TextView videoSwitch = view.findViewById(R.id.btn_video);
            videoSwitch.setOnClickListener(v -> {
                videoEnabled = !videoEnabled;
                // The label names the action the next tap will perform.
                videoSwitch.setText(videoEnabled ? R.string.callkit_call_video_off : R.string.callkit_call_video_on);
                dispatchViewEvent(ViewEvent.VIDEO_SWITCH, videoEnabled);
            });
            // Assumes the host activity is CallActivity.
            view.findViewById(R.id.btn_gift).setOnClickListener(v -> ((CallActivity) getActivity()).showGiftMenu());
            view.findViewById(R.id.btn_hangup).setOnClickListener(v -> dispatchViewEvent(ViewEvent.CALL_HANGUP, null));
        }

        @Override
        public void onBackPrompt() {
            ToastUtils.showToast(getActivity(), R.string.callkit_call_back_hangup, Toast.LENGTH_SHORT);
        }

        void showPeerVideo(boolean on) {
            // Bus events can arrive before the view exists; the null check skips them then.
            if (videoState != null) {
                videoState.setVisibility(on ? View.GONE : View.VISIBLE);
            }
        }

        void showGift(GiftInfo gift) {
            if (giftText != null) {
                // The chosen string is formatted with the gift name and count.
                giftText.setText(getString(gift.isSender ? R.string.callkit_call_gift_sent : R.string.callkit_call_gift_received, gift.gift, gift.count));
                giftText.setVisibility(View.VISIBLE);
            }
        }
    }
}
