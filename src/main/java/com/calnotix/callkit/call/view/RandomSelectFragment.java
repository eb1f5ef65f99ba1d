/*
 * Screen for choosing a gender filter and starting a random call. The selection comes from the
 * arguments, else from call_choice.json saved at the last start, else a new default. The start
 * button checks login, then the remaining count and balance that fetchRandomInfo caches in
 * UserInfo.MINE. It either saves the selection and dispatches CALL_RANDOM to the host or opens
 * recharge, and a successful recharge result refreshes that info. The gender menu opens and closes
 * with a height animation tracked by menuOpen, and a first-visit intro dialog and a share dialog
 * sit alongside it.
 */
package com.calnotix.callkit.call.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.RandomInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpContext;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.utils.FileUtils;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class RandomSelectFragment extends CallFragment {
    public static final String KEY_CHOICE = "call_choice";

    TextView     restText;
    TextView     selectedText;
    View         selectionMenu;
    List<View>   genderViews;
    /**
     * Flips only when an animation ends, so during an animation it still holds the state from
     * before the toggle.
     */
    private boolean          menuOpen = false;
    private RandomSelection  selection;
    /**
     * Full open height of the menu in pixels, read from a dimension resource in onViewCreated.
     */
    int           menuHeight;
    private ValueAnimator    heightAnimator;
    private Dialog           confirmDialog;
    private Dialog           shareDialog;
    /**
     * The request in flight for the random-call info; it is disposed before each new fetch and in
     * onDestroyView.
     */
    private Disposable       requestDisposable;
    /**
     * The same file name is used to save the selection in startRandomCall and to restore it in
     * onCreate.
     */
    public static final String CALL_CHOICE_FILE = "call_choice.json";

    @Override
    public void onBackPrompt() {
        ToastUtils.showToast(getActivity(), "再按一次退出心动", Toast.LENGTH_SHORT);
    }

    /**
     * 获取剩余次数和余额等信息
     */
    private void fetchRandomInfo() {
        // Disposing the earlier request means only the latest response updates the UI.
        if(null != requestDisposable) {
            requestDisposable.dispose();
        }
        requestDisposable = HttpCallback.apply(DataService.API.getRandomCallInfo())
                .subscribeWith(new HttpCallback<RespInfo<RandomInfo, Object>>() {
                    @Override
                    protected void onCompleted(RespInfo<RandomInfo, Object> result, HttpError error) {
                        // Three outcomes: a null result shows the generic server error, a result
                        // without data shows the server's message, and otherwise the info and
                        // balance are cached for the start button's checks.
                        if(result != null) {
                            if(result.data != null && result.data.result != null) {
                                UserInfo.MINE.random_info = result.data.result;
                                UserInfo.MINE.total_balance = result.data.result.balance;
                                restText.setText(getString(R.string.callkit_random_rest, result.data.result.limit));
                            } else {
                                showToast(result.message);
                            }
                        } else {
                            showToast(getString(R.string.server_error_msg));
                        }
                    }
                });
    }

    private void updateGenderView() {
        // Gender codes: 0 all, 1 male, and any other value shows the female text.
        selectedText.setText(selection.gender == 0 ? "全部" : selection.gender == 1 ? "男生" : "女生");
        for (int i = 0; i < genderViews.size(); i++) {
            ViewGroup parent = (ViewGroup) genderViews.get(i);
            // A view's index equals its gender code, because genderViews is filled in the order
            // all, male, female. Only the current option's first child is disabled; for example
            // gender 1 disables the male child and enables the other two.
            parent.getChildAt(0).setEnabled(i != selection.gender);
        }
    }

    private void showConfirmDialog() {
        // Built once on first use and reused; both buttons only dismiss it.
        if (confirmDialog == null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.callkit_dialog_xindong, null);
            confirmDialog = new Dialog(getActivity(), R.style.Theme_Dialog);
            view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.setOwnerActivity(getActivity());
            confirmDialog.setContentView(view);
        }
        confirmDialog.show();
    }

    private void toggleMenu() {
        // Cancelling also fires the old animation's onAnimationEnd, so menuOpen flips before start
        // and end are computed below.
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
        }
        // Animates to the opposite state: when open, start is menuHeight and end is 0; when
        // closed, start is 0 and end is menuHeight. For example, with menuHeight 536 and the menu
        // open it runs 536 to 0.
        int start = menuOpen ? menuHeight : 0;
        int end = menuHeight - start;
        heightAnimator = ValueAnimator.ofInt(start, end);
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shown at the start so the expansion is visible; it is hidden at the end only if
                // the menu ended up closed.
                selectionMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menuOpen = !menuOpen;
                selectionMenu.setVisibility(menuOpen ? View.VISIBLE : View.GONE);
            }
        });
        heightAnimator.setDuration(300).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the layout params; requestLayout is needed for
                // the change to take effect.
                selectionMenu.getLayoutParams().height = (int) animation.getAnimatedValue();
                selectionMenu.requestLayout();
            }
        });
        heightAnimator.start();
    }

    /**
     * Saves the selection as JSON so that a later visit without arguments restores it, then hands
     * the selection to the host activity.
     */
    private void startRandomCall() {
        //保存选择结果
        FileUtils.writeDataToFile(getContext(), CALL_CHOICE_FILE, JsonUtils.toJson(selection));
        dispatchViewEvent(ViewEvent.CALL_RANDOM, selection);
    }
    /**
     * 新建实例
     */
    public static RandomSelectFragment newInstance(RandomSelection selection) {
        // selection may be null; onCreate then falls back to the saved file or a default.
        Bundle args = new Bundle();
        args.putParcelable(KEY_CHOICE, selection);
        RandomSelectFragment instance = new RandomSelectFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 101 refreshes the limit and balance.
        if (resultCode == Activity.RESULT_OK && requestCode == 101){
            //更新数据
            fetchRandomInfo();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selection = getArguments().getParcelable(KEY_CHOICE);
        if(selection == null) {
            // Fallback order: the argument, then the JSON saved by startRandomCall, then a new
            // RandomSelection when the file gives nothing.
            String cached = FileUtils.readFromFile(getContext(), CALL_CHOICE_FILE);
            selection = JsonUtils.fromJson(cached, RandomSelection.class);
            if(selection == null) {
                selection = new RandomSelection();
            }
        }
        // The share dialog is built once per fragment. Its OK button sends guests to login and
        // leaves the dialog open; for signed-in users it shares and dismisses.
        shareDialog = new Dialog(getContext(), R.style.Theme_AudioDialog);
        shareDialog.setContentView(R.layout.callkit_dialog_share_call);
        shareDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.MINE.isGuest()) {
                    CallActions.requestLogin(getActivity());
                } else {
                    // The share link joins the current host with the user's own id; the QR bitmap
                    // is decoded again on every click.
                    String url = HttpContext.getCurrentHosts() + "/static/share.html?userId=" + UserInfo.MINE.user_id ;
                    String title = getString(R.string.callkit_share_title);
                    String summary = getString(R.string.callkit_share_summary);
                    Bitmap resource = BitmapFactory.decodeResource(getResources(), R.drawable.callkit_share_qrcode);
                    CallActions.share(getActivity(), url, title, summary, resource);
                    shareDialog.dismiss();
                }
            }
        });

        Window dialogWindow = shareDialog.getWindow();
        if (null != dialogWindow) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        shareDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_call_random_select_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the pending request keeps a late response from writing to restText after the
        // view is gone.
        if(null != requestDisposable) {
            requestDisposable.dispose();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectionMenu = view.findViewById(R.id.selection_menu);
        restText = view.findViewById(R.id.tv_rest_random);
        selectedText = view.findViewById(R.id.tv_selected);

        genderViews = new ArrayList<>();
        genderViews.add(view.findViewById(R.id.sel_all));
        genderViews.add(view.findViewById(R.id.sel_male));
        genderViews.add(view.findViewById(R.id.sel_female));
        // Must be read before toggleMenu below, which animates to this height.
        menuHeight = (int) getResources().getDimension(R.dimen.y536);

        updateGenderView();

        // Holds the value from an earlier fetch, if any; before the first fetch a limit of 3 is
        // shown.
        RandomInfo info = UserInfo.MINE.random_info;
        //第一次使用默认3
        restText.setText(getString(R.string.callkit_random_rest, info == null ? 3L : info.limit));

        // On the first visit the intro dialog appears and the menu stays closed. On later visits
        // the menu opens at once, since menuOpen starts false.
        if (!CallKitPrefs.getHasXdPrompted(getContext())) {
            showConfirmDialog();
            CallKitPrefs.setHasXdPrompted(getContext(), true);
        } else {
            toggleMenu();
        }

        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchViewEvent(ViewEvent.CALL_HANGUP, null);
            }
        });

        // A tap anywhere on the root view closes the menu if it is open.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuOpen) {
                    toggleMenu();
                }
            }
        });

        //分享点击
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.show();
            }
        });

        view.findViewById(R.id.selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        view.findViewById(R.id.sel_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.gender = 0;
                updateGenderView();
                toggleMenu();
            }
        });

        view.findViewById(R.id.sel_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.gender = 1;
                updateGenderView();
                toggleMenu();
            }
        });

        view.findViewById(R.id.sel_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.gender = 2;
                updateGenderView();
                toggleMenu();
            }
        });

        view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked in order: a guest goes to login; with no info yet it only fetches, so
                // the user must tap again; a limit above 0 or a balance above 200 starts the call;
                // otherwise recharge opens. For example, limit 0 with balance 200 opens recharge,
                // because the balance must exceed 200.
                if (UserInfo.MINE.isGuest()) {
                    CallActions.requestLogin(getActivity());
                } else if (UserInfo.MINE.random_info == null){
                    //还没有限制信息时先获取
                    fetchRandomInfo();
                } else if (UserInfo.MINE.random_info.limit > 0 || UserInfo.MINE.total_balance > 200) {
                    startRandomCall();
                } else {
                    // The recharge result comes back through onActivityResult, which refetches the
                    // info.
                    CallActions.startRechargeFromFragment(RandomSelectFragment.this);
                }
            }
        });
    }

    public void showToast(String msg) {
        ToastUtils.showToast(getContext(), msg, Toast.LENGTH_SHORT);
    }
}
