package app.dordario;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import engine4k.bha.com.R;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The "More apps" job against a local HTTPS server answering for the catalog host. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkFragmentTest {
    private static final String URL = "https://catalog.example/static/app_links_new.json";

    /**
     * Queues AsyncTask work without running it, which lets each test choose when a load completes.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpsServer server;
    private String catalog = "[{\"name\":\"Clock\",\"package_name\":\"com.example.clock\"},"
            + "{\"name\":\"Site\",\"package_name\":\"https://example.org/site\"}]";

    @Before
    public void startCatalogServer() throws Exception {
        // Without this override, tasks would not go through executor and runTasks could not
        // control them.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The key store is read from the file that javax.net.ssl.trustStore names. The certificate
        // the server presents therefore comes from the store the client's default SSL setup
        // trusts.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 443 is used because URL names no port, and https defaults to 443.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // catalog is read when the request arrives, not when the handler is created, so later
        // assignments in a test take effect.
        server.createContext("/static/app_links_new.json", exchange -> {
            byte[] body = catalog.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopCatalogServer() {
        server.stop(0);
    }

    /**
     * runAll runs the queued background work, and idling the main looper then delivers
     * onPostExecute; the assertions need both.
     */
    private void runTasks() {
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listsTheCatalogOpensTappedAppsAndReloadsOnSwipe() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppLinkFragment fragment = new AppLinkFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        runTasks();

        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Clock", row.getText().toString());
        list.performItemClick(row, 0, 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.clock", store.getDataString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("https://example.org/site", shadowOf(activity).getNextStartedActivity().getDataString());

        // A swipe reloads; a bad answer keeps what is shown, a good one replaces it.
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeContainer);
        // The refresh listener the fragment registered is read out of SwipeRefreshLayout's
        // mListener field and called directly, instead of simulating a drag.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        catalog = "not json";
        refresh.onRefresh();
        runTasks();
        // After "not json" the list still shows two rows, so a failed reload keeps the old
        // catalog.
        assertEquals(2, fragment.getListView().getAdapter().getCount());
        catalog = "[{\"name\":\"Only\",\"package_name\":\"com.example.only\"}]";
        refresh.onRefresh();
        runTasks();
        assertEquals(1, fragment.getListView().getAdapter().getCount());
    }

    @Test
    public void downloadFallsBackToTheSecondAddressAndGivesNullWhenBothFail() {
        // Connecting to port 1 fails, so download moves on to the second address, which serves
        // catalog.
        String dead = "https://catalog.example:1/static/app_links_new.json";
        assertEquals(catalog, AppListParser.download(dead, URL));
        assertNull(AppListParser.download(dead, dead));
    }

    @Test
    public void parseReadsAnEmptyCatalogAndRejectsBadInput() throws Exception {
        assertTrue(AppListParser.parse("[]", null).isEmpty());
        // A JSON object instead of an array is rejected with JSONException.
        assertThrows(JSONException.class, () -> AppListParser.parse("{\"name\":\"x\"}", null));
        // For null only some Exception is required, not a specific type.
        assertThrows(Exception.class, () -> AppListParser.parse(null, null));
    }
}
