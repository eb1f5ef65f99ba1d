/*
 * Exercises downloading through FileDownload against the stub server. It covers a video downloaded
 * from its detail page and set as live wallpaper, with its audio switches and the hand-over
 * between engines, and a picture set as the system wallpaper. It also covers queue limits and
 * resuming, error answers that must leave nothing recorded, both video players, and reading a
 * compressed stream. Two shadows replace framework behaviour in every test: ReusingBitmapFactory
 * fills the bitmap a decoder is handed, and RecordingMediaPlayer keeps each player's surface and
 * the thread that released it. The players list gets each MediaPlayer as it is created, so its
 * last entry is the newest player.
 */
package com.calnotix.livewp.http;

import static org.junit.Assert.*;
import static com.calnotix.livewp.video.DetailPagerTest.scenery;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.ImageInfo;
import com.calnotix.livewp.bean.VideoInfo;
import com.calnotix.livewp.service.LiveWallpaperService;
import com.calnotix.livewp.service.ServiceExtra;
import com.calnotix.livewp.service.VideoPlayer;
import com.calnotix.livewp.service.VideoTexturePlayer;
import com.calnotix.livewp.store.VideoDLInfoDao;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.utils.FileUtils;
import com.calnotix.livewp.video.VideoInfoActivity;
import com.calnotix.stubserver.Store;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadTest.ReusingBitmapFactory.class, DownloadTest.RecordingMediaPlayer.class})
public class DownloadTest {
    /** Fresco decodes into the bitmap it passes as inBitmap, which Robolectric's legacy decoder ignores. */
    @Implements(BitmapFactory.class)
    public static class ReusingBitmapFactory extends ShadowBitmapFactory {
        /**
         * Decodes with the stock shadow. When the caller passed an inBitmap and decoding
         * succeeded, it copies the result's pixels into that bitmap and returns it instead; a 4x3
         * decode, for example, copies 12 ints. With no options, no inBitmap or a failed decode,
         * the stock result is returned untouched, which is null on failure.
         */
        @Implementation
        protected static Bitmap decodeStream(InputStream in, Rect padding, BitmapFactory.Options opts) {
            Bitmap decoded = ShadowBitmapFactory.decodeStream(in, padding, opts);
            Bitmap reuse = opts == null || decoded == null ? null : opts.inBitmap;
            if (reuse == null) return decoded;
            int w = decoded.getWidth(), h = decoded.getHeight();
            int[] pixels = new int[w * h];
            decoded.getPixels(pixels, 0, w, 0, 0, w, h);
            // Reconfiguring first gives the reused bitmap the decoded size and config, so
            // setPixels has room for all w*h values.
            reuse.reconfigure(w, h, decoded.getConfig());
            reuse.setPixels(pixels, 0, w, 0, 0, w, h);
            return reuse;
        }
    }

    /** Records the surface a player shows on and the thread that released it. */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Concurrent because players can be released off the test thread, as players() checks;
         * static, so entries from earlier tests remain.
         */
        static final Map<MediaPlayer, Thread> RELEASED = new ConcurrentHashMap<>();
        /**
         * The player this shadow belongs to, used as the key in RELEASED.
         */
        @RealObject MediaPlayer real;
        Surface surface;

        /**
         * Stands in for the native surface hook and keeps the last surface passed, which may be
         * null, for surface() to read.
         */
        @Implementation
        protected void _setVideoSurface(Surface surface) {
            this.surface = surface;
        }

        @Implementation
        protected void _release() {
            // Records the releasing thread, then releases as the stock shadow does.
            RELEASED.put(real, Thread.currentThread());
            super._release();
        }
    }

    // JUnit builds a new instance for each test, so this list starts empty in each one.
    private final List<MediaPlayer> players = new ArrayList<>();

    private static Surface surface(MediaPlayer p) {
        return ((RecordingMediaPlayer) Shadow.extract(p)).surface;
    }

    // The bytes the stub server answers for /files/<name>, read from its directory relative to the
    // working directory.
    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/server/files/" + name).toPath());
    }

    /** The detail page of one wallpaper, as the fine list opens it; its download button. */
    private static TextView open(FeedInfo f) throws InterruptedException {
        ArrayList<FeedInfo> one = new ArrayList<>();
        one.add(f);
        // The activity reads a one-item list under "video" and a "page" of "none"; settling lets
        // the detail page bind before the button is read.
        VideoInfoActivity a = Robolectric.buildActivity(VideoInfoActivity.class, new Intent()
                .putParcelableArrayListExtra("video", one).putExtra("page", "none")).setup().get();
        Screens.settle(500);
        return a.findViewById(R.id.download);
    }

    // Settles for up to 50 rounds of 1000 ms and returns quietly if done never holds, which is why
    // each wait is followed by an assert of the same condition.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Screens.settle(1000);
        }
    }

    // Reads the left volume of the newest player after letting pending work run.
    private float volume() throws InterruptedException {
        Screens.settle(100);
        return shadowOf(players.get(players.size() - 1)).getLeftVolume();
    }

    /** Download a video with progress, set it as live wallpaper, mute and lock; a picture as wallpaper. */
    @Test
    public void downloadAndSet() throws Exception {
        Application app = StandIn.start();
        // Every data source gets a 10000 ms duration and no preparing delay, so any URL or path
        // loads.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        FeedInfo w26 = scenery("w26");
        TextView download = open(w26);
        VideoInfoActivity a = (VideoInfoActivity) download.getContext();
        assertEquals(app.getString(R.string.download_video), download.getText().toString());
        download.performClick();
        // Clicking starts the download at 0 percent and disables the button until the download
        // ends.
        assertEquals(app.getString(R.string.downloading, 0), download.getText().toString());
        assertFalse(download.isEnabled());
        // A copy that stays fixed for the lambda, since download is reassigned for the picture
        // later.
        TextView shown = download;
        await(() -> shown.isEnabled());
        assertEquals(app.getString(R.string.setwallpaper), download.getText().toString());
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress)).getProgress());
        VideoInfo file = VideoDLInfoDao.readVideoList(Long.MAX_VALUE, false).get(0).video;
        assertEquals(w26.video.url, file.url);
        assertTrue(file.isAvailable());
        assertArrayEquals(served("video2.mp4"), Files.readAllBytes(new File(file.path).toPath()));

        // set it: the system's live wallpaper picker, and the service plays the file
        download.performClick();
        assertTrue(a.isFinishing());
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(LiveWallpaperService.class.getName(), picker.<ComponentName>getParcelableExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT).getClassName());
        // The service is built from the intent the activity started, and each later command gets
        // the next start id: 1, 2, 3.
        ServiceController<LiveWallpaperService> service = Robolectric.buildService(LiveWallpaperService.class,
                shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(DataSource.toDataSource(file.path), shadowOf(players.get(players.size() - 1)).getDataSource());
        assertEquals(0f, volume(), 0f); // muted until asked
        // muteAudio and lockAudio start a service intent from the application, which the test
        // hands to the running service. Unmuting gives volume 1, and locking brings it back to 0
        // even though audio stays unmuted.
        ServiceExtra.muteAudio(app, false);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1f, volume(), 0f);
        ServiceExtra.lockAudio(app, true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(0f, volume(), 0f);
        // the preview, then the home screen shown over it: the video moves there and plays on when the preview hides
        MediaPlayer player = players.get(players.size() - 1);
        // Both engines share one player: hiding the preview while home is shown keeps the player
        // playing on home's surface, and hiding the last shown engine pauses it.
        WallpaperService.Engine preview = service.get().onCreateEngine(), home = service.get().onCreateEngine();
        preview.onVisibilityChanged(true);
        home.onVisibilityChanged(true);
        preview.onVisibilityChanged(false);
        assertTrue(player.isPlaying());
        assertSame(home.getSurfaceHolder().getSurface(), surface(player));
        home.onVisibilityChanged(false);
        assertFalse(player.isPlaying());

        // a picture: download, then it becomes the system wallpaper
        download = open(scenery("w17"));
        a = (VideoInfoActivity) download.getContext();
        assertEquals(app.getString(R.string.download_pic), download.getText().toString());
        download.performClick();
        TextView picture = download;
        await(() -> picture.isEnabled());
        assertEquals(app.getString(R.string.setwallpaper_pic), download.getText().toString());
        download.performClick();
        WallpaperManager wallpaper = WallpaperManager.getInstance(app);
        // Setting the picture happens after the click returns, so wait for the shadow
        // WallpaperManager to hold a system bitmap.
        await(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertNotNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(a.isFinishing());
        // the result toast still shows once its page has finished
        await(() -> "设置成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    /** Rules: five waiting per queue, no item twice, videos first; an unfinished download resumes at its offset. */
    @Test
    public void queueLimitAndResume() throws Exception {
        Application app = StandIn.start();
        String base = StandIn.server().baseUrl();
        byte[] video = served("video3.mp4");
        Store store = StandIn.server().store();
        VideoInfo[] videos = new VideoInfo[7];
        ImageInfo image = new ImageInfo();
        image.url = base + "/files/picture1.jpg";
        // Holding the store's lock keeps the server from answering, so each queue call sees the
        // queue as the earlier calls left it. videos[0] starts, videos[1] to [5] fill the five
        // waiting places, and videos[6] is refused as full. Queuing videos[3] again is answered as
        // queued, and the picture goes to a queue of its own.
        synchronized (store) { // the server answers none till the queue is full
            for (int i = 0; i < videos.length; i++) {
                store.objects.put("q/" + i + ".mp4", video);
                videos[i] = new VideoInfo();
                videos[i].url = base + "/q/" + i + ".mp4";
            }
            assertEquals(FileDownload.DL_START, FileDownload.queue(videos[0]));
            for (int i = 1; i < 6; i++) {
                assertEquals(FileDownload.DL_QUEUE, FileDownload.queue(videos[i]));
            }
            assertEquals(FileDownload.DL_QFULL, FileDownload.queue(videos[6]));
            assertEquals(FileDownload.DL_QUEUE, FileDownload.queue(videos[3]));
            assertEquals(FileDownload.DL_QUEUE, FileDownload.queue(image)); // a queue of its own
        }
        await(() -> image.isAvailable() && image.timestamp > 0); // recorded, not only written
        assertTrue(image.isAvailable());
        for (int i = 0; i < 6; i++) {
            assertTrue(videos[i].isAvailable());
            // Videos run first, so no accepted video was recorded later than the picture.
            assertTrue(videos[i].timestamp <= image.timestamp);
        }
        // The refused seventh video never got a path.
        assertNull(videos[6].path);

        // a download cut off: 12000 bytes written, 10240 of them saved as done
        VideoInfo cut = new VideoInfo();
        cut.url = base + "/files/video3.mp4?id=w27";
        cut.size = video.length;
        cut.bytes = 10240;
        File dir = new File(app.getFilesDir(), "videos");
        cut.path = new File(dir, "cut.mp4").getPath();
        // The 1760 zero bytes after the saved offset make the final comparison fail unless the
        // resume writes from byte 10240 rather than from the file's end at 12000.
        try (FileOutputStream out = new FileOutputStream(cut.path)) {
            out.write(video, 0, 10240);
            out.write(new byte[1760]);
        }
        // The unfinished record goes into videos/video_info.json, which the next start reads.
        FileUtils.writeDataToFile(new File(dir, "video_info.json").getPath(), JsonUtils.toJson(cut));
        StandIn.start(); // the next start resumes it
        await(() -> {
            // Reloads cut's fields from the stored record on every round, so the wait sees the
            // resumed download's progress.
            VideoDLInfoDao.readInfo(cut);
            return cut.isAvailable();
        });
        assertTrue(cut.isAvailable());
        assertArrayEquals(video, Files.readAllBytes(new File(cut.path).toPath()));
    }

    /** An error answer is no download: neither a resume nor a fresh start is written or recorded as done. */
    @Test
    public void errorAnswerNotRecorded() throws Exception {
        Application app = StandIn.start();
        String base = StandIn.server().baseUrl();
        VideoInfo cut = new VideoInfo(); // half done, and the file has since gone from the server
        cut.url = base + "/files/gone.mp4";
        cut.size = 20000;
        cut.bytes = 10240;
        File dir = new File(app.getFilesDir(), "videos");
        cut.path = new File(dir, "gone.mp4").getPath();
        byte[] part = served("video3.mp4");
        // The file holds the whole of video3.mp4, not 10240 bytes; the check at the end only needs
        // these bytes to stay as they were.
        Files.write(new File(cut.path).toPath(), part);
        FileUtils.writeDataToFile(new File(dir, "video_info.json").getPath(), JsonUtils.toJson(cut));
        StandIn.start();
        VideoInfo fresh = new VideoInfo();
        fresh.url = base + "/files/missing.mp4";
        ImageInfo image = new ImageInfo(); // runs after both
        image.url = base + "/files/picture1.jpg";
        FileDownload.queue(fresh);
        FileDownload.queue(image);
        // Videos run before pictures, so the picture's saved record means both video downloads
        // have already been handled.
        await(() -> image.timestamp > 0); // recorded as done
        assertTrue(image.isAvailable());
        assertFalse(fresh.isAvailable());
        // Neither the resumed video nor the fresh one left a record, and the partial file was
        // neither cut short nor added to.
        assertTrue(VideoDLInfoDao.readVideoList(Long.MAX_VALUE, false).isEmpty());
        assertArrayEquals(part, Files.readAllBytes(new File(cut.path).toPath()));
    }

    /** Both players: a network video gives way off the caller's thread, a failed file plays again when asked, a hidden texture lets go of its surface. */
    @Test
    public void players() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        TextureView view = new TextureView(app);
        VideoTexturePlayer texture = new VideoTexturePlayer(view);
        String local = new File(app.getFilesDir(), "a.mp4").getPath();
        // Runs the same steps on VideoPlayer and on VideoTexturePlayer. A network URL is started,
        // then a local file, which must release the network player on another thread. After an
        // error on the file player, starting the same path creates a new player rather than
        // reusing the failed one.
        for (Consumer<String> start : Arrays.<Consumer<String>>asList(new VideoPlayer(app)::start, texture::start)) {
            start.accept("http://127.0.0.1/a.mp4");
            MediaPlayer network = players.get(players.size() - 1);
            start.accept(local);
            MediaPlayer file = players.get(players.size() - 1);
            await(() -> RecordingMediaPlayer.RELEASED.containsKey(network));
            assertNotSame(Thread.currentThread(), RecordingMediaPlayer.RELEASED.get(network));
            Screens.settle(100);
            shadowOf(file).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            start.accept(local);
            assertNotSame(file, players.get(players.size() - 1));
        }
        Screens.settle(100);
        // Feeds the texture view's listener a surface texture, and the newest player, the texture
        // player's file player, then shows on a valid surface. Destroying the texture releases
        // that surface; returning true tells TextureView to release the SurfaceTexture itself.
        SurfaceTexture st = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 100, 100);
        Surface shown = surface(players.get(players.size() - 1));
        assertTrue(shown.isValid());
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(st));
        assertFalse(shown.isValid());
    }

    /** A stream that tells less than its length as available, as a compressed asset does, is read whole. */
    @Test
    public void readsWholeStream() throws Exception {
        // GZIPInputStream.available() reports 1 until the end and 0 after, so a read sized by
        // available() would keep a single byte instead of the whole file.
        byte[] video = served("video3.mp4");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(video);
        }
        assertArrayEquals(video, FileUtils.readBytesFromStream(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray()))));
    }
}
