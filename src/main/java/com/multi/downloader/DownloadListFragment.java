/*
 * Shows the download rows in a ListView built in code, using the adapter that MainActivity owns
 * and feeds from download broadcasts, so rows change without this fragment doing anything. Its
 * menu offers clear_finished, which hands off to the adapter's removeItem2.
 */
package com.multi.downloader;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The download manager screen: the rows of MainActivity's download list.
 */
public class DownloadListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the menu methods below are never called for this fragment.
        setHasOptionsMenu(true);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(((MainActivity) getActivity()).downloadListAdapter);
        return listView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.download_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_finished) {
            ((MainActivity) getActivity()).downloadListAdapter.removeItem2();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
