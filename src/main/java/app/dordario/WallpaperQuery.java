/*
 * Fetches the visible VideoWallpapers objects from Parse, newest first, and maps each to a
 * Wallpaper; find() blocks the calling thread.
 */
package app.dordario;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class WallpaperQuery {

    public static ArrayList<Wallpaper> loadWallpapers() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("VideoWallpapers");
        query.whereEqualTo("is_visible", true);
        query.orderByDescending("createdAt");
        // Stays null if the query throws ParseException, so callers get null on failure but an
        // empty list when no rows match.
        ArrayList<Wallpaper> data = null;

        try {
            List<ParseObject> objects = query.find();
            data = new ArrayList<>();

            for (ParseObject obj : objects) {
                data.add(new Wallpaper(obj.getObjectId(),
                        obj.getInt("wallpaper_id"),
                        obj.getString("category"),
                        obj.getString("preview_url"),
                        obj.getString("video_url")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }
}
