/*
 * Holds every DownloadTask in mTasks and moves each one through add, pause, continue, delete and
 * finish, always finding the task by its url. Tasks run on AsyncTask's thread pool and report back
 * through the DownloadTaskListener methods, and each report becomes an ACTION_DOWNLOAD_EVENT
 * broadcast. An AsyncTask runs only once, so a paused task is not resumed: it is swapped in mTasks
 * for a fresh task on the same url and file. running decides whether added and swapped tasks start
 * at once or wait for startManage.
 */
package com.multi.downloader.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the download tasks of the service, runs them and broadcasts what they do to the window
 * (action ACTION_DOWNLOAD_EVENT, extras "type" and "url"). A task that is paused, or that failed,
 * has its interrupt flag set until continueTask replaces it by a new task for the same file.
 */
public class DownloadManager implements DownloadTaskListener {

    public static final String ACTION_DOWNLOAD_EVENT = "com.multi.downloader.DOWNLOAD_EVENT";

    // values of the "type" extra
    public static final int EVENT_ADDED = 1;     // "file", "is_paused"
    public static final int EVENT_PROCESS = 2;   // "size", "speed", "percent"
    public static final int EVENT_COMPLETE = 3;  // "file"
    public static final int EVENT_PAUSED = 4;
    public static final int EVENT_DELETED = 5;
    public static final int EVENT_ERROR = 6;     // "error"

    private final Context mContext;
    // read by the service's timer thread too
    private final List<DownloadTask> mTasks = new CopyOnWriteArrayList<DownloadTask>();
    // paused tasks whose copy loop had not stopped yet when they were continued
    private final List<DownloadTask> mContinueWhenStopped = new CopyOnWriteArrayList<DownloadTask>();
    /**
     * False until startManage runs and again after close; while it is false, added or restarted
     * tasks are listed but not run.
     */
    private boolean running = false;

    public DownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Starts the tasks that were added before the manager ran; later tasks start when added.
     */
    public void startManage() {
        running = true;
        for (DownloadTask task : mTasks) {
            // Only tasks that never started are run, because executeOnExecutor on an AsyncTask
            // that has already started throws IllegalStateException.
            if (task.getStatus() == AsyncTask.Status.PENDING && !task.isInterrupt()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void addTask(String url) {
        try {
            // No filename is given here; a malformed url produces only EVENT_ERROR, with no
            // EVENT_ADDED before it.
            addTask(new DownloadTask(mContext, url, getDownloadDirectory(), this), false);
        } catch (MalformedURLException e) {
            sendError(url, e);
        }
    }

    public void addTask(String url, String status, String filename, boolean isPaused) {
        try {
            DownloadTask task = new DownloadTask(mContext, url, filename, getDownloadDirectory(), this);
            task.setStatus(status);
            addTask(task, isPaused);
        } catch (MalformedURLException e) {
            sendError(url, e);
        }
    }

    private void addTask(DownloadTask task, boolean isPaused) {
        mTasks.add(task);
        // onCancelled runs before sendAdded, so the broadcast already carries is_paused as true.
        if (isPaused) {
            task.onCancelled();
        }
        sendAdded(task);
        // While the manager is not running, the task stays PENDING until startManage starts it.
        if (running && !isPaused) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public boolean hasTask(String url) {
        return findTask(url) != null;
    }

    private DownloadTask findTask(String url) {
        for (DownloadTask task : mTasks) {
            // Urls are compared exactly, and the first task with the url wins.
            if (task.getUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    private static boolean isFinished(DownloadTask task) {
        // A task whose work ended after a pause or an error is FINISHED as well, so the interrupt
        // flag must also be clear for a real completion.
        return task.getStatus() == AsyncTask.Status.FINISHED && !task.isInterrupt();
    }

    public void pauseTask(String url) {
        DownloadTask task = findTask(url);
        // Tasks that are already paused, failed or complete are skipped, so a second pause sends
        // no second EVENT_PAUSED.
        if (task != null && !task.isInterrupt() && !isFinished(task)) {
            task.onCancelled();
            mContext.sendBroadcast(event(EVENT_PAUSED, task.getUrl()));
        }
    }

    public void continueTask(String url) {
        DownloadTask task = findTask(url);
        // Only paused or failed tasks are continued; an unknown url or an active task is ignored.
        if (task == null || !task.isInterrupt()) {
            return;
        }
        // RUNNING means the old copy loop has not ended and may still write the temp file, so the
        // new task waits until errorDownload reports that the old one stopped.
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            mContinueWhenStopped.add(task);
        } else {
            restart(task);
        }
    }

    /**
     * A new task for the same url and file; it resumes from the temp file with a Range header.
     */
    private void restart(DownloadTask task) {
        try {
            DownloadTask next = new DownloadTask(mContext, task.getUrl(), task.getFilename(),
                    getDownloadDirectory(), this);
            // The new task takes the old one's place, so the list order is kept and findTask finds
            // it by the same url.
            mTasks.set(mTasks.indexOf(task), next);
            if (running) {
                next.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (MalformedURLException e) {
            sendError(task.getUrl(), e);
        }
    }

    public void deleteTask(String url) {
        DownloadTask task = findTask(url);
        if (task != null) {
            task.onCancelled();
            mTasks.remove(task);
            mContinueWhenStopped.remove(task);
            // Removing the partial data means a later download of the same url starts from zero
            // instead of resuming.
            new File(task.getFilename() + DownloadTask.TEMP_SUFFIX).delete();
            mContext.sendBroadcast(event(EVENT_DELETED, task.getUrl()));
        }
    }

    public void pauseAllTask() {
        for (DownloadTask task : mTasks) {
            pauseTask(task.getUrl());
        }
    }

    public void continueAllTask() {
        for (DownloadTask task : mTasks) {
            // Continuing swaps entries in mTasks while this loop runs; the CopyOnWriteArrayList
            // iterator keeps its snapshot, so each url is visited once and no
            // ConcurrentModificationException is thrown.
            continueTask(task.getUrl());
        }
    }

    /**
     * The number of tasks that are downloading or waiting to.
     */
    public int downloadCount() {
        int count = 0;
        for (DownloadTask task : mTasks) {
            // Paused and failed tasks carry the interrupt flag and are not counted, while PENDING
            // tasks that wait for startManage are counted.
            if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isInterrupt()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Tells a new window of every task, so that it can list them all.
     */
    public void reBroadcastAddAllTask() {
        for (DownloadTask task : mTasks) {
            sendAdded(task);
            // EVENT_ADDED comes first, so the window has a row to mark; running tasks get no
            // further event here, because their next progress fills the row.
            if (isFinished(task)) {
                mContext.sendBroadcast(event(EVENT_COMPLETE, task.getUrl())
                        .putExtra("file", task.getFilename()));
            } else if (task.isInterrupt()) {
                mContext.sendBroadcast(event(EVENT_PAUSED, task.getUrl()));
            }
        }
    }

    /**
     * Stops every task; the manager runs again after startManage.
     */
    public void close() {
        // The tasks stay in mTasks with the interrupt flag set, so startManage skips them and they
        // stay paused until they are continued.
        for (DownloadTask task : mTasks) {
            task.onCancelled();
        }
        running = false;
    }

    @Override
    public void preDownload(DownloadTask task) {
        updateProcess(task);
    }

    /**
     * A paused task reports no more progress: its copy loop may still write its last buffer.
     */
    @Override
    public void updateProcess(DownloadTask task) {
        if (task.isInterrupt()) {
            return;
        }
        // All three extras are strings because MainActivity stores them directly in the row map.
        mContext.sendBroadcast(event(EVENT_PROCESS, task.getUrl())
                .putExtra("size", task.getStatusString() + " "
                        + Formatter.formatFileSize(mContext, task.getDownloadSize()) + " / "
                        + Formatter.formatFileSize(mContext, task.getTotalSize()))
                .putExtra("speed", task.getDownloadSpeed() + "kbps")
                .putExtra("percent", String.valueOf(task.getDownloadPercent())));
    }

    @Override
    public void finishDownload(DownloadTask task) {
        mContext.sendBroadcast(event(EVENT_COMPLETE, task.getUrl()).putExtra("file", task.getFilename()));
    }

    /**
     * Also called when a paused task's copy loop has stopped, with no error; a failed task is
     * left paused, so that Continue tries it again.
     */
    @Override
    public void errorDownload(DownloadTask task, Throwable error) {
        // A null error on an interrupted task is the normal end of a pause or delete, not a
        // failure; a restart follows only for a continue that was queued.
        if (error == null && task.isInterrupt()) {
            if (mContinueWhenStopped.remove(task)) {
                restart(task);
            }
            return;
        }
        // Setting the interrupt flag makes the failed task continuable and stops its further
        // progress events.
        task.onCancelled();
        sendError(task.getUrl(), error);
    }

    private void sendAdded(DownloadTask task) {
        mContext.sendBroadcast(event(EVENT_ADDED, task.getUrl())
                .putExtra("file", task.getFilename())
                .putExtra("is_paused", task.isInterrupt()));
    }

    private void sendError(String url, Throwable error) {
        mContext.sendBroadcast(event(EVENT_ERROR, url)
                .putExtra("error", error == null ? "Download failed." : error.getMessage()));
    }

    private Intent event(int type, String url) {
        Intent intent = new Intent(ACTION_DOWNLOAD_EVENT);
        // Limiting the broadcast to this package keeps it inside the app, which suits the receiver
        // registered as not exported.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        return intent;
    }

    private String getDownloadDirectory() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read for each new task, so a changed setting also applies to later tasks, restarts
        // included.
        return sp.getString("download_directory",
                Environment.getExternalStorageDirectory() + "/MultiDownloader");
    }
}
