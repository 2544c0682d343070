/*
 * Checks GalleryTouchListener by sending raw touch events to a two-item grid laid out in a
 * Robolectric activity. The listener appends "tap" and "long" reports to reported in arrival
 * order. The final assertion compares the whole sequence, so any extra, missing or misordered
 * report fails the test.
 */
package app.dordario;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryAdapterTest {
    private final List<String> reported = new ArrayList<>();

    /**
     * Down time and event time are both now and metaState is 0; the tests control timing by
     * advancing the looper, not through these times.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void reportsTapsAndLongPressesOnChildrenOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        grid.setAdapter(new GalleryAdapter(activity, Arrays.asList(
                new Wallpaper("a", 1, "nature", "http://localhost:1/a.jpg", "http://localhost:1/a.mp4"),
                new Wallpaper("b", 2, "nature", "http://localhost:1/b.jpg", "http://localhost:1/b.mp4"))));
        grid.addOnItemTouchListener(new GalleryAdapter.GalleryTouchListener(activity, grid,
                new GalleryAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        reported.add("tap " + position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        reported.add("long " + position);
                    }
                }));
        activity.setContentView(grid);
        // Idling the main looper runs layout, so getChildAt and the child bounds are valid
        // afterwards.
        shadowOf(getMainLooper()).idle();

        View second = grid.getChildAt(1);
        // Five pixels inside the second child's top-left corner, so the touch falls on position 1.
        float x = second.getLeft() + 5;
        float y = second.getTop() + 5;
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        // A down followed at once by an up is a tap, expected as "tap 1".
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        // Advancing the looper clock past the long-press timeout while the finger is down lets a
        // long press be detected before the up arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        // Below the last row there is no child: neither a tap nor a long press is reported.
        float below = second.getBottom() + 50;
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, below));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, below));

        // Exactly one tap and one long press on position 1, in that order; the touch below the
        // grid adds nothing.
        assertEquals(Arrays.asList("tap 1", "long 1"), reported);
    }
}
