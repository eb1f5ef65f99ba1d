/*
 * Shows the signed-in user's account page. It first fills the avatar, nickname, user number and
 * balance from the cached UserInfo.MINE, then starts a getUserInfo request in onCreate and passes
 * a usable response to CallKitSession.login. The recharge button starts the recharge flow, and the
 * toolbar "明细" button opens OrderDetailActivity. When a result for request code 101 comes back, a
 * blocking progress dialog appears, a second profile request follows after 2.5 s, and the balance
 * is updated. Pending work is held in requestDisposable or refreshDisposables, and both are
 * disposed in onDestroy.
 */
package com.calnotix.callkit.mine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.flow.CallKitSession;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class MyEarnedActivity extends BaseActivity {

    /**
     * The first profile request from onCreate. Its callback sets this to null, so onDestroy only
     * disposes it while it is still pending.
     */
    private Disposable requestDisposable;
    // The refresh after a recharge and its dialog, ended at onDestroy.
    private final CompositeDisposable refreshDisposables = new CompositeDisposable();

    TextView balanceView;
    TextView detailButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch runs for request code 101 whatever resultCode is, so a recharge that returns
        // without success still triggers the refresh and the dialog.
        if (requestCode == 101) {
            // 充值返回后，显示弹窗提示正在刷新账户
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "正在刷新账户，请稍候...", true);
            progressDialog.setOwnerActivity(this);
            // Dismiss is registered as a disposable, so disposing refreshDisposables in onDestroy
            // also closes the dialog when the refresh has not completed yet.
            refreshDisposables.add(Disposables.fromAction(progressDialog::dismiss));

            // The request starts only after a fixed 2500 ms delay. The inner subscription joins
            // the same composite, so onDestroy can cancel the work both during the wait and during
            // the request.
            refreshDisposables.add(Observable.just(true).delay(2500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(@NonNull Boolean aBoolean) {
                    // 重新请求用户资料，刷新余额
                    refreshDisposables.add(HttpCallback.apply(DataService.API.getUserInfo()).subscribeWith(new HttpCallback<RespInfo<UserInfo, Object>>() {
                        @Override
                        protected void onCompleted(RespInfo<UserInfo, Object> result, HttpError error) {
                            // Dismissal comes before the result check, so a failed or empty
                            // refresh still closes the dialog.
                            progressDialog.dismiss();

                            // The session and balance change only when data and data.result are
                            // both present; otherwise the balance shown stays as it was.
                            if (result != null && result.data != null && result.data.result != null) {
                                CallKitSession.login(result.data.result);
                                balanceView.setText(String.valueOf(result.data.result.total_balance));
                            }
                        }
                    }));
                }
            }));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_my_earned);

        detailButton = findViewById(R.id.toolbar_tv_more);
        balanceView = findViewById(R.id.earn_tv_mine_money);

        setToolbarTitle(getString(R.string.callkit_mine_account));

        detailButton.setText("明细");
        // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to keep the value
        // from being scaled a second time.
        detailButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.y52));

        findViewById(R.id.cash_btn_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallActions.startRecharge(MyEarnedActivity.this);
            }
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyEarnedActivity.this, OrderDetailActivity.class));
            }
        });

        ImageLoader.loadFromUrl((SimpleDraweeView) findViewById(R.id.sdv_avatar), UserInfo.MINE.avatar);
        ((TextView) findViewById(R.id.nickname)).setText(UserInfo.MINE.nickname);
        ((TextView) findViewById(R.id.userno)).setText("用户号：" + UserInfo.MINE.user_no);
        // A balance of zero or less shows as 0. For example, total_balance -5 displays "0" and 120
        // displays "120".
        balanceView.setText(String.valueOf(UserInfo.MINE.total_balance > 0L ? UserInfo.MINE.total_balance : 0L));

        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Asks the server for the profile right away, so the cached values shown above are
        // replaced when a usable response arrives.
        requestDisposable = HttpCallback.apply(DataService.API.getUserInfo()).subscribeWith(new HttpCallback<RespInfo<UserInfo, Object>>() {
            @Override
            protected void onCompleted(RespInfo<UserInfo, Object> result, HttpError error) {
                // Cleared first, so onDestroy does not dispose a request that has already
                // finished.
                requestDisposable = null;

                if (result != null && result.data != null && result.data.result != null) {
                    CallKitSession.login(result.data.result);
                    // Reads the balance back from UserInfo.MINE after the login call rather than
                    // from the response, with the same clamp to zero as onCreate.
                    balanceView.setText(String.valueOf(UserInfo.MINE.total_balance > 0L ? UserInfo.MINE.total_balance : 0L));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
        // One call disposes the dismiss action, the delay and any nested profile request together.
        refreshDisposables.dispose();
        super.onDestroy();
    }
}
