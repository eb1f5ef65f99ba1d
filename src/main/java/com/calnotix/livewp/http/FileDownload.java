/*
 * Downloads videos and images one file at a time and can resume a partial file. queue adds an item
 * to its own list of the given type, capped at five. Engine.start hands the head of a list to a
 * DLTask on the app thread pool, serving videos before images, and each task that was not aborted
 * calls start again when it ends. Progress is saved as JSON in a per-type info file, so init must
 * run first: it sets the folder used for file paths and info files and re-queues an unfinished
 * item from an earlier run. Listeners are held weakly and notified from the download thread.
 */
package com.calnotix.livewp.http;

import android.content.Context;
import android.util.Log;

import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.CipherUtils;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.app.MyApplication;
import com.calnotix.livewp.bean.ImageInfo;
import com.calnotix.livewp.bean.VideoInfo;
import com.calnotix.livewp.store.ImageDLInfoDao;
import com.calnotix.livewp.store.VideoDLInfoDao;
import com.calnotix.livewp.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 断点续传下载，支持队列下载
 */
public class FileDownload
{
    /**
     * Limits the waiting items of each type; the running item has already been removed from its
     * list and does not count.
     */
    private static final int QUEUE_MAX_SIZE = 5;
    private static final Engine ENGINE = new Engine();
    /**
     * Only the read timeout is set, so a 30-second stall between reads ends the download with an
     * exception.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
                                                       .readTimeout(30, TimeUnit.SECONDS)
                                                       .build();
    /**
     * Each info file holds one item: the last one of its type that saved progress.
     */
    private static final String VIDEO_INFO_NAME = "video_info.json";
    private static final String IMAGE_INFO_NAME = "image_info.json";

    public static final int DL_START = 1;    // 已开始下载
    public static final int DL_QUEUE = 2;    // 已加入下载队列
    public static final int DL_QFULL = 3;    // 下载列表爆满

    // 初始化下载
    public static void init(Context context)
    {
        ENGINE.init(context);
    }

    // 加入到下载列表
    public static int queue(VideoInfo videoInfo)
    {
        return ENGINE.queue(videoInfo);
    }

    public static int queue(ImageInfo imageInfo)
    {
        return ENGINE.queue(imageInfo);
    }

    /**
     * Replaces every registered listener with this one.
     */
    public static void setListener(Listener listener)
    {
        ENGINE.listeners.clear();
        ENGINE.listeners.add(new WeakReference<>(listener));
    }

    public static void addListener(Listener listener)
    {
        ENGINE.listeners.add(new WeakReference<>(listener));
    }

    public static void removeListener(Listener listener)
    {
        // The CopyOnWriteArrayList iterator walks a snapshot, so removing entries inside the loop
        // is allowed. Cleared references passed on the way are dropped too, and the search stops
        // at the first match.
        Iterator<WeakReference<Listener>> iterator = ENGINE.listeners.iterator();
        while (iterator.hasNext())
        {
            WeakReference<Listener> reference = iterator.next();
            Listener obj = reference.get();
            if (obj == null)
                ENGINE.listeners.remove(reference);
            else if (obj == listener)
            {
                ENGINE.listeners.remove(reference);
                break;
            }
        }
    }

    public static interface Listener
    {
        /**
         * Called on the download thread after each saved chunk. size is the length reported when
         * the download began, or -1 if the server gave none.
         */
        public void onProgress(String url, String path, long size, long bytes);
    }

    /* DL Engine */
    static class Engine
    {
        final ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
        final ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
        /**
         * Copy-on-write, so writeInfo can notify listeners on the download thread while others are
         * added or removed.
         */
        List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();
        String filePath;
        /**
         * The single current task; start launches another one only when this is null or completed.
         */
        DLTask task;

        void init(Context context)
        {
            // The app files directory plus "/videos/"; mkdir creates only this one level.
            filePath = context.getFilesDir().getAbsolutePath() + "/videos/";
            (new File(filePath)).mkdir();
            try
            {
                VideoInfo videoInfo = JsonUtils.fromJson(FileUtils.readFromFile(filePath + VIDEO_INFO_NAME), VideoInfo.class);
                // An item is resumed only when isAvailable reports false, and its saved bytes
                // become the resume offset in DLTask. A missing or unreadable file lands in the
                // catch, and a failure on the video file also skips the image file.
                if (videoInfo != null && !videoInfo.isAvailable())
                    queue(videoInfo);
                ImageInfo imageInfo = JsonUtils.fromJson(FileUtils.readFromFile(filePath + IMAGE_INFO_NAME), ImageInfo.class);
                if (imageInfo != null && !imageInfo.isAvailable())
                    queue(imageInfo);
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Duplicates are found with contains, that is with equals, and return DL_QUEUE without
         * being added. Otherwise start may take the new item at once. With an idle engine and an
         * empty list, the size goes 0, then 1, then back to 0, and DL_START is returned. If a task
         * is running, the item waits, the size stays at 1 or more, and DL_QUEUE is returned.
         */
        public synchronized int queue(VideoInfo videoInfo)
        {
            if (!videos.contains(videoInfo))
            {
                if (videos.size() < QUEUE_MAX_SIZE)
                {
                    videos.add(videoInfo);
                    start();
                    return videos.size() == 0 ? DL_START : DL_QUEUE;
                }
                else
                    return DL_QFULL;
            }
            return DL_QUEUE;
        }

        /**
         * Same rules as the video queue, but start serves pending videos first, so an image
         * returns DL_START only when it was taken at once.
         */
        public synchronized int queue(ImageInfo imageInfo)
        {
            if (!images.contains(imageInfo))
            {
                if (images.size() < QUEUE_MAX_SIZE)
                {
                    images.add(imageInfo);
                    start();
                    return images.size() == 0 ? DL_START : DL_QUEUE;
                }
                else
                    return DL_QFULL;
            }
            return DL_QUEUE;
        }

        public synchronized void start()
        {
            // A running task leaves the lists untouched, so extra calls to start do nothing until
            // that task completes.
            if (task == null || task.completed)
            {
                task = null;
                if (videos.size() > 0)
                {
                    VideoInfo videoInfo = videos.remove(0);
                    // An empty path gets a name from the MD5 of the url, so the same url always
                    // maps to the same file and a resumed download writes into its partial file.
                    if (videoInfo.path == null || videoInfo.path.length() == 0)
                        videoInfo.path = filePath + CipherUtils.hashWithMD5(videoInfo.url) + ".mp4";
                    // Assigned inside the synchronized start, so a concurrent queue call sees the
                    // new task before it could launch a second one.
                    MyApplication.THREAD_POOL.submit(task = new DLTask(videoInfo));
                }
                else if (images.size() > 0)
                {
                    ImageInfo imageInfo = images.remove(0);
                    if (imageInfo.path == null || imageInfo.path.length() == 0)
                        imageInfo.path = filePath + CipherUtils.hashWithMD5(imageInfo.url) + ".jpg";
                    MyApplication.THREAD_POOL.submit(task = new DLTask(imageInfo));
                }
            }
        }
    }

    /* DL Task */
    static class DLTask implements Runnable
    {
        VideoInfo video;
        ImageInfo image;

        public DLTask(ImageInfo imageInfo)
        {
            this.image = imageInfo;
        }

        public DLTask(VideoInfo videoInfo)
        {
            this.video = videoInfo;
        }

        /**
         * Set at the end of run, after the file is closed; start then treats this task as
         * finished.
         */
        boolean completed = false;
        /**
         * Stops the copy loop and keeps run from starting the next item.
         */
        boolean aborted = false;

        @Override
        public void run()
        {
            RandomAccessFile file = null;
            InputStream in = null;
            String url;
            String path;
            long bytes;
            long size;
            // Copies the saved offset, url, path and size of whichever item this task was built
            // with.
            if (video != null)
            {
                bytes = video.bytes;
                url = video.url;
                path = video.path;
                size = video.size;
            }
            else
            {
                bytes = image.bytes;
                url = image.url;
                path = image.path;
                size = image.size;
            }

            try
            {
                // "identity" keeps the body uncompressed so its length matches the bytes on disk.
                // The Range header asks for everything from the saved offset, for example
                // "bytes=0-" for a new file or "bytes=20480-" to resume after 20480 bytes.
                Request request = new Request.Builder()
                                          .header("Accept-Encoding", "identity")
                                          .header("Range", "bytes=" + bytes + "-")
                                          .url(url)
                                          .build();
                Response response = CLIENT.newCall(request).execute();
                in = response.body().byteStream();
                // A resume needs the asked range (206); any other answer fails like a lost connection.
                if (bytes > 0 ? response.code() != 206 : !response.isSuccessful())
                    throw new IOException("HTTP " + response.code());
                // "rw" creates a missing file and keeps existing content, so a resume adds to the
                // partial file.
                file = new RandomAccessFile(new File(path), "rw");
                ResponseBody body = response.body();
                // A new download takes its size from the response length, which is -1 when none is
                // given; a resume keeps the saved size and seeks to the offset.
                if (bytes == 0)
                {
                    if (video != null)
                        video.size = body.contentLength();
                    else
                        image.size = body.contentLength();
                    Log.d(getClass().getSimpleName(), " file size1=" + size + "; size2=" + body.contentLength());
                }
                else
                    file.seek(bytes);

                byte[] b = new byte[8192];
                int total = 0;
                int len;

                while ((len = in.read(b, 0, b.length)) != -1)
                {
                    if (aborted)
                        break;
                    file.write(b, 0, len);
                    total += len;
                    // Progress is saved after more than 10240 bytes. With full 8192-byte reads,
                    // the second read brings total to 16384 and triggers writeInfo. A resume after
                    // an interruption therefore restarts from the last saved offset, rewriting up
                    // to one chunk of data.
                    if (total > 10 * 1024)
                    {
                        writeInfo(total);
                        total = 0;
                    }
                }
                // Saves the remainder so that bytes equals the written length before the item is
                // stored.
                if (total > 0)
                    writeInfo(total);
                // The item is stored by its DAO and posted on EventBus from the download thread,
                // where VideoFragment picks up videos.
                if (video != null)
                {
                    VideoDLInfoDao.addInfo(video);
                    EventBus.send(video);
                }
                else
                {
                    ImageDLInfoDao.addInfo(image);
                    EventBus.send(image);
                }
                response.body().close();
            }
            catch (Exception e)
            {
                // A failed download is not re-queued here; its last saved progress stays in the
                // info file, for init to pick up next time.
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (in != null)
                        in.close();
                    if (file != null)
                        file.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Set whatever the outcome so start can replace this task, after which the next item
            // starts unless the task was aborted.
            completed = true;
            if (!aborted)
                ENGINE.start();   // 尝试开始下一个
        }

        // 更新信息到文件中
        public void writeInfo(int total)
        {
            // Adds the chunk to the saved offset and rewrites the whole item as JSON into its
            // type's info file. It then notifies each live listener, skipping cleared references
            // without removing them.
            if (video != null)
            {
                video.bytes += total;
                FileUtils.writeDataToFile(ENGINE.filePath + VIDEO_INFO_NAME, JsonUtils.toJson(video));
                for (WeakReference<Listener> reference : ENGINE.listeners)
                {
                    Listener obj = reference.get();
                    if (obj != null)
                        obj.onProgress(video.url, video.path, video.size, video.bytes);
                }
            }
            else
            {
                image.bytes += total;
                FileUtils.writeDataToFile(ENGINE.filePath + IMAGE_INFO_NAME, JsonUtils.toJson(image));
                for (WeakReference<Listener> reference : ENGINE.listeners)
                {
                    Listener obj = reference.get();
                    if (obj != null)
                        obj.onProgress(image.url, image.path, image.size, image.bytes);
                }
            }
        }
    }
}
