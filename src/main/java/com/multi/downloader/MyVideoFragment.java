/*
 * Lists files under the download folder. The listing is kept in two lists in step: files holds the
 * File objects and adapter the names shown, so one row position indexes both. Taps, long presses
 * and the Paste item all act through these lists and through the static ClipBoard, and onVisible
 * rebuilds both, also from onPrepareOptionsMenu after the clipboard or a paste changes things.
 */
package com.multi.downloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.multi.downloader.preview.MimeTypes;
import com.multi.downloader.tasks.PasteTask;
import com.multi.downloader.utils.ClipBoard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The downloaded files: a folder listing that starts in the download folder, with ".." to go up.
 * A tap opens a folder or plays a file; a long press picks a file for Copy or Move, and Paste
 * puts it into the folder shown.
 */
public class MyVideoFragment extends UserVisibleHintFragment {

    private static final String UP = "..";

    /**
     * Starts at the download folder in onCreateView and changes only when a folder row is tapped,
     * the ".." row included.
     */
    private File currentDir;
    /**
     * Parallel to adapter: the File at position i is the one whose name is row i, so the two are
     * always cleared and filled together.
     */
    private final List<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Uses the same preference key and default as DownloadManager, so the listing opens where
        // downloads are saved.
        currentDir = new File(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("download_directory", Environment.getExternalStorageDirectory() + "/MultiDownloader"));
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                // The ".." row holds the parent File, so going up takes this branch as well.
                if (file.isDirectory()) {
                    currentDir = file;
                    onVisible();
                } else {
                    String mime = MimeTypes.getMimeType(file);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(file), mime != null ? mime : "*/*");
                    startActivity(i);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final File file = files.get(position);
                // Returning false leaves the long press unhandled, so folders never get Copy or
                // Move.
                if (file.isDirectory()) {
                    return false;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(file.getName())
                        .setItems(new CharSequence[]{getString(R.string.copy), getString(R.string.move)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the index of the picked item, 0 for Copy and 1
                                        // for Move, so only Move stores true; while a paste holds
                                        // the lock, the clipboard ignores the call.
                                        ClipBoard.put(which == 1, file.getPath());
                                        // Has the menu prepared again, so Paste becomes visible
                                        // now that the clipboard holds a path.
                                        getActivity().invalidateOptionsMenu();
                                    }
                                })
                        .show();
                return true;
            }
        });
        return listView;
    }

    /**
     * Lists the folder shown.
     */
    @Override
    protected void onVisible() {
        files.clear();
        adapter.clear();
        // The parent goes first, so row 0 goes up; at the file system root getParentFile is null
        // and no ".." row is added.
        File parent = currentDir.getParentFile();
        if (parent != null) {
            files.add(parent);
            adapter.add(UP);
        }
        // listFiles returns null when the folder cannot be read or is not a folder, which leaves
        // only the ".." row.
        File[] children = currentDir.listFiles();
        if (children != null) {
            // File order compares paths, which on Android is case-sensitive text order, with
            // folders and files mixed.
            Arrays.sort(children);
            for (File child : children) {
                files.add(child);
                // The trailing slash marks folders only in the shown name; files keeps the plain
                // File.
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
    }

    @Override
    protected void onInvisible() {
        // the listing is read again when the screen shows
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_video, menu);
    }

    /**
     * Paste shows while the clipboard holds files. PasteTask rebuilds the menu when it is done,
     * so the listing is read again here too.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.paste).setVisible(!ClipBoard.isEmpty());
        // Re-lists only while the fragment is resumed, when its view and adapter exist.
        if (isResumed()) {
            onVisible();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.paste) {
            // The target is the folder shown when Paste is tapped; its path is passed now, so
            // later navigation does not change where the files go.
            new PasteTask(getActivity(), currentDir.getPath()).execute(ClipBoard.getPaths());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
