/*
 * Robolectric test of the download lists that VideoDLInfoDao and ImageDLInfoDao keep. Rows are
 * added with short pauses so their timestamps differ. They are read back by a cutoff time and a
 * paged flag: true gives at most ten rows, newest first, and false gives every row older than the
 * cutoff. Paging goes on by passing the last row's timestamp as the next cutoff.
 */
package com.calnotix.livewp.store;

import static org.junit.Assert.*;

import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.ImageInfo;
import com.calnotix.livewp.bean.VideoInfo;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadListsTest {

    /**
     * Builds a video whose url, id and sizes come from i (sizes are 100 + i) and stores it. The
     * url is what deleteInfo later takes.
     */
    private static VideoInfo video(int i) {
        VideoInfo v = new VideoInfo();
        v.url = "http://127.0.0.1/v" + i + ".mp4";
        v.id = "v" + i;
        v.size = v.bytes = 100 + i;
        VideoDLInfoDao.addInfo(v);
        return v;
    }

    /** Rule: the download lists run newest first, ten a page with the next page older than the last shown. */
    @Test
    public void lists() throws Exception {
        StandIn.start();
        for (int i = 0; i < 12; i++) {
            video(i);
            // Without the pause, rows could share a millisecond and their order would not be
            // fixed.
            Screens.settle(100); // apart in time
        }
        // The 1 ms margin makes sure rows stored in the current millisecond fall before the
        // cutoff.
        long now = System.currentTimeMillis() + 1;
        List<FeedInfo> page = VideoDLInfoDao.readVideoList(now, true);
        assertEquals(10, page.size());
        assertEquals("v11", page.get(0).id);
        // Twelve rows, newest first: the first page runs v11 down to v2, and v2's bytes are 100 +
        // 2 = 102.
        assertEquals("v2", page.get(9).id);
        assertEquals(0, page.get(9).type);
        assertEquals(102, page.get(9).video.bytes);
        // With v2's own timestamp as the cutoff, only older rows come back (v1, then v0), so v2 is
        // not shown twice.
        page = VideoDLInfoDao.readVideoList(page.get(9).video.timestamp, true);
        assertEquals(2, page.size());
        assertEquals("v0", page.get(1).id);
        assertEquals(12, VideoDLInfoDao.readVideoList(now, false).size());

        // the same file again is one row, now the newest; a deleted one is gone
        Screens.settle(100);
        video(3);
        // video(5) stores v5 again and then deletes it by url: 12 rows minus one leaves 11, with
        // the re-added v3 first.
        VideoDLInfoDao.deleteInfo(video(5).url);
        page = VideoDLInfoDao.readVideoList(System.currentTimeMillis() + 1, false);
        assertEquals(11, page.size());
        assertEquals("v3", page.get(0).id);

        for (int i = 0; i < 2; i++) {
            ImageInfo image = new ImageInfo();
            image.url = "http://127.0.0.1/p" + i + ".jpg";
            image.id = "p" + i;
            image.width = 180;
            ImageDLInfoDao.addInfo(image);
            Screens.settle(100);
        }
        page = ImageDLInfoDao.readImageList(System.currentTimeMillis() + 1, true);
        assertEquals(2, page.size());
        assertEquals("p1", page.get(0).id);
        // Images read back with type 1 and their width, where videos have type 0.
        assertEquals(1, page.get(0).type);
        assertEquals(180, page.get(0).image.width);
    }
}
