/*
 * Shows a three-column grid of videos: either the device's own videos, read from MediaStore by a
 * background AsyncTask, or the downloaded list read from VideoDLInfoDao, chosen by the "local"
 * argument that create stores. The adapter is kept in a field and survives view recreation.
 * onDestroyView cancels the query and drops the bus subscription, so onViewCreated reruns the
 * local query when an earlier one never delivered. In download mode the grid follows EventBus,
 * adding finished VideoInfo downloads and removing unavailable ones by url. A tapped item opens
 * VideoPlayActivity, and a "trash" result removes it.
 */
package com.calnotix.livewp.feed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.VideoInfo;
import com.calnotix.livewp.store.VideoDLInfoDao;
import com.calnotix.livewp.video.VideoPlayActivity;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends Fragment
{
    private RecyclerView mRecyclerView;
    private VideoAdapter mAdapter;
    /**
     * Set once a first list has reached the adapter; it gates the local requery in onViewCreated
     * and paging in the scroll listener.
     */
    private boolean mCompleted;
    /**
     * The item that opened VideoPlayActivity, held until onActivityResult so that a delete result
     * knows which item to remove.
     */
    private FeedInfo mFeedInfo;
    /**
     * The running MediaStore query, kept so that onDestroyView can cancel it.
     */
    private AsyncTask<Void, Void, List<FeedInfo>> mAsyncTask;
    private Disposable mEventReceiver;

    /**
     * Puts the mode flag in the fragment arguments, which the system restores when it recreates
     * the fragment.
     */
    public static VideoFragment create(boolean local)
    {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putBoolean("local", local);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments the fragment falls back to download mode.
        boolean local = false;
        Bundle bundle = getArguments();
        if (bundle != null)
            local = bundle.getBoolean("local");

        // The inflated root of fragment_video is the RecyclerView itself; any other root would
        // fail this cast.
        mRecyclerView = (RecyclerView) view;
        // Only the first view of this fragment instance builds and fills the adapter; later views
        // reuse its items.
        if (mAdapter == null)
        {
            mAdapter = new VideoAdapter(new ItemViewListener()
            {
                @Override
                public void onItemClicked(View view, int position, int itemId, Object data)
                {
                    // Stored before launching so onActivityResult can match the result to this
                    // item; request code 0 is not checked when the result returns.
                    mFeedInfo = (FeedInfo) data;
                    startActivityForResult(new Intent(getContext(), VideoPlayActivity.class)
                                                   .putExtra("filePath", mFeedInfo.video.path)
                                                   .putExtra("url", mFeedInfo.video.url)
                                                   .putExtra("id", mFeedInfo.id), 0);
                }
            });
            if (local)
                queryLocalVideo();
            else
            {
                // Download mode reads the stored downloads synchronously, passing the current time
                // as the since value, and marks loading done at once.
                mAdapter.appendList(VideoDLInfoDao.readVideoList(System.currentTimeMillis(), false));
                mCompleted = true;
            }
        }
        else if (local && !mCompleted)
            queryLocalVideo();

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        if (!local)
        {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    // More rows load only while scrolling down or standing still (dy >= 0) and
                    // only while mCompleted is false.
                    if (dy >= 0 && !mCompleted)
                    {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                        // Paging fires when the last item is fully visible; position 0 is
                        // excluded, so a one-item list never pages. For example, with 9 items,
                        // position 8 triggers a read since item 8's video timestamp, and the new
                        // rows are appended after it.
                        if (lastVisibleItemPosition > 0 && lastVisibleItemPosition == mAdapter.getItemCount() - 1)
                        {
                            long since = mAdapter.itemAt(lastVisibleItemPosition).video.timestamp;
                            mAdapter.appendList(VideoDLInfoDao.readVideoList(since, true));
                        }
                    }
                }
            });

            // Finished or invalidated downloads arrive as VideoInfo on EventBus; this subscription
            // keeps the grid in step and is disposed in onDestroyView.
            mEventReceiver = EventBus.source().subscribe(new Consumer<Object>()
            {
                @Override
                public void accept(@NonNull Object object) throws Exception
                {
                    if (object instanceof VideoInfo)
                    {
                        VideoInfo videoInfo = (VideoInfo) object;
                        // An unavailable video is removed by matching url; only the first match
                        // goes, and the loop stops before the shrunken list could be indexed past
                        // its end.
                        if (!videoInfo.isAvailable())
                        {
                            List<FeedInfo> dataList = mAdapter.itemList();
                            int size = dataList.size();
                            for (int i = 0; i < size; ++i)
                            {
                                if (videoInfo.url.equals(dataList.get(i).video.url))
                                {
                                    mAdapter.removeItem(i);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // An available video is wrapped in a new FeedInfo whose id copies the
                            // video id.
                            FeedInfo feedInfo = new FeedInfo();
                            feedInfo.video = videoInfo;
                            feedInfo.id = feedInfo.video.id;
                            mAdapter.insertItem(feedInfo);
                        }
                    }
                }
            });
        }
    }

    // 查询本地视频
    public void queryLocalVideo()
    {
        // The background result is null on a missing cursor or any exception; onPostExecute skips
        // null, which leaves mCompleted false so a later view queries again.
        mAsyncTask = new AsyncTask<Void, Void, List<FeedInfo>>()
        {
            @Override
            protected List<FeedInfo> doInBackground(Void[] params)
            {
                Cursor videoCursor = null, thumbnailCursor = null;
                ArrayList<FeedInfo> feedList = new ArrayList<FeedInfo>();
                ContentResolver cr = getContext().getContentResolver();
                try
                {
                    // Sorting by _ID descending lists the most recently added media rows first;
                    // the indexes read below follow this projection (0 id, 1 path, 2 title, 3
                    // duration).
                    videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION}, null, null, MediaStore.Video.Media._ID + " DESC");

                    if (videoCursor != null)
                    {
                        while (videoCursor.moveToNext())
                        {
                            FeedInfo feedInfo = new FeedInfo();
                            final VideoInfo videoInfo = new VideoInfo();

                            videoInfo.path = videoCursor.getString(1);
                            videoInfo.title = videoCursor.getString(2);
                            videoInfo.duration = videoCursor.getLong(3);
                            // The item joins the list before it is filled; its video field is set
                            // only at the end of this loop pass.
                            feedList.add(feedInfo);

                            final long id = videoCursor.getLong(0);
                            // 确保系统已生成缩略图
                            MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                            thumbnailCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);

                            if (thumbnailCursor != null)
                            {
                                if (thumbnailCursor.moveToFirst())
                                    videoInfo.cover = "file://" + thumbnailCursor.getString(1);
                                // Closed here because a new cursor is opened for every video; the
                                // finally block covers one left open when an exception interrupts
                                // the loop.
                                thumbnailCursor.close();
                            }
                            feedInfo.video = videoInfo;
                        }
                    }
                    else
                        return null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
                finally
                {
                    if (videoCursor != null)
                        videoCursor.close();
                    if (thumbnailCursor != null)
                        thumbnailCursor.close();
                }
                return feedList;
            }

            @Override
            protected void onPostExecute(List<FeedInfo> feedList)
            {
                if (feedList != null && !isCancelled())
                {
                    mCompleted = true;
                    mAdapter.appendList(feedList);
                }
            }
        };
        mAsyncTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying "trash" set to true removes the item; every result clears
        // mFeedInfo.
        if (resultCode == Activity.RESULT_OK && data != null && mFeedInfo != null && data.getBooleanExtra("trash", false))
            mAdapter.removeItem(mFeedInfo);
        mFeedInfo = null;
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the adapter lets the destroyed view be released, while the adapter field stays
        // for the next view.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        if (mAsyncTask != null)
        {
            // A cancelled AsyncTask does not call onPostExecute, so a late result never reaches
            // the adapter.
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
        if (mEventReceiver != null)
        {
            mEventReceiver.dispose();
            mEventReceiver = null;
        }
        super.onDestroyView();
    }
}
