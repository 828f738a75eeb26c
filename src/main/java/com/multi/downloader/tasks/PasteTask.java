/*
 * Pastes the clipboard's files into one directory on a background thread, moving or copying them
 * according to ClipBoard.isMove(). onPreExecute shows a cancellable progress dialog, and
 * cancelling it asks the task to stop. doInBackground locks the clipboard, handles each path and
 * folds every result into one success flag, then requests a media scan of the directory. Both
 * onPostExecute and onCancelled go through finish, which dismisses the dialog, shows a result
 * toast, and unlocks and clears the clipboard. The activity is held weakly, so the task does not
 * keep a finished activity reachable.
 */
package com.multi.downloader.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.multi.downloader.R;
import com.multi.downloader.utils.ClipBoard;
import com.multi.downloader.utils.SimpleUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PasteTask extends AsyncTask<String, Void, List<String>> {
    /**
     * Each phase reads this again and skips its UI work when the activity has been collected.
     */
    private final WeakReference<Activity> activity;
    /**
     * Every path is pasted into this directory, and the same directory is scanned afterwards.
     */
    private final String location;
    private ProgressDialog dialog;
    /**
     * Written in doInBackground and read in finish to choose between the success and failure
     * toasts.
     */
    private boolean success = false;

    public PasteTask(Activity activity, String currentDir) {
        this.activity = new WeakReference<Activity>(activity);
        this.location = currentDir;
    }

    @Override
    protected void onPreExecute() {
        final Activity activity = this.activity.get();
        if (activity != null) {
            dialog = new ProgressDialog(activity);
            if (ClipBoard.isMove()) {
                dialog.setMessage(activity.getString(R.string.moving));
            } else {
                dialog.setMessage(activity.getString(R.string.copying));
            }
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // cancel(false) does not interrupt a copy that is running. The loop stops at
                    // its next check, and onCancelled runs instead of onPostExecute.
                    cancel(false);
                }
            });
            // The dialog is not shown on an activity whose window is already closing.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    @Override
    protected List<String> doInBackground(String... files) {
        final List<String> failedOps = new ArrayList<String>();
        final Activity activity = this.activity.get();
        // The lock is held for the whole paste and released only in finish, so both completion
        // paths must reach finish.
        ClipBoard.lock();
        // With no paths given, nothing is pasted and success stays false, so the failure toast is
        // shown; it is also shown when any path fails or the paste is cancelled.
        success = files.length > 0;
        for (String file : files) {
            // Cancellation is checked before each path, so a path that has already started is
            // completed.
            if (isCancelled()) {
                success = false;
                break;
            }
            if (ClipBoard.isMove()) {
                // &= evaluates both sides, so every later path is still attempted after a failure.
                // For example, results true, false, true leave success false.
                success &= SimpleUtils.moveToDirectory(file, location);
            } else {
                success &= SimpleUtils.copyToDirectory(file, location);
            }

        }
        // The scan covers every entry in the directory, not only the pasted ones. It is skipped
        // when the directory cannot be read.
        if (new File(location).canRead()) {
            SimpleUtils.requestMediaScanner(activity, new File(location).listFiles());
        }
        return failedOps;
    }

    @Override
    protected void onPostExecute(final List<String> failedOps) {
        super.onPostExecute(failedOps);
        // Completion and cancellation both end in finish, so the dialog and the clipboard are
        // released either way.
        finish(failedOps);
    }

    @Override
    protected void onCancelled(final List<String> failedOps) {
        super.onCancelled(failedOps);
        finish(failedOps);
    }

    private void finish(final List<String> failedOps) {
        if (dialog != null) {
            dialog.dismiss();
        }
        final Activity activity = this.activity.get();

        // The activity may already be gone; still release the clipboard
        if (activity == null) {
            ClipBoard.unlock();
            ClipBoard.clear();
            return;
        }

        // isMove is read here, before the clipboard is cleared further down.
        if (ClipBoard.isMove()) {
            if (success) {
                Toast.makeText(activity, activity.getString(R.string.movesuccsess), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.movefail), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (success) {
                Toast.makeText(activity, activity.getString(R.string.copysuccsess), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.copyfail), Toast.LENGTH_SHORT).show();
            }
        }

        ClipBoard.unlock();
        ClipBoard.clear();
        // Asks the activity to rebuild its options menu now that the clipboard has been cleared.
        activity.invalidateOptionsMenu();

        if (!failedOps.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.cantopenfile), Toast.LENGTH_SHORT).show();
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }
}
