package app.dordario;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and reads the app catalog: a JSON array of objects with name and package_name.
 */
public class AppListParser {

    /** Returns the body of url, else of fallbackUrl, or null when both fail. */
    public static String download(String url, String fallbackUrl) {
        // url is tried first. fallbackUrl is tried only after url fails at any step, even partway
        // through reading.
        for (String address : new String[]{url, fallbackUrl}) {
            try (InputStream input = new URL(address).openStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                // The bytes are collected whole before decoding, so a multibyte character split
                // across two reads stays intact.
                return output.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** Throws on a null or malformed response. */
    public static List<AppLinkItem> parse(String json, Context context) throws JSONException {
        // Valid JSON that is an object rather than an array also throws here.
        JSONArray array = new JSONArray(json);
        List<AppLinkItem> apps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject app = array.getJSONObject(i);
            // If any entry lacks name or package_name, the call throws and the whole list is lost,
            // not just that entry.
            apps.add(new AppLinkItem(app.getString("name"), app.getString("package_name")));
        }
        // "[]" gives an empty list.
        return apps;
    }
}
