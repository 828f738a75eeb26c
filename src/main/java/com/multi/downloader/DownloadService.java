/*
 * Downloads one URL taken from the intent on the IntentService worker thread and streams it into a
 * file under a directory read from the default shared preferences. The file name comes from the
 * last URL path segment with any query cut off, and names without a listed video extension get
 * ".mp4" added. Progress percentages go to the ResultReceiver passed in the intent: once per chunk
 * when the server reports a length, and once more as 100 after the copy finishes. An IOException
 * is printed and ends the call, so no 100 message is sent in that case.
 */
package com.multi.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
    /**
     * Result code attached to every progress Bundle sent to the receiver.
     */
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToDownload = intent.getStringExtra("url");

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Falls back to a MultiDownloader folder on external storage when no directory preference
        // has been saved.
        String downloadDirectory = SP.getString("download_directory", Environment.getExternalStorageDirectory() + "/MultiDownloader");
        String file_name = "";

        if(urlToDownload != null){
            ResultReceiver receiver = intent.getParcelableExtra("receiver");

            try {
                URL url = new URL(urlToDownload);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                int lastIndex = urlToDownload.lastIndexOf("/");
                file_name = urlToDownload.substring( lastIndex + 1);

                lastIndex = file_name.indexOf("?");
                // The index must be above 0, so a segment that starts with "?" keeps its full
                // text.
                if(lastIndex > 0) {
                    file_name = file_name.substring( 0, lastIndex);
                }

                // The check is contains, not endsWith, so a name like "a.mp4.part" is kept
                // unchanged.
                if(!file_name.contains(".mp4") && !file_name.contains(".mov") && !file_name.contains(".3gp") && !file_name.contains(".avi") && !file_name.contains(".flv")){
                    if(file_name.contains(".")){
                        // Every dot is replaced so that the appended ".mp4" is the only extension.
                        file_name = file_name.replace(".","_");
                    }

                    file_name = file_name + ".mp4";
                }

                Log.e("test", file_name + " " + downloadDirectory);
                File folder = new File(downloadDirectory);
                if (!folder.exists()) {
                    // mkdir creates only the last directory level, and its result is ignored.
                    folder.mkdir();
                }

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(downloadDirectory + "/" + file_name);
                Log.e("test", downloadDirectory + "/" + file_name);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // getContentLength returns -1 when the length is unknown, and then no
                    // per-chunk progress is sent. total is a long, so total * 100 cannot overflow
                    // int arithmetic.
                    if (fileLength > 0) {
                        Bundle resultData = new Bundle();
                        // Example: 512000 of 1024000 bytes read gives 51200000 / 1024000 = 50.
                        resultData.putInt("progress" ,(int) (total * 100 / fileLength));
                        receiver.send(UPDATE_PROGRESS, resultData);
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // This is reached only when the loop ended without an exception, so the receiver sees
            // 100 even when the length was unknown.
            Bundle resultData = new Bundle();
            resultData.putInt("progress" ,100);
            receiver.send(UPDATE_PROGRESS, resultData);
        }
    }
}
