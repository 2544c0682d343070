/*
 * Runs MainActivity against a Parse server on localhost:1337, seeding the VideoWallpapers class
 * through the REST API with the master key. Each test resets the class, adds rows, then starts the
 * activity and drains the paused AsyncTask executor and the main looper, so the gallery is filled
 * before any assertion. The checks cover which rows are shown and in what order, what a tap hands
 * to the preview, More apps navigation and a refused query.
 */
package app.dordario;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import engine4k.bha.com.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The app's start against the local Parse back end that backend/backend.sh runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PausedExecutorService executor = new PausedExecutorService();

    /**
     * getResponseCode makes the request go out and waits for the answer, so the server has handled
     * each call before the test moves on; the status and body are ignored.
     */
    private static void callParse(String method, String path, String body) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "videowallpapers");
        // The master key lets these setup calls ignore the class permissions the second test
        // restricts.
        connection.setRequestProperty("X-Parse-Master-Key", "localMasterKey");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        connection.getResponseCode();
        connection.disconnect();
    }

    /**
     * Every row gets wallpaper_id 1 and category city; only name, which fills both URLs, and
     * is_visible differ.
     */
    private static void addWallpaper(String name, boolean visible) throws IOException {
        callParse("POST", "classes/VideoWallpapers", "{\"wallpaper_id\":1,\"category\":\"city\","
                + "\"preview_url\":\"http://localhost:1/" + name + ".jpg\",\"video_url\":\"http://localhost:1/"
                + name + ".mp4\",\"is_visible\":" + visible + "}");
    }

    @Before
    public void emptyTheWallpaperClass() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Purging rows, dropping the schema and re-creating the class keeps one test's rows and
        // permission change out of the next.
        callParse("DELETE", "purge/VideoWallpapers", null);
        callParse("DELETE", "schemas/VideoWallpapers", null);
        callParse("POST", "schemas/VideoWallpapers", "{\"className\":\"VideoWallpapers\"}");
    }

    /**
     * setup drives the activity through onCreate to resume; runAll then runs the query, and idle
     * delivers onPostExecute.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView gallery(MainActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsVisibleWallpapersNewestFirstAndOpensTheTappedOneAndMoreApps() throws IOException {
        addWallpaper("old", true);
        addWallpaper("hidden", false);
        // Rows go in as old, hidden, new. Only visible rows count and newest comes first, so the
        // grid should hold new at 0 and old at 1.
        addWallpaper("new", true);
        MainActivity activity = start();

        RecyclerView gallery = gallery(activity);
        assertEquals(2, gallery.getChildCount());
        GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
        assertEquals("http://localhost:1/new.jpg", adapter.getItem(0).previewUrl);
        assertEquals("http://localhost:1/old.jpg", adapter.getItem(1).previewUrl);

        View second = gallery.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        float x = second.getLeft() + 5;
        float y = second.getTop() + 5;
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and the up share one time, which makes a tap on position 1; idling then lets
        // the dialog transaction run.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
        Fragment preview = activity.getSupportFragmentManager().findFragmentByTag("preview");
        assertTrue(preview instanceof VideoWallpaperFragment);
        // Position 1 is "old", so its preview and video URLs should be the dialog's arguments.
        assertEquals("http://localhost:1/old.jpg", preview.getArguments().getString("preview_url"));
        assertEquals("http://localhost:1/old.mp4", preview.getArguments().getString("video_url"));

        shadowOf(activity).clickMenuItem(R.id.more_apps);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof AppLinkFragment);
        // Back pops the entry that addToBackStack recorded, which leaves no fragment in the
        // content container.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void aFailedQueryLeavesTheGalleryEmpty() throws IOException {
        addWallpaper("shown", true);
        // Only the master key may now find wallpapers, so the app's query fails.
        callParse("PUT", "schemas/VideoWallpapers", "{\"classLevelPermissions\":{\"find\":{}}}");
        MainActivity activity = start();
        // No adapter is set because onPostExecute skips a null list.
        assertNull(gallery(activity).getAdapter());
    }
}
