/*
 * Shows a two-column grid of users fetched page by page through DataService.API.getLatestUsers.
 * The first load, pull-to-refresh and a retry from the empty view request SlipType.DOWN and
 * replace the list. Scrolling until the last item is fully visible, or tapping the footer,
 * requests SlipType.UP, using the last item's target_time as the cursor, and appends the result.
 * The loading flag and loadDisposable ensure that at most one scroll-triggered load is in flight.
 * UserAdapter holds the users, while WrapAdapter around it shows the empty state and the footer
 * states. An EventBus subscription redraws items and the account icon when a ThemeResources event
 * arrives.
 */
package com.calnotix.callkit.feed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.callkit.analytics.EventTracker;
import com.calnotix.callkit.analytics.FeedRefreshTracker;
import com.calnotix.callkit.analytics.RefreshTracker;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallActivity;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.mine.MyEarnedActivity;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.callkit.widgets.ViewAnimations;
import com.calnotix.callkit.widgets.audio.AudioPlayer;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.List;

/**
 * 瀑布流Fragment
 */
public class FeedFragment extends BaseFragment {
    int itemOffset;
    /**
     * Used as the spacing argument of the grid decoration set up in onViewCreated.
     */
    int itemSpacing;
    /**
     * Wraps feedAdapter and supplies the empty view and the load-more footer. Both adapters are
     * kept across view recreation.
     */
    private WrapAdapter adapter;
    private UserAdapter feedAdapter;
    /**
     * True from the start of loadData until its onCompleted runs, and checked before a
     * scroll-triggered load.
     */
    private boolean loading;
    private AudioPlayer audioPlayer;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private Disposable busDisposable;
    /**
     * Not null while a load request is in flight. It is cleared in onCompleted and in
     * onDestroyView.
     */
    private Disposable loadDisposable;
    private RefreshTracker tracker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new FeedRefreshTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_fragment_feed, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending load before refreshLayout is cleared below, because that load's
        // onCompleted calls refreshLayout.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        // The adapters outlive the view because onViewCreated reuses them, so detaching here stops
        // the kept adapter from holding the old RecyclerView.
        recyclerView.setAdapter(null);
        recyclerView = null;
        refreshLayout = null;
        // Ends the theme subscription, whose handler refers to this view's accountView.
        busDisposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        audioPlayer.stop();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv);

        itemOffset = (int) getResources().getDimension(R.dimen.x40);
        itemSpacing = (int) getResources().getDimension(R.dimen.x15);

        audioPlayer = new AudioPlayer();
        audioPlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void playError(IOException e) {
                showToast("播放失败，请重试", Toast.LENGTH_SHORT);
            }
        });
        // 账户入口
        final ImageView accountView = view.findViewById(R.id.account);
        accountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("sdk_account");
                // A guest is asked to log in, and a signed-in user goes to the earnings screen.
                if (UserInfo.MINE.isGuest()) {
                    CallActions.requestLogin(getActivity());
                } else {
                    startActivity(new Intent(getActivity(), MyEarnedActivity.class));
                }
            }
        });
        accountView.setImageResource(ThemeResources.accountImage);
        // The kit's entry to the random call.
        view.findViewById(R.id.btn_random_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), CallActivity.class));
            }
        });
        // 使用recyclerView显示数据
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // A one-element array, so a mutable flag can be handed to ViewAnimations.hide. A new
            // hide starts only while flags[0] is false.
            boolean[] flags = new boolean[1];
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, dx, dy);
                }
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // A load-more starts only when the list is not scrolling up, no request is in
                // flight and the adapter allows more. It then needs the last adapter position to
                // be completely visible. For example, with 21 rows, position 20 must be fully
                // shown.
                if (dy >= 0 && !loading && loadDisposable == null && adapter.canLoadMore()) {
                    int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisible == adapter.getItemCount() - 1) {
                        loadData(SlipType.UP);
                        tracker.onLoadMore();
                    }
                }
                // Scrolling up brings the account button back, and scrolling down hides it.
                if (dy < 0) {
                    if (accountView.getVisibility() != View.VISIBLE) {
                        ViewAnimations.show(accountView);
                    }
                } else if (dy > 0) {
                    if (!flags[0] && accountView.getVisibility() == View.VISIBLE) {
                        ViewAnimations.hide(accountView, flags);
                    }
                }
            }
        });
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // The adapters are built only once per fragment instance, so a recreated view shows the
        // users already loaded instead of starting empty.
        if (feedAdapter == null) {
            feedAdapter = new UserAdapter(new ItemViewListener() {
                @Override
                public void onItemClicked(View itemView, int position, int viewId, Object userData) {
                    // A footer tap retries the append, and an empty-view tap retries the full
                    // reload, each after clearing the error state. The call button starts a call,
                    // and any other tap opens that user's feed.
                    if (viewId == R.id.footer_view) {
                        adapter.setLoadError(false);
                        loadData(SlipType.UP);
                    } else if (viewId == R.id.empty_view) {
                        adapter.setLoadError(false);
                        loadData(SlipType.DOWN);
                    } else if (viewId == R.id.call) {
                        CallActions.callUser(getActivity(), (UserInfo) userData);
                    } else {
                        UserInfo userInfo = feedAdapter.itemAt(position);
                        openUserFeed(userInfo);
                    }
                }
            }, R.layout.callkit_feed_item_view);
            adapter = new WrapAdapter(feedAdapter);
        }
        recyclerView.setAdapter(adapter);
        // 设置itemDecoration,item的装饰
        GridSpacingDecoration decoration = new GridSpacingDecoration(itemSpacing, itemSpacing, true);
        decoration.setApplyTopToAll(true);
        recyclerView.addItemDecoration(decoration);
        refreshLayout = view.findViewById(R.id.refresh);
        // A pull reloads from the top, and the event is reported through the feed tracker.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tracker.onPullRefresh();
                loadData(SlipType.DOWN);
            }
        });
        // Posted rather than run at once, so the spinner and the first DOWN load start after
        // refreshLayout is laid out.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadData(SlipType.DOWN);
            }
        });
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Row types 0 and 1 fill both columns, and every other type takes one. For
                // example, a position of type 1 returns 2, a full row.
                int type = adapter.getItemViewType(position);
                // 类型0和1占满整行，其余占一列
                switch (type) {
                    case 0:
                    case 1:
                        return 2;
                }
                return 1;
            }
        });
        busDisposable = EventBus.source().subscribe(new Consumer<Object>() {
            @Override
            public void accept(@NonNull Object event) {
                // Only ThemeResources events matter here: all rows are rebound and the account
                // icon is reloaded so they pick up the new theme images.
                if (event instanceof ThemeResources) {
                    if (adapter != null) {
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    }
                    accountView.setImageResource(ThemeResources.accountImage);
                }
            }
        });
    }

    /**
     * 点击查看用户信息
     * @param userInfo 用户信息
     */
    private void openUserFeed(UserInfo userInfo) {
        // Passes the user's fields to UserFeedActivity as intent extras, then reports the page
        // view.
        Intent intent = new Intent(getContext(), UserFeedActivity.class);
        intent.putExtra("nickname", userInfo.nickname);
        intent.putExtra("avatar", userInfo.avatar);
        intent.putExtra("role_id", userInfo.role_id);
        intent.putExtra("banner", userInfo.banner);
        intent.putExtra("user_no", userInfo.user_no);
        intent.putExtra("user_id", userInfo.user_id);
        startActivity(intent);
        EventTracker.track("sdk_user_page");
    }

    /**
     * 加载瀑布流数据
     * @param slipType 上滑或下滑
     */
    public void loadData(final SlipType slipType) {
        // -1 is sent for a DOWN load, or for an UP load when the list is empty. Otherwise the last
        // user's target_time is sent as the paging cursor, with pages of 20.
        long targetTime = -1;
        if (slipType == SlipType.UP) {
            UserInfo lastUserInfo = feedAdapter.lastItem();
            if (lastUserInfo != null) {
                targetTime = lastUserInfo.target_time;
            }
        }
        loading = true;
        // Replaces any earlier request, so only the latest request's result reaches the list. For
        // example, a pull-to-refresh during an append cancels the append.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loadDisposable = HttpCallback.apply(DataService.API.getLatestUsers(targetTime, slipType, 20)).subscribeWith(new HttpCallback<RespInfo<List<UserInfo>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<UserInfo>, Object> response, HttpError error) {
                // State is cleared before the branches below, so a new load can start whatever the
                // outcome.
                refreshLayout.setRefreshing(false);
                loadDisposable = null;
                loading = false;
                if (response != null) {
                    if (response.data != null && response.data.result != null) {
                        // A non-empty DOWN result replaces the list and resets the wrapper. A
                        // non-empty UP result is appended. An empty result marks the end of the
                        // data.
                        if (response.data.result.size() > 0) {
                            if (slipType == SlipType.DOWN) {
                                feedAdapter.resetList(response.data.result);
                                adapter.reset();
                            } else {
                                feedAdapter.appendList(response.data.result);
                            }
                        } else {
                            setNoMoreData(slipType);
                        }
                    } else {
                        // A response with no data or no result counts as an error and shows the
                        // server's message.
                        promptGetDataError(slipType, response.message);
                    }
                } else {
                    // With no response, the error kind decides the outcome: NETWORK shows the
                    // network message, SUCCESS is treated as no more data, and every other kind
                    // shows the server error message.
                    switch (error) {
                        case NETWORK:
                            promptGetDataError(slipType, getString(R.string.network_error_msg));
                            break;
                        case SUCCESS:
                            showToast(getString(R.string.no_more_data), Toast.LENGTH_SHORT);
                            setNoMoreData(slipType);
                            break;
                        default:
                            promptGetDataError(slipType, getString(R.string.server_error_msg));
                            break;
                    }
                }
            }
        });
    }

    public void promptGetDataError(SlipType slipType, String msg) {
        // A failed reload shows the error image in the empty view. A failed append puts the footer
        // into its error state, which a footer tap retries.
        if (slipType == SlipType.DOWN) {
            adapter.setEmptyInfo(msg, ThemeResources.errorImage);
            refreshLayout.setRefreshing(false);
        } else {
            adapter.setLoadError(true);
        }
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void setNoMoreData(SlipType slipType) {
        // A DOWN load with no users clears the list and shows the empty image. An UP load only
        // marks the footer as at the end.
        if (slipType == SlipType.DOWN) {
            feedAdapter.resetList();
            adapter.setEmptyInfo(getString(R.string.no_more_data), ThemeResources.emptyImage);
            refreshLayout.setRefreshing(false);
        } else {
            adapter.setNoMoreData();
        }
    }

    public void showToast(String msg, int duration) {
        // Toasts appear only while the user-visible hint is true, so a feed that is not shown
        // stays silent.
        if (getUserVisibleHint()) {
            ToastUtils.showToast(getContext(), msg, duration);
        }
    }

}
