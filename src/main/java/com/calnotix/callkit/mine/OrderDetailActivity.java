/*
 * Shows the order history as a paged list. A pull-to-refresh (SlipType.DOWN) asks for the newest
 * page with cursor -1 and replaces the list. Scrolling down until the last adapter item is fully
 * visible (SlipType.UP) asks for the page after the last item's target_time and appends it. Each
 * load disposes the request still held in requestDisposable, and the loading flag blocks further
 * paging until a callback arrives. Each outcome goes to showOrders, onLoadEmpty or onLoadError.
 * These stop the refresh spinner for DOWN, or set the WrapAdapter's error or no-more-data state
 * for UP.
 */
package com.calnotix.callkit.mine;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.OrderDetail;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class OrderDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private OrderDetailAdapter adapter;
    private WrapAdapter wrapAdapter;

    private Disposable requestDisposable;
    /**
     * Starts true so scroll events before the first load cannot trigger paging. Each load sets it
     * to true, and every callback outcome sets it back to false.
     */
    private boolean loading = true;

    /**
     * Chooses the cursor: DOWN sends -1, and UP sends the target_time of the adapter's last item,
     * or 0 when the list is empty. The third argument is always 0 here.
     */
    private void loadOrders(final SlipType slipType) {
        long lastUpdateTime;
        if (slipType == SlipType.DOWN) {
            lastUpdateTime = -1;
        } else {
            OrderDetail orderDetail = adapter.lastItem();
            lastUpdateTime = orderDetail != null ? orderDetail.target_time : 0;
        }

        loading = true;
        // Disposing the pending request means a refresh started during a page load replaces that
        // load instead of running alongside it.
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }

        requestDisposable = HttpCallback.apply(DataService.API.getOrderHistory(lastUpdateTime, slipType, 0)).subscribeWith(new HttpCallback<RespInfo<List<OrderDetail>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<OrderDetail>, Object> result, HttpError error) {
                requestDisposable = null;
                loading = false;

                // A non-null result counts as a server answer. Missing data or data.result is
                // handled as an error and the server's message is shown; an empty list is handled
                // as the end of the data.
                if (result != null) {
                    if (result.data == null || result.data.result == null) {
                        showToast(result.message, Toast.LENGTH_LONG);
                        onLoadError(slipType);
                    } else if (result.data.result.size() > 0) {
                        showOrders(slipType, result.data.result);
                    } else {
                        onLoadEmpty(slipType);
                    }
                } else {
                    // With no result, the error kind selects the toast: NETWORK gets the network
                    // text, and every other kind gets the server text. Both then follow the same
                    // failure path.
                    switch (error) {
                        case NETWORK:
                            showToast(getString(R.string.network_error_msg), Toast.LENGTH_LONG);
                            break;
                        default:
                            showToast(getString(R.string.server_error_msg), Toast.LENGTH_LONG);
                            break;
                    }
                    onLoadError(slipType);
                }
            }
        });
    }

    /**
     * 显示数据
     */
    private void showOrders(SlipType slipType, List<OrderDetail> orderDetails) {
        // A refresh replaces every row and also calls wrapAdapter.reset(), while a page load only
        // appends. The refresh spinner is stopped only on the DOWN path.
        if (slipType == SlipType.DOWN) {
            adapter.resetList(orderDetails);
            wrapAdapter.reset();
            refreshLayout.setRefreshing(false);
        } else {
            adapter.appendList(orderDetails);
        }
    }

    private void showToast(String message, int duration) {
        ToastUtils.showToast(this, message, duration);
    }

    /**
     * 加载失败的处理
     */
    private void onLoadError(SlipType slipType) {
        // A failed refresh only stops the spinner and keeps the old rows; a failed page marks a
        // load error on the wrapper.
        if (slipType == SlipType.DOWN) {
            refreshLayout.setRefreshing(false);
        } else {
            wrapAdapter.setLoadError(true);
        }
    }

    /**
     * An empty refresh leaves the existing rows in place because resetList is not called. An empty
     * page calls setNoMoreData on the wrapper.
     */
    private void onLoadEmpty(SlipType slipType) {
        if (slipType == SlipType.DOWN) {
            refreshLayout.setRefreshing(false);
        } else {
            wrapAdapter.setNoMoreData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_order_detail);

        setToolbarTitle("明细");

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter is wrapped so the wrapper's item count and load states drive paging. Row
        // clicks are ignored because the listener is empty.
        recyclerView.setAdapter(wrapAdapter = new WrapAdapter(adapter = new OrderDetailAdapter(new ItemViewListener() {
            @Override
            public void onItemClicked(View view, int position, int viewId, Object data) {

            }
        })));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward or zero scroll deltas are checked. The load fires when the last
                // fully visible position is the wrapper's last index; for example, with
                // getItemCount() 21, position 20 must be fully visible.
                if (dy >= 0) {
                    if (!loading && wrapAdapter.canLoadMore()) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager.findLastCompletelyVisibleItemPosition() == wrapAdapter.getItemCount() - 1) {
                            loadOrders(SlipType.UP);
                        }
                    }
                }
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders(SlipType.DOWN);
            }
        });

        // 首次加载
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadOrders(SlipType.DOWN);
                refreshLayout.setRefreshing(true);
            }
        });

        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposes any page or refresh request still pending when the screen closes.
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
        super.onDestroy();
    }
}
