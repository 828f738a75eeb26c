/*
 * Hosts the app's screens in one container and keeps the download list that they show. On creation
 * it makes the adapter, registers a receiver for the download manager's ACTION_DOWNLOAD_EVENT
 * broadcasts, starts the download service with type 2 and shows the home screen. From then on the
 * receiver keeps the adapter's rows and the title in step with each event, while the other screens
 * switch through displayView and read downloadListAdapter and the static context directly.
 */
package com.multi.downloader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.multi.downloader.services.DownloadManager;
import com.multi.downloader.widgets.DownloadListAdapter;
import com.multi.downloader.widgets.ViewHolder;

import java.util.HashMap;

public class MainActivity extends Activity {

    /**
     * The running window; the fragments and the download list reach it through this.
     */
    public static Context context;

    /**
     * Created in onCreate before the receiver is registered; DownloadListFragment reads it from
     * here, so it is null until onCreate runs.
     */
    public DownloadListAdapter downloadListAdapter;

    /**
     * Turns the download manager's broadcasts into rows of the download list.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String url = intent.getStringExtra("url");
            // Looked up once for every event; it is null for a url that has no row yet, for
            // example an error for a url that never produced EVENT_ADDED.
            HashMap<Integer, String> row = findRow(url);
            switch (intent.getIntExtra("type", -1)) {
                case DownloadManager.EVENT_ADDED:
                    downloadListAdapter.addItem(url, intent.getStringExtra("file"),
                            intent.getBooleanExtra("is_paused", false));
                    change_count();
                    break;
                case DownloadManager.EVENT_PROCESS:
                    if (row != null) {
                        row.put(ViewHolder.KEY_SIZE, intent.getStringExtra("size"));
                        row.put(ViewHolder.KEY_SPEED, intent.getStringExtra("speed"));
                        row.put(ViewHolder.KEY_PROGRESS, intent.getStringExtra("percent"));
                        row.put(ViewHolder.KEY_IS_PAUSED, "false");
                        // Rows are found by their url tag, so only a view on screen is redrawn
                        // here, which spares a notifyDataSetChanged on every progress event; the
                        // map itself is changed in place inside the adapter's dataList.
                        View view = findViewById(R.id.container).findViewWithTag(url);
                        if (view != null) {
                            new ViewHolder(view).setData(row);
                        }
                    }
                    break;
                case DownloadManager.EVENT_COMPLETE:
                    downloadListAdapter.addcompleteItem(url, intent.getStringExtra("file"));
                    break;
                case DownloadManager.EVENT_DELETED:
                    downloadListAdapter.removeItem(url);
                    break;
                case DownloadManager.EVENT_ERROR:
                    Toast.makeText(c, intent.getStringExtra("error"), Toast.LENGTH_SHORT).show();
                    // fall through: a failed download waits for Continue
                case DownloadManager.EVENT_PAUSED:
                    // A malformed url is rejected before any EVENT_ADDED, so its error arrives
                    // with no row and only the toast shows.
                    if (row != null) {
                        row.put(ViewHolder.KEY_IS_PAUSED, "true");
                        downloadListAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that code reached during the rest of onCreate can already use the static
        // context.
        context = this;
        setContentView(R.layout.activity_main);
        downloadListAdapter = new DownloadListAdapter(this);
        // Registered before the service is started, so any events it sends back are received;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_EVENT),
                RECEIVER_NOT_EXPORTED);

        Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
        downloadService.setPackage("com.multi.downloader");
        downloadService.putExtra("type", 2);
        startService(downloadService);

        // After a recreation the fragment manager restores the shown screen itself, so only a
        // fresh start adds the home screen; first is true, which keeps it off the back stack.
        if (savedInstanceState == null) {
            displayView(1, true);
        }
        // Puts the adapter's current count in the title; EVENT_ADDED broadcasts update it later.
        change_count();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private HashMap<Integer, String> findRow(String url) {
        // Linear search by exact url in which the first match wins, so a url listed twice only
        // ever updates its first row.
        for (HashMap<Integer, String> row : downloadListAdapter.dataList) {
            if (row.get(ViewHolder.KEY_URL).equals(url)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Shows the screen at the position: 1 home, 2 browse, 3 new download, 4 my video, 5 download
     * manager, 6 settings. A screen opened from another one goes on the back stack, so that Back
     * returns; the first screen does not.
     */
    public void displayView(int position, boolean first) {
        Fragment fragment;
        switch (position) {
            case 2:
                fragment = new BrowseFragment();
                break;
            case 3:
                startActivity(new Intent(this, PopupActivity.class));
                return;
            case 4:
                fragment = new MyVideoFragment();
                break;
            case 5:
                fragment = new DownloadListFragment();
                break;
            case 6:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        // replace removes whatever fragment the container held; case 3 has already returned
        // because it opens an activity instead.
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (!first) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Shows in the title how many rows the download list holds.
     */
    public void change_count() {
        // For example, three rows give the app name followed by " (3)".
        setTitle(getString(R.string.app_name) + " (" + downloadListAdapter.getCount() + ")");
    }
}
