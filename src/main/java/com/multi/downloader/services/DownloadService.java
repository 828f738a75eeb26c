/*
 * Runs the download queue inside an Android service. onStart acts only on intents whose action
 * equals the IDownloadService class name, reads an integer "type" extra and sends the request to
 * the shared DownloadManager. Bound clients reach the same manager through the DownloadServiceImpl
 * stub. Added and deleted URLs are also written to or removed from a QueueDbAdapter table. A timer
 * started in onCreate checks the battery once a minute while downloads exist, and all tasks are
 * paused when the charge is below the "battery_management" preference.
 */
package com.multi.downloader.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.multi.downloader.QueueDbAdapter;
import com.multi.downloader.Util;
import com.multi.downloader.widgets.DownloadListAdapter;

import java.io.File;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This service is used for executing download tasks through
 * <code>DownloadManager</code>.
 */
public class DownloadService extends Service {

    /**
     * Created once in onCreate and shared by onStart, the binder stub, the timer task and the
     * battery receiver, so none of them may run before onCreate.
     */
    public DownloadManager mDownloadManager;
    /**
     * Each onStart case overwrites this with its own "url" extra, so the value only holds within a
     * single call.
     */
    String url;

    /**
     * A new adapter is made for each use, then opened and closed within the same case.
     */
    private QueueDbAdapter dbAdapter;
    private ListView downloadList;
    private int batteryPercent;
    private Timer mTimer;
    private TimerTask mTask;

    private DownloadListAdapter downloadListAdapter;


    /**
     * Registers for the sticky ACTION_BATTERY_CHANGED broadcast. The receiver unregisters itself
     * on its first delivery, so each call gives exactly one reading.
     */
    private void getBatteryPercentage() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // -1 marks an unreadable level. With the default pause level of 1, a -1 reading
                // also pauses every task.
                batteryPercent = -1;
                if (currentLevel >= 0 && scale > 0) {
                    // Integer division truncates the result: level 45 of scale 100 gives 45, and
                    // level 9 of scale 20 also gives 45.
                    batteryPercent = (currentLevel * 100) / scale;
                }


                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The preference is stored as a string, so it must hold a decimal number for
                // parseInt.
                int pauseLevel = Integer.parseInt(SP.getString("battery_management", "1"));
                // pause everything when the battery is below the configured level
                if (pauseLevel > batteryPercent) {
                    // The comparison is strict: with a pause level of 20, a reading of 15 pauses
                    // all tasks but a reading of 20 does not.
                    mDownloadManager.pauseAllTask();
                    Toast.makeText(context, "The battery is low.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh stub, but every stub forwards to the same manager.
        return new DownloadServiceImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = new DownloadManager(this);

        // Runs on the Timer's own background thread and only reads the battery while the manager
        // reports at least one download.
        mTask = new TimerTask() {
            @Override
            public void run() {
                // 테스크가 진행되는 곳
                if (mDownloadManager.downloadCount() > 0) {
                    getBatteryPercentage();
                }
            }
        };
        mTimer = new Timer();
        // The first check runs 60 s after creation, then every 60 s until onDestroy cancels the
        // timer.
        mTimer.schedule(mTask, 60000, 60000);//Timer 실행
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent, or one with any other action, is ignored.
        if (intent != null
                && IDownloadService.class.getName().equalsIgnoreCase(intent.getAction())) {

            // A missing extra gives -1, which matches no case, so nothing happens.
            int type = intent.getIntExtra("type", -1);

            String filename;

            switch (type) {

                case 1: // complete
                    url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {

                        Log.d("test", "test_complete"+url);
                    }
                    break;
                case 2: // start manage
                    // If the manager is already running, its existing tasks are broadcast again
                    // instead of starting a second time.
                    if(!mDownloadManager.isRunning()){
                        mDownloadManager.startManage();
                        Log.d("test", "mDownloadManager.startManage();1");
                    }else{
                        mDownloadManager.reBroadcastAddAllTask();
                        Log.d("test", "mDownloadManager.startManage();2");

                    }
                    break;
                case 3: // pause task
                    url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {
                        mDownloadManager.pauseTask(url);
                    }
                    break;
                case 4: // delete task
                    url = intent.getStringExtra("url");

                    if (!TextUtils.isEmpty(url)) {
                        mDownloadManager.deleteTask(url);

                        dbAdapter = new QueueDbAdapter(this);

                        try {
                            dbAdapter.open();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        dbAdapter.deleteNote(url);
                        dbAdapter.close();
                    }
                    break;

                case 5: // continue task
                    url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {
                            mDownloadManager.continueTask(url);
                        }
                    break;

                case 6: // add task

                    url = intent.getStringExtra("url");
                    // "filename2" is an optional custom name. When it is null, the file name is
                    // taken from the URL.
                    filename = intent.getStringExtra("filename2");
                    Log.e("test", "filename! : "+filename);

                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String overrideHandling = SP.getString("override_handling", "new_file");

                    // The default target folder is MultiDownloader under the external storage
                    // root.
                    String downloadDirectory = SP.getString("download_directory", Environment.getExternalStorageDirectory() + "/MultiDownloader");
                    Log.d("test", "downloadDirectory" + downloadDirectory);

                    String file_name = Util.getFileNameFromUrl(url);
                    File folder = new File(downloadDirectory);
                    File file;
                    if(filename == null){
                         file = new File(folder, file_name);
                    } else{
                         file = new File(folder, filename);
                    }
                    // Only the "false" setting blocks an existing file here, and the user just
                    // sees a toast with no task added. "new_file" and "override" are handled later
                    // by DownloadTask.
                    if (overrideHandling.equals("false")&&(file.exists())) {
                        Toast.makeText(getBaseContext(), "File existed.", Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // A URL that is empty or already queued in the manager is skipped, so
                        // repeated add intents create no duplicate tasks.
                        if (!TextUtils.isEmpty(url) && !mDownloadManager.hasTask(url)) {

                            if (filename == null) {
                                mDownloadManager.addTask(url);
                            } else {

                                Log.e("test", "file!! : " + file.getAbsolutePath());
                                mDownloadManager.addTask(url, "ready", filename, false);
                            }
                            // Checks the battery right away instead of waiting up to a minute for
                            // the timer.
                            getBatteryPercentage();

                            dbAdapter = new QueueDbAdapter(this);

                            try {
                                dbAdapter.open();
                                Cursor mCursor;
                                mCursor = dbAdapter.fetchNote(url);
                                mCursor.moveToFirst();
                                // A queue row is inserted only when fetchNote finds none, so
                                // adding the same URL again does not duplicate it.
                                if (mCursor.getCount() == 0) {
                                    dbAdapter.createNote(url, "url");
                                }
                                mCursor.close();
                                dbAdapter.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                case 7: // close
                    url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {
                        // The URL is not passed to close, but a non-empty "url" extra is still
                        // required.
                        mDownloadManager.close();
                    }
                    break;
                case 12: // pause all
                    Log.d("test","all pause ");
                    mDownloadManager.pauseAllTask();
                    break;
                case 13: // continue all
                    Log.d("test","all pause ");
                    mDownloadManager.continueAllTask();
                    break;
            }
        }
    }


    @Override
    public void onDestroy() {
        Log.i("test", "onDstory()");
        // Stops further battery checks once the service is destroyed.
        mTimer.cancel();//테스크 종료
        super.onDestroy();
    }

    /**
     * Each binder method forwards directly to the manager. Unlike onStart, it does no database
     * bookkeeping, duplicate check or battery check.
     */
    private class DownloadServiceImpl extends IDownloadService.Stub {

        @Override
        public void startManage() throws RemoteException {
            mDownloadManager.startManage();
        }

        @Override
        public void addTask(String url) throws RemoteException {
            mDownloadManager.addTask(url);
        }

        @Override
        public void pauseTask(String url) throws RemoteException {
            mDownloadManager.pauseTask(url);
        }

        @Override
        public void deleteTask(String url) throws RemoteException {
            mDownloadManager.deleteTask(url);
        }

        @Override
        public void continueTask(String url) throws RemoteException {
            mDownloadManager.continueTask(url);
        }
    }

}
