package app.dordario;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Fills one lv_applink_item row per app with the app's name.
 */
public class AppLinkAdapter extends ArrayAdapter<AppLinkItem> {

    /**
     * resource must be a layout that is a bare TextView, since ArrayAdapter fills it with each
     * item's toString().
     */
    public AppLinkAdapter(Context context, int resource, List<AppLinkItem> items) {
        super(context, resource, items);
    }
}
