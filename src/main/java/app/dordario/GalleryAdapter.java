/*
 * Binds a list of Wallpaper items to thumbnail cells in a RecyclerView, loading each previewUrl
 * with Glide, and turns touches on those cells into click and long-click callbacks. The adapter
 * keeps the list it is given and reads it on every bind, so changes to that list appear only after
 * the caller notifies the adapter. GalleryTouchListener is attached to the RecyclerView separately
 * and reports cell positions through OnItemClickListener.
 */
package app.dordario;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import engine4k.bha.com.R;

import java.util.List;

//  ===============================================================
//                        Gallery Adapter
//  ===============================================================
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ThumbnailHolder>{
    private Context context;
    private List<Wallpaper> items;

    public GalleryAdapter(Context context, List<Wallpaper> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Wallpaper getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        Wallpaper item = items.get(position);
        // thumbnail(0.5f) first shows a half-resolution version of the same image while the full
        // one loads; DiskCacheStrategy.ALL keeps both the source and the resized result on disk
        // for later binds.
        Glide.with(context)
                .load(item.previewUrl)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumbnail);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_thumbnail, parent, false);
        return new ThumbnailHolder(itemView);
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ThumbnailHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public static class GalleryTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private OnItemClickListener listener;

        public GalleryTouchListener(Context context, final RecyclerView recyclerView,
                                    final OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true marks the up event of a tap as handled, which makes
                    // gestureDetector.onTouchEvent return true in onInterceptTouchEvent and so
                    // fires onItemClick.
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses arrive through this callback, not through a return value, so
                    // the cell is found again from the press coordinates.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed only while a cell lies under the finger and a listener exists;
            // getChildAdapterPosition can report RecyclerView.NO_POSITION for a cell that is being
            // removed.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false leaves the events with the RecyclerView, so scrolling and flinging
            // keep working alongside the clicks.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }

}
