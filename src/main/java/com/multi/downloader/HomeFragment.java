/*
 * Home screen with five buttons that all share one listener, which maps each button id to a fixed
 * index and passes it to MainActivity.displayView with false as the second argument. The fragment
 * keeps no navigation state of its own. It reaches the activity through the static
 * MainActivity.context, cast to MainActivity, so that field must hold the running MainActivity
 * before any click arrives.
 */
package com.multi.downloader;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        rootView.findViewById(R.id.btn_download_manager).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.btn_new_download).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.btn_browse_download).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.btn_my_video).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.btn_home_settings).setOnClickListener(mClickListener);

        return rootView;
    }

    /**
     * Assigned when the fragment is constructed, so it already exists when onCreateView attaches
     * it to the buttons.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A view id not listed here falls through the switch and does nothing.
            switch (v.getId()){
                case R.id.btn_home_settings:
                    ((MainActivity) MainActivity.context).displayView(6,false);
                    break;
                case R.id.btn_browse_download:
                    ((MainActivity) MainActivity.context).displayView(2,false);
                    break;
                case R.id.btn_new_download:
                    ((MainActivity) MainActivity.context).displayView(3,false);
                    break;
                case R.id.btn_download_manager:
                    ((MainActivity) MainActivity.context).displayView(5,false);
                    break;
                case R.id.btn_my_video:
                    ((MainActivity) MainActivity.context).displayView(4,false);
                    break;
            }
        }
    };

}
