/*
 * Checks VideoWallpaperFragment against an HTTP server on a free local port that serves two
 * videos: one whole and one whose connection breaks after the first bytes. open shows the dialog
 * and then runs the pending transaction, the queued AsyncTask work and the main looper in that
 * order, so the download has finished and its result is on screen when open returns. One test
 * follows a good download to the live wallpaper picker; the other checks that a broken one leaves
 * nothing behind.
 */
package app.dordario;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import engine4k.bha.com.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Preview and "Set as wallpaper" against a local HTTP server holding the video. */
@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperFragmentTest {
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Counts requests for clip.mp4 so the second open can prove nothing was downloaded again; it
     * is atomic because the handler runs on a server thread.
     */
    private final AtomicInteger videoRequests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startVideoServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system choose a free port, which open reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/videos/clip.mp4", exchange -> {
            videoRequests.incrementAndGet();
            byte[] body = "VIDEO".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The connection drops partway through the (chunked) video.
        server.createContext("/videos/cut.mp4", exchange -> {
            // A length of 0 tells HttpServer to send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("VIDEO".getBytes());
            exchange.getResponseBody().flush();
            // Throwing after the flush ends the exchange without the final chunk, so the client
            // gets five bytes and then a broken stream.
            throw new IOException("connection dropped");
        });
        server.start();
    }

    @After
    public void stopVideoServer() {
        server.stop(0);
    }

    private View open(FragmentActivity activity, String video) {
        String base = "http://localhost:" + server.getAddress().getPort();
        Bundle args = new Bundle();
        args.putString("preview_url", base + "/previews/clip.jpg");
        args.putString("video_url", base + "/videos/" + video);
        VideoWallpaperFragment fragment = VideoWallpaperFragment.newInstance();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), null);
        // executePendingTransactions makes the dialog's views exist before the queued download is
        // run.
        activity.getSupportFragmentManager().executePendingTransactions();
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return fragment.getView();
    }

    @Test
    public void downloadsOnceShowsTheButtonAndHandsTheVideoToTheService() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The download is expected in filesDir under the last segment of the video URL.
        File file = new File(activity.getFilesDir(), "clip.mp4");

        View view = open(activity, "clip.mp4");
        assertEquals("VIDEO", new String(Files.readAllBytes(file.toPath())));
        assertEquals(file.getPath(),
                shadowOf((VideoView) view.findViewById(R.id.videoview)).getVideoURIString());
        int requests = videoRequests.get();
        view = open(activity, "clip.mp4");
        // An unchanged count shows the second open reused the file already on disk.
        assertEquals(requests, videoRequests.get());
        View button = view.findViewById(R.id.btnSetWallpaper);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(file.getPath(), prefs.getString("selectedVideoPath", null));
        // "2" is the scaling mode VideoWallpaperService parses, so the two sides must agree on it.
        assertEquals("2", prefs.getString("pref_scaling_mode", null));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker names the service by its class name, which must match the service declared in
        // the manifest.
        assertEquals(new ComponentName(activity, "engine4k.bha.com.VideoWallpaperService"),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void aDroppedDownloadLeavesNoFileAndNoButton() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        View view = open(activity, "cut.mp4");
        // A broken download must not leave a partial file behind, or a later open could reuse it
        // as if it were complete.
        assertFalse(new File(activity.getFilesDir(), "cut.mp4").exists());
        assertEquals(View.GONE, view.findViewById(R.id.btnSetWallpaper).getVisibility());
        assertEquals("Video download failed", ShadowToast.getTextOfLatestToast());
    }
}
