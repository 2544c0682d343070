/*
 * Builds a two-column grid of wallpapers loaded off the main thread and routes touches on it to a
 * preview dialog. onCreate sets up Parse once per process, attaches the touch listener and starts
 * LoadWallpapersTask. The task's list becomes the GalleryAdapter that onItemClick later reads by
 * position. The options menu puts the app-links fragment into the content area, and Back takes it
 * off again.
 */
package app.dordario;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.Parse;

import engine4k.bha.com.R;

import java.util.ArrayList;

/**
 * The app's start: the wallpaper gallery from the Parse back end; a thumbnail opens its preview,
 * the menu opens the "More apps" list.
 */
public class MainActivity extends FragmentActivity implements GalleryAdapter.OnItemClickListener {
    // Parse may be initialised only once per process, not again when the activity is recreated.
    private static boolean parseInitialized;

    private RecyclerView gallery;
    /**
     * Stays null until LoadWallpapersTask posts a non-null list; onItemClick reads wallpapers from
     * it by the position the touch listener reports.
     */
    private GalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!parseInitialized) {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_application_id))
                    .server(getString(R.string.parse_server_url))
                    .build());
            parseInitialized = true;
        }
        gallery = new RecyclerView(this);
        gallery.setLayoutManager(new GridLayoutManager(this, 2));
        // The activity is passed twice: once as context and once as the listener that gets tap and
        // long-press callbacks.
        gallery.addOnItemTouchListener(new GalleryAdapter.GalleryTouchListener(this, gallery, this));
        // The grid is the whole content view, which is why MainActivityTest finds it as the first
        // child of android.R.id.content.
        setContentView(gallery);
        // onPostExecute runs later on the main thread and reads gallery, which is assigned above,
        // before the task starts.
        new LoadWallpapersTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.more_apps) {
            // addToBackStack lets Back undo this transaction, after which no fragment sits in
            // android.R.id.content, as MainActivityTest checks.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppLinkFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        Wallpaper wallpaper = adapter.getItem(position);
        Bundle args = new Bundle();
        // These argument keys are the ones VideoWallpaperFragmentTest passes when it opens the
        // dialog itself.
        args.putString("preview_url", wallpaper.previewUrl);
        args.putString("video_url", wallpaper.videoUrl);
        VideoWallpaperFragment fragment = VideoWallpaperFragment.newInstance();
        fragment.setArguments(args);
        // MainActivityTest finds the dialog by the tag "preview".
        fragment.show(getSupportFragmentManager(), "preview");
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long press opens the same preview as a tap.
        onItemClick(view, position);
    }

    private class LoadWallpapersTask extends AsyncTask<Void, Void, ArrayList<Wallpaper>> {

        @Override
        protected ArrayList<Wallpaper> doInBackground(Void... params) {
            // Runs on the AsyncTask executor, not the main thread, so the query does not block the
            // UI.
            return WallpaperQuery.loadWallpapers();
        }

        @Override
        protected void onPostExecute(ArrayList<Wallpaper> wallpapers) {
            // A failed query gives null and leaves the grid empty.
            if (wallpapers != null) {
                adapter = new GalleryAdapter(MainActivity.this, wallpapers);
                gallery.setAdapter(adapter);
            }
        }
    }
}
