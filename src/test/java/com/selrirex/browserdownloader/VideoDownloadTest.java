/*
 * Runs the video downloaders against a local HTTP server and checks the file each one writes, the
 * progress shown in its dialog, and what happens when it finishes. The HLS downloader joins
 * playlist segments, and the M4S one joins an init segment and segments from a JSON manifest. Each
 * test fills files with the paths to serve before run executes the task. record collects the
 * dialog's progress text, and notificationText reads the first posted notification.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloader;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderM3U8;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderM4S;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderProgressData;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    /**
     * Maps a request path to the body the test server sends; paths not in the map get 404.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Distinct progress texts in the order shown, filled by record.
     */
    private final List<String> counts = new ArrayList<>();
    private Application app;
    private Dialog dialog;
    private String folder;
    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dialog = new Dialog(app);
        dialog.setContentView(R.layout.dialog_video_download);
        // The downloaders write into this folder under the app cache.
        folder = new File(app.getCacheDir(), "videos").getPath();
        // Port 0 lets the system choose a free port, which is read back into host below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; otherwise the body's length is sent as
            // the content length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void hlsPlaylistBecomesOneFileAndRaisesTheCounter() throws Exception {
        // Three segment forms: a.ts relative to the playlist's folder, /hls/b.ts as an absolute
        // path on the same host, and a full URL to /c.ts. All three resolve to entries in files.
        files.put("/hls/list.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\na.ts\n#EXTINF:10,\n/hls/b.ts\n#EXTINF:10,\n"
                + host + "/c.ts\n#EXT-X-ENDLIST\n");
        files.put("/hls/a.ts", "AA");
        files.put("/hls/b.ts", "BBB");
        files.put("/c.ts", "C");
        int before = VideosUnit.readVUC(app);
        List<Integer> sent = new ArrayList<>();
        // Collects the count carried by each videos-count broadcast; -1 would mean the extra was
        // missing.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getIntExtra(VideosUnit.VU_VIDEOSCOUNT_KEY, -1));
            }
        }, new IntentFilter(VideoDownloader.VIDEOS_COUNT_ACTION));

        assertNull(run(new VideoDownloaderM3U8(app, dialog, folder, "v.ts") {
            @Override
            protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
                super.onProgressUpdate(progress);
                // Progress updates can repeat a count, so record keeps each one once.
                record();
            }
        }, host + "/hls/list.m3u8"));
        // Segments are joined in playlist order: AA + BBB + C.
        assertEquals("AABBBC", new String(Files.readAllBytes(new File(folder, "v.ts").toPath())));
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), counts);
        assertFalse(dialog.isShowing());
        assertEquals("Video downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals("Video downloaded", notificationText());
        // A finished download raises the stored count by one and broadcasts the new value exactly
        // once.
        assertEquals(before + 1, VideosUnit.readVUC(app));
        assertEquals(Arrays.asList(before + 1), sent);
    }

    @Test
    public void failingSegmentEndsWithItsStatus() throws Exception {
        // a.ts is not in files, so the server answers 404 and the download stops.
        files.put("/hls/list.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\na.ts\n#EXT-X-ENDLIST\n");
        String result = run(new VideoDownloaderM3U8(app, dialog, folder, "v.ts"), host + "/hls/list.m3u8");
        // The task's result is the error text, which also serves as the assertion message.
        assertTrue(result, result.startsWith("Server returned HTTP 404"));
        assertEquals("Video download failed: " + result, ShadowToast.getTextOfLatestToast());
        assertEquals("Video download failed", notificationText());
        // A failed download leaves the count at 0.
        assertEquals(0, VideosUnit.readVUC(app));
    }

    @Test
    public void jsonManifestBecomesInitThenSegmentsWithOneBasedProgress() throws Exception {
        // URLs resolve step by step: the manifest's base_url "v/" against /m/, then the video's
        // "hd/", so segments are fetched from /m/v/hd/. The init segment is carried inside the
        // manifest and is not fetched.
        files.put("/m/manifest.json", "{\"base_url\":\"v/\",\"video\":[{\"base_url\":\"hd/\",\"init_segment\":\"SU5JVA==\","
                + "\"segments\":[{\"url\":\"1.m4s\"},{\"url\":\"2.m4s\"}]}]}");
        files.put("/m/v/hd/1.m4s", "S1");
        files.put("/m/v/hd/2.m4s", "S2");
        assertNull(run(new VideoDownloaderM4S(app, dialog, folder, "v.mp4") {
            @Override
            protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
                super.onProgressUpdate(progress);
                record();
            }
        }, host + "/m/manifest.json"));
        assertEquals("INITS1S2", new String(Files.readAllBytes(new File(folder, "v.mp4").toPath())));
        // Progress counts from 1 up to the number of segments; the init segment is not counted.
        assertEquals(Arrays.asList("1/2", "2/2"), counts);
    }

    @Test
    public void manifestWithoutVideoReturnsTheJsonError() throws Exception {
        files.put("/m/manifest.json", "{\"base_url\":\"v/\"}");
        // Without a "video" array, the task returns the exception's text as its result.
        assertEquals("org.json.JSONException: No value for video",
                run(new VideoDownloaderM4S(app, dialog, folder, "v.mp4"), host + "/m/manifest.json"));
    }

    private String run(VideoDownloader task, String url) throws Exception {
        task.execute(url);
        // AsyncTask's completion is posted to the main looper, which runs only when idled. The
        // loop therefore idles it every 10 ms until the task is FINISHED or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; task.getStatus() != AsyncTask.Status.FINISHED
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        // Returns the task's result: null on success and the error text on failure, as the tests
        // show.
        return task.get(1, TimeUnit.SECONDS);
    }

    private void record() {
        String count = ((TextView) dialog.findViewById(R.id.totalProgressCount)).getText().toString();
        // Adds the text only when it differs from the last one, so "1/3" shown twice is recorded
        // once.
        if (counts.isEmpty() || !counts.get(counts.size() - 1).equals(count)) counts.add(count);
    }

    private String notificationText() {
        // The first posted notification is the download's; its body text is returned.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
