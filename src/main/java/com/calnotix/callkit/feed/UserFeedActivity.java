/*
 * Shows one user's profile page. onCreate builds a provisional UserInfo from the intent extras,
 * binds the header and wires three tabbed lists. It then starts independent requests for brief
 * info, recommended users, ratings, gifts and the first moments page. Every list answer goes
 * through showPage, which decides whether to fill, empty or mark an error on that list's
 * WrapAdapter. Requests live in one CompositeDisposable disposed in onDestroy, except the moments
 * request, which is held alone in loadDisposable so a newer load can cancel an older one and the
 * scroll listener can see that a load is running.
 */
package com.calnotix.callkit.feed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.callkit.analytics.UserFeedTracker;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.LiveEvaluateInfo;
import com.calnotix.callkit.bean.ReportInfo;
import com.calnotix.callkit.bean.ReportReason;
import com.calnotix.callkit.bean.ReportResult;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.gift.GiftAdapter;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.callkit.widgets.PhotoView;
import com.calnotix.callkit.widgets.audio.AudioPlayer;
import com.calnotix.callkit.widgets.ninegrid.NineGridAdapter;
import com.facebook.drawee.view.DraweeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A user's page: header and call button, then tabs with the user's moments, the ratings others
 * gave and the gifts received. The toolbar's more button reports the user.
 */
public class UserFeedActivity extends BaseActivity {
    /**
     * Page length asked of the moments, ratings and recommend endpoints.
     */
    private static final int PAGE_SIZE = 20;

    private final UserFeedTracker tracker = new UserFeedTracker();
    /**
     * Holds every request except the moments one; disposed once in onDestroy so no callback
     * touches views after the page is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private String userId;
    /**
     * Starts from the intent extras and is patched by loadBriefInfo; the header and the call
     * button both read it.
     */
    private UserInfo user;
    /**
     * Stays null until loadRecommendUsers gets a non-empty list; addRecommendRow waits on it.
     */
    private List<UserInfo> recommendUsers;

    private AudioPlayer audioPlayer;
    private MomentAdapter momentAdapter;
    private WrapAdapter momentWrap;
    private RatingAdapter ratingAdapter;
    private WrapAdapter ratingWrap;
    private GiftAdapter giftAdapter;
    private WrapAdapter giftWrap;

    private SwipeRefreshLayout refreshLayout;
    /**
     * tabViews and pages are parallel arrays: tab i shows page i, and page 0 is the refresh layout
     * that wraps the moments list.
     */
    private TextView[] tabViews;
    private View[] pages;
    /**
     * The moments request in flight, or null.
     */
    private Disposable loadDisposable;
    /**
     * Kept so onDestroy can dismiss an open picture dialog.
     */
    private Dialog photoDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_user_feed);

        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        // The header is drawn from the extras at once so the page is not blank; gender and live
        // status are unknown until brief info arrives.
        user = new UserInfo();
        user.user_id = userId;
        user.nickname = intent.getStringExtra("nickname");
        user.avatar = intent.getStringExtra("avatar");
        user.role_id = intent.getIntExtra("role_id", 0);
        user.banner = intent.getStringExtra("banner");
        user.user_no = intent.getStringExtra("user_no");
        ImageLoader.loadFromUrl(findViewById(R.id.sdv_banner), user.banner);
        bindHeader();

        findViewById(R.id.toolbar_iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.toolbar_tv_more).setOnClickListener(v -> showReport());
        findViewById(R.id.call).setOnClickListener(v -> CallActions.callUser(this, user));

        audioPlayer = new AudioPlayer();
        audioPlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void playError(IOException e) {
                ToastUtils.showToast(UserFeedActivity.this, getString(R.string.callkit_user_play_error), Toast.LENGTH_SHORT);
            }
        });

        // initMoments must run before the pages array is built, because it is what assigns
        // refreshLayout.
        initMoments();
        initRatings();
        initGifts();

        tabViews = new TextView[]{findViewById(R.id.tab_moments), findViewById(R.id.tab_ratings), findViewById(R.id.tab_gifts)};
        pages = new View[]{refreshLayout, findViewById(R.id.rv_ratings), findViewById(R.id.rv_gifts)};
        for (int i = 0; i < tabViews.length; i++) {
            final int index = i;
            tabViews[i].setOnClickListener(v -> selectTab(index));
        }
        // The moments tab is shown first; the other two pages start as GONE.
        selectTab(0);

        loadBriefInfo();
        loadRecommendUsers();
        loadRatings();
        loadGifts();
        // Posting runs this once the layout is in place, so the spinner is visible while the first
        // moments page loads.
        refreshLayout.post(() -> {
            refreshLayout.setRefreshing(true);
            loadMoments(SlipType.DOWN);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Audio stops whenever the page leaves the screen, not only when it is destroyed.
        audioPlayer.stop();
        VideoPlayer.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        // loadDisposable is not inside disposables, so both need disposing.
        disposables.dispose();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        if (photoDialog != null) {
            photoDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Marks the chosen tab as selected with the highlight colour and shows only its page; the
     * other pages become GONE, so they take no space.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
            tabViews[i].setTextColor(i == index ? ThemeResources.itemText2Color : ThemeResources.itemText1Color);
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pushes the current user fields into the header views. It runs once from the extras and again
     * after brief info, so empty fields at the first pass must be acceptable.
     */
    private void bindHeader() {
        setToolbarTitle(user.nickname);
        ImageLoader.loadFromUrl(findViewById(R.id.sdv_avatar), user.avatar);
        TextView nicknameView = findViewById(R.id.tv_nickname);
        nicknameView.setText(user.nickname);
        UserStatusHelper.setGenderTextColor(nicknameView, user.gender);
        UserStatusHelper.bindGender(findViewById(R.id.iv_gender), user.gender);
        UserStatusHelper.bindRole(this, findViewById(R.id.iv_vip), findViewById(R.id.tv_role), user.role_id);
        ((TextView) findViewById(R.id.tv_user_no)).setText(TextUtils.isEmpty(user.user_no) ? "" : getString(R.string.callkit_lailiao_id, user.user_no));
        UserStatusHelper.bindLiveStatus(user, findViewById(R.id.call));
    }

    private void loadBriefInfo() {
        disposables.add(HttpCallback.apply(DataService.API.getBriefUserInfo(userId)).subscribeWith(new HttpCallback<RespInfo<UserInfo, Object>>() {
            @Override
            protected void onCompleted(RespInfo<UserInfo, Object> response, HttpError error) {
                // Any missing layer of the answer leaves the extras-based header untouched, and
                // failures stay silent.
                if (response == null || response.data == null || response.data.result == null) {
                    return;
                }
                // Brief info may leave out what the extras already gave.
                UserInfo info = response.data.result;
                if (!TextUtils.isEmpty(info.nickname)) {
                    user.nickname = info.nickname;
                }
                if (!TextUtils.isEmpty(info.avatar)) {
                    user.avatar = info.avatar;
                }
                if (!TextUtils.isEmpty(info.user_no)) {
                    user.user_no = info.user_no;
                }
                // Gender, role and live fields are always overwritten, because the extras carry no
                // gender or live data and the role_id they give is replaced by the server's.
                user.gender = info.gender;
                user.role_id = info.role_id;
                user.live_status = info.live_status;
                user.live = info.live;
                bindHeader();
                TextView stateView = findViewById(R.id.tv_call_state);
                stateView.setVisibility(View.VISIBLE);
                // The nested live object's status wins over the top-level live_status when that
                // object is present.
                CallActions.setCallStateView(stateView, user.live != null ? user.live.live_status : user.live_status);
            }
        }));
    }

    private void initMoments() {
        NineGridAdapter<ImageInfo> imageAdapter = new NineGridAdapter<ImageInfo>() {
            @Override
            protected void onDisplayImage(Context context, ImageView imageView, ImageInfo info) {
                // The grid's ImageViews are cast to DraweeView, so the nine-grid layout must
                // inflate Drawee views.
                ImageLoader.loadFromUrl((DraweeView<?>) imageView, info.url);
            }

            @Override
            protected void onItemImageClick(Context context, ImageView imageView, int position, int index, List<ImageInfo> list) {
                tracker.onClickPicture();
                showPhotos(list, index);
            }
        };
        momentAdapter = new MomentAdapter(false, imageAdapter, new ItemViewListener() {
            @Override
            public void onItemClicked(View view, int position, int viewId, Object data) {
                // A footer tap retries load-more after an error, and an empty-view tap retries the
                // first page; both clear the error flag before the request.
                if (viewId == R.id.footer_view) {
                    momentWrap.setLoadError(false);
                    loadMoments(SlipType.UP);
                } else if (viewId == R.id.empty_view) {
                    momentWrap.setLoadError(false);
                    loadMoments(SlipType.DOWN);
                } else if (viewId == R.id.frame_audio) {
                    toggleAudio((MomentInfo) data);
                } else if (data instanceof UserInfo) {
                    // A user of the recommend row.
                    openUser((UserInfo) data);
                }
            }
        });
        // Images are sized between the x1010 dimension and a quarter of it; for example, if it
        // resolves to 1000 px the range is 1000 down to 250.
        int maxSize = (int) getResources().getDimension(R.dimen.x1010);
        momentAdapter.setImageSizeRange(maxSize, maxSize / 4);
        momentWrap = new WrapAdapter(momentAdapter);

        RecyclerView recyclerView = findViewById(R.id.rv);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(momentWrap);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load-more fires only when all of these hold: the list is scrolling down or
                // still, no moments request is running, the wrapper allows more, there is at least
                // one moment, and the wrapper's last row is fully visible. The loadDisposable
                // check keeps repeated scroll events from stacking requests.
                if (dy >= 0 && loadDisposable == null && momentWrap.canLoadMore() && momentAdapter.getItemCount() > 0
                        && layoutManager.findLastCompletelyVisibleItemPosition() == momentWrap.getItemCount() - 1) {
                    tracker.onLoadMore();
                    loadMoments(SlipType.UP);
                }
            }
        });
        refreshLayout = findViewById(R.id.refresh);
        // Pull-to-refresh reloads the newest page, which also cancels any load-more in flight.
        refreshLayout.setOnRefreshListener(() -> {
            tracker.onPullRefresh();
            loadMoments(SlipType.DOWN);
        });
    }

    /**
     * DOWN with since -1 loads the newest page; UP loads the page older than the last moment.
     */
    private void loadMoments(final SlipType slipType) {
        long since = -1;
        if (slipType == SlipType.UP) {
            // On an empty list UP keeps since at -1, so it asks for the newest page just as DOWN
            // does.
            MomentInfo last = momentAdapter.lastItem();
            if (last != null) {
                since = last.create_time;
            }
        }
        // Only the latest request delivers: a refresh cancels a pending load-more.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loadDisposable = HttpCallback.apply(DataService.API.getUserMoments(since, userId, slipType, PAGE_SIZE)).subscribeWith(new HttpCallback<RespInfo<List<MomentInfo>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<MomentInfo>, Object> response, HttpError error) {
                // Cleared first so the scroll listener may start the next page once this answer is
                // handled.
                loadDisposable = null;
                // The spinner stops for both refresh and load-more answers, success or failure.
                refreshLayout.setRefreshing(false);
                showPage(momentAdapter, momentWrap, slipType, response, error);
                // After a refresh the first item may no longer be the recommend row, so it is
                // offered again here; the check in addRecommendRow stops a second copy on later
                // pages.
                addRecommendRow();
            }
        });
    }

    private void loadRecommendUsers() {
        disposables.add(HttpCallback.apply(DataService.API.getRecommendUsers(userId, PAGE_SIZE)).subscribeWith(new HttpCallback<RespInfo<List<UserInfo>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<UserInfo>, Object> response, HttpError error) {
                // An empty or failed answer leaves recommendUsers null, so no recommend row is
                // ever added.
                if (response != null && response.data != null && response.data.result != null && !response.data.result.isEmpty()) {
                    recommendUsers = response.data.result;
                    addRecommendRow();
                }
            }
        }));
    }

    /**
     * Puts the recommended users in the first row once both they and some moments are there.
     */
    private void addRecommendRow() {
        // Whichever of the two requests finishes last triggers the insert. The row is a MomentInfo
        // whose only content is userList, so a non-null userList on item 0 means the row is
        // already there.
        if (recommendUsers != null && momentAdapter.getItemCount() > 0 && momentAdapter.itemAt(0).userList == null) {
            MomentInfo row = new MomentInfo();
            row.userList = recommendUsers;
            momentAdapter.insertItem(row);
        }
    }

    private void toggleAudio(MomentInfo moment) {
        // Audio is stored like images: a storage key gets the image host.
        String url = ImageLoader.getAvatarUrl(moment.audio.audio_url);
        // Tapping the moment that is playing stops it; otherwise play is called with this moment's
        // URL.
        if (audioPlayer.isPlaying(url)) {
            audioPlayer.stop();
            tracker.onStopAudio();
        } else {
            audioPlayer.play(url);
            tracker.onPlayAudio();
        }
    }

    /**
     * Opens another user's page with the same extras onCreate reads; gender and live status arrive
     * later through that page's own loadBriefInfo.
     */
    private void openUser(UserInfo info) {
        Intent intent = new Intent(this, UserFeedActivity.class);
        intent.putExtra("nickname", info.nickname);
        intent.putExtra("avatar", info.avatar);
        intent.putExtra("role_id", info.role_id);
        intent.putExtra("banner", info.banner);
        intent.putExtra("user_no", info.user_no);
        intent.putExtra("user_id", info.user_id);
        startActivity(intent);
    }

    private void initRatings() {
        // Only the empty view reacts: it retries the first page of ratings.
        ratingAdapter = new RatingAdapter((view, position, viewId, data) -> {
            if (viewId == R.id.empty_view) {
                loadRatings();
            }
        });
        ratingWrap = new WrapAdapter(ratingAdapter);
        RecyclerView recyclerView = findViewById(R.id.rv_ratings);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(ratingWrap);
    }

    /**
     * The newest page of ratings only.
     */
    private void loadRatings() {
        disposables.add(HttpCallback.apply(DataService.API.getEvaluations(-1, userId, SlipType.DOWN, PAGE_SIZE)).subscribeWith(new HttpCallback<RespInfo<List<LiveEvaluateInfo>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<LiveEvaluateInfo>, Object> response, HttpError error) {
                showPage(ratingAdapter, ratingWrap, SlipType.DOWN, response, error);
                // Marked as finished after every answer, so the ratings footer never offers a
                // second page.
                ratingWrap.setNoMoreData();
            }
        }));
    }

    private void initGifts() {
        giftAdapter = new GiftAdapter((view, position, viewId, data) -> {
            if (viewId == R.id.empty_view) {
                loadGifts();
            }
        }, true);
        giftWrap = new WrapAdapter(giftAdapter);
        RecyclerView recyclerView = findViewById(R.id.rv_gifts);
        // Four gifts per row; the span lookup below lets the wrapper's own rows fill all four
        // columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The wrapper's footer (0) and empty (1) rows take the whole row.
                return giftWrap.getItemViewType(position) < 2 ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(giftWrap);
    }

    private void loadGifts() {
        disposables.add(HttpCallback.apply(DataService.API.getGiftHistory(userId)).subscribeWith(new HttpCallback<RespInfo<List<GiftInfo>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<GiftInfo>, Object> response, HttpError error) {
                showPage(giftAdapter, giftWrap, SlipType.DOWN, response, error);
                // Like ratings, gifts are a single page, so the list is closed after every answer.
                giftWrap.setNoMoreData();
            }
        }));
    }

    /**
     * Shows one page of a list answer. An empty page ends the list (on refresh: the empty state);
     * a failure shows the error on the empty state (refresh) or the footer (load more).
     */
    private <T> void showPage(BaseAdapter<?, T> adapter, WrapAdapter wrap, SlipType slipType, RespInfo<List<T>, Object> response, HttpError error) {
        // A null response or null data yields a null result, which the checks below treat as a
        // failure unless the error is SUCCESS.
        List<T> result = response != null && response.data != null ? response.data.result : null;
        if (result != null && !result.isEmpty()) {
            // DOWN replaces the list and resets the wrapper; UP appends after the existing items.
            if (slipType == SlipType.DOWN) {
                adapter.resetList(result);
                wrap.reset();
            } else {
                adapter.appendList(result);
            }
        } else if (result != null || (response == null && error == HttpError.SUCCESS)) {
            if (slipType == SlipType.DOWN) {
                adapter.resetList();
                wrap.setEmptyInfo(getString(R.string.no_more_data), ThemeResources.emptyImage);
            } else {
                wrap.setNoMoreData();
            }
        } else {
            // The server's own message is preferred; otherwise the text depends on whether the
            // error code is NETWORK or anything else.
            String msg = response != null && !TextUtils.isEmpty(response.message) ? response.message
                    : getString(error == HttpError.NETWORK ? R.string.network_error_msg : R.string.server_error_msg);
            if (slipType == SlipType.DOWN) {
                wrap.setEmptyInfo(msg, ThemeResources.errorImage);
            } else {
                wrap.setLoadError(true);
            }
            // Failures also toast, besides showing on the empty state or the footer.
            ToastUtils.showToast(this, msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Full-screen pager over a moment's pictures; a tap on a picture closes it.
     */
    private void showPhotos(final List<ImageInfo> images, int index) {
        // A fullscreen black theme, so the pictures cover the whole screen.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.callkit_dialog_photos);
        final TextView indexView = dialog.findViewById(R.id.tv_index);
        ViewPager pager = dialog.findViewById(R.id.pager);
        pager.setPageTransformer(false, new ScalePageTransformer());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is the object returned by instantiateItem, so identity is enough
                // to match them.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.callkit_page_photo, container, false);
                PhotoView photoView = page.findViewById(R.id.photo_view);
                ImageInfo info = images.get(position);
                // The picture's stored width and height are passed before loading, so the view
                // knows the image size in advance.
                photoView.setImageSize(info.width, info.height);
                ImageLoader.loadFromUrl(photoView, info.url);
                photoView.setOnClickListener(v -> dialog.dismiss());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indexView.setText(getString(R.string.callkit_user_photo_index, position + 1, images.size()));
            }
        });
        // The pager opens on the tapped picture.
        pager.setCurrentItem(index);
        // Set directly because no page change is reported when index is already 0; opening the
        // third of five pictures passes 3 and 5 to the format.
        indexView.setText(getString(R.string.callkit_user_photo_index, index + 1, images.size()));
        dialog.show();
        photoDialog = dialog;
    }

    /**
     * Dialog with the report reasons and, as its last row, a free text.
     */
    private void showReport() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.callkit_dialog_report);
        // The adapter starts with no items; the list fills in once the reasons answer arrives.
        final ReportReasonAdapter reportAdapter = new ReportReasonAdapter(null);
        RecyclerView recyclerView = dialog.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(reportAdapter);
        dialog.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.ok).setOnClickListener(v -> submitReport(reportAdapter, dialog));
        // The dialog appears before the reasons load, so a quick OK tap works on whatever list the
        // adapter holds at that moment.
        dialog.show();

        disposables.add(HttpCallback.apply(DataService.API.getReportInfo(userId)).subscribeWith(new HttpCallback<RespInfo<ReportResult, Object>>() {
            @Override
            protected void onCompleted(RespInfo<ReportResult, Object> response, HttpError error) {
                // Even on failure the list still gets the free-text row, so a report can be sent
                // with text alone.
                List<ReportReason> reasons = new ArrayList<>();
                if (response != null && response.data != null && response.data.result != null && response.data.result.reasons != null) {
                    reasons.addAll(response.data.result.reasons);
                }
                // The footer row: its key holds the free text.
                reasons.add(new ReportReason());
                reportAdapter.resetList(reasons);
            }
        }));
    }

    private void submitReport(ReportReasonAdapter reportAdapter, Dialog dialog) {
        ReportInfo report = new ReportInfo();
        report.userId = userId;
        report.reasons = new ArrayList<>();
        List<ReportReason> items = reportAdapter.itemList();
        // The last index is the free-text row and earlier rows are checkable reasons; with four
        // reasons plus the text row, footer is 4 and rows 0 to 3 are scanned.
        int footer = items.size() - 1;
        for (int i = 0; i < footer; i++) {
            if (items.get(i).isChecked) {
                report.reasons.add(items.get(i).key);
            }
        }
        // footer >= 0 guards an empty list, where footer is -1; the text counts only if its row is
        // checked and non-empty.
        if (footer >= 0 && items.get(footer).isChecked && !TextUtils.isEmpty(items.get(footer).key)) {
            report.content = items.get(footer).key;
        }
        // With nothing checked and no text, a toast is shown and the dialog stays open.
        if (report.reasons.isEmpty() && report.content == null) {
            ToastUtils.showToast(this, getString(R.string.callkit_user_report_empty), Toast.LENGTH_SHORT);
            return;
        }
        // The dialog closes before the request, so the result appears only as a toast.
        dialog.dismiss();
        disposables.add(HttpCallback.apply(DataService.API.report(report)).subscribeWith(new HttpCallback<RespInfo<Boolean, Object>>() {
            @Override
            protected void onCompleted(RespInfo<Boolean, Object> response, HttpError error) {
                String msg;
                // Success needs the result to be exactly TRUE; otherwise the server's message is
                // preferred over the generic failure text.
                if (response != null && response.data != null && Boolean.TRUE.equals(response.data.result)) {
                    msg = getString(R.string.callkit_user_report_success);
                } else if (response != null && !TextUtils.isEmpty(response.message)) {
                    msg = response.message;
                } else {
                    msg = getString(R.string.callkit_user_report_failed);
                }
                ToastUtils.showToast(UserFeedActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }));
    }
}
