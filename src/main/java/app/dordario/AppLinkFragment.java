/*
 * Shows a list of app links fetched from a remote JSON catalog, and opens the chosen entry in a
 * store or browser. onCreate builds an empty list and adapter and starts LoadAppsTask with a
 * progress dialog; pulling to refresh starts another task without one. Each task downloads on a
 * background thread, then on the main thread parses the text with AppListParser and, when the
 * result has entries, swaps in a new adapter over it. Item clicks read the adapter field, so it
 * must always be the adapter last passed to setListAdapter.
 */
package app.dordario;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import engine4k.bha.com.R;

import java.util.ArrayList;
import java.util.List;

public class AppLinkFragment extends ListFragment {

    private List<AppLinkItem> apps;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    AppLinkAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_appinfoitems, container, false);
        swipeRefresh = rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // No progress dialog on refresh, because the swipe spinner already shows
                    // activity; onPostExecute turns that spinner off.
                    new LoadAppsTask(false).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        AppLinkItem item = adapter.getItem(position);
        if (item != null) {
            String str_url = item.getPackageName();
            if (!str_url.startsWith("http")) {
                str_url = "market://details?id=" + str_url;
            }
            Uri uri = Uri.parse(str_url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ListView shows this empty view whenever the adapter has no items, as before the first
        // load finishes or when a load yields nothing.
        getListView().setEmptyView(rootView.findViewById(android.R.id.empty));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apps = new ArrayList<AppLinkItem>();

        adapter = new AppLinkAdapter(getActivity(),
                R.layout.lv_applink_item, apps);
        setListAdapter(adapter);
        try {
            new LoadAppsTask(true).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private boolean showProgress;

        public LoadAppsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return AppListParser.download(
                    "https://catalog.example/static/app_links_new.json",
                    "https://catalog.example/static/app_links_new.json");
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Stops the spinner for both kinds of task, including the first load, which never
            // started it.
            swipeRefresh.setRefreshing(false);

            try {
                // If parsing throws, the exception is dropped and apps keeps its previous list, so
                // the screen stays as it was.
                apps = AppListParser.parse(response, getContext());
            } catch (Exception e) {
            }

            // A null or empty result leaves the current adapter in place, so a failed refresh does
            // not blank the list.
            if (apps != null && apps.size() > 0) {
                adapter = new AppLinkAdapter(getActivity(),
                        R.layout.lv_applink_item, apps);
                setListAdapter(adapter);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load shows this dialog; it is cancelable, so the user can dismiss it
            // while the download carries on.
            if (showProgress) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Loading ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        }
    }
}
