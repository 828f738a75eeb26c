/*
 * Downloads one URL over HTTP into a temporary ".download" file and renames it to the final file
 * only when the transfer succeeds. The constructors pick the file names. Under the "new_file"
 * preference, if the target exists they search for an unused numbered name. doInBackground calls
 * download(), which checks the network, sends a GET, resumes with a Range header when a temp file
 * exists, checks free storage and streams the body through copy() into
 * ProgressReportingRandomAccessFile. Every write there publishes progress, which onProgressUpdate
 * turns into size, percent, speed and status for the DownloadTaskListener, and onPostExecute
 * reports finish or error.
 */
package com.multi.downloader.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.multi.downloader.Util;
import com.multi.downloader.error.FileAlreadyExistException;
import com.multi.downloader.error.NoMemoryException;
import com.multi.downloader.http.AndroidHttpClient;
import com.multi.downloader.utils.NetworkUtils;
import com.multi.downloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * An asynchronous task for downloading file from a http server. In order to use
 * this task, you should prepare some parameters, like download URL, output path
 * and the listener.
 */
public class DownloadTask extends AsyncTask<Void, Long, Long> {

    private static final boolean DEBUG = true;

    static final String TEMP_SUFFIX = ".download";

    private static final int BUFFER_SIZE = 8192; // 8K

    /**
     * 30000 ms: the time networkSpeed may stay at zero inside copy before the download fails with
     * a timeout.
     */
    public static final int TIME_OUT = 1000 * 30;

    private static final String TAG = "DownloadTask";

    /**
     * Used only to derive the URL's last path segment. The string url is what is actually
     * requested, and it may carry an extra query parameter.
     */
    private URL URL;

    private String url;

    private String path;

    private long totalSize;

    /**
     * The number of bytes already in the temp file when resuming. It is added to downloadSize so
     * that size and percent refer to the whole file.
     */
    private long previousFileSize;

    /**
     * Bytes written during this run only, as counted by ProgressReportingRandomAccessFile.
     */
    private long downloadSize;

    private long downloadPercent;

    private long networkSpeed;

    /**
     * Set in onPreExecute. totalTime and networkSpeed are measured from it, so connection setup
     * counts toward the elapsed time.
     */
    private long previousTime;

    private long totalTime;

    private DownloadTaskListener listener;

    private Throwable error = null;

    /**
     * Volatile because onCancelled sets it on the main thread while the copy loop reads it on the
     * background thread.
     */
    private volatile boolean interrupt = false;

    private File file;

    private File tempFile;

    // ready / ing / complete
    private String status;

    private Context context;

    // 파일 이름 2
    private String filename;

    /**
     * HTTP客户端。
     */
    private AndroidHttpClient client;

    /**
     * 下载请求。
     */
    private HttpGet httpGet;

    /**
     * 请求响应。
     */
    private HttpResponse response;

    /**
     * 输出流。
     */
    private RandomAccessFile outputStream;

    /**
     * @param url  要下载的文件的url。
     * @param path 文件的输出路径。
     * @throws MalformedURLException 如果url不合法。
     */
    public DownloadTask(Context context, String url, String path, DownloadTaskListener listener) throws MalformedURLException {
        // 다운로드 받는폴더 확인
        String downloadDirectory = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_directory", Environment.getExternalStorageDirectory()+"/"+"MultiDownloader");
        // The file is named from the URL and placed under path. The download_directory folder is
        // only created if missing, not used for the file.
        String file_name = Util.getFileNameFromUrl(url);

        Log.e("test", file_name);
        File folder = new File(downloadDirectory);
        if(!folder.exists()) {
            // mkdir creates only the last folder level, so the parent must already exist.
            folder.mkdir();
        }
        Log.e("test", downloadDirectory+"/"+file_name);

        this.url = url;
        this.path = path;
        this.URL = new URL(url);
        this.listener = listener;
        // The last segment of URL.getFile(), which still includes any query string. It is used
        // only to build renamed files.
        String fileName = new File(this.URL.getFile()).getName();
        this.file = new File(path, file_name);


        this.status = "ready";
        this.tempFile = new File(path, file_name + TEMP_SUFFIX);

        this.context = context;


        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String overrideHandling = SP.getString("override_handling", "new_file");
        // Under "new_file", an existing target makes the loop look for the smallest i from 1 where
        // name_i.ext does not exist yet.
        if (overrideHandling.equals("new_file")) {
            if (fileName != null && file.exists()) {
                int i = 1;
                while (true) {
                    // Cuts the query off, for example "a.zip?x=1" becomes "a.zip". A "?" at index
                    // 0 is left as it is.
                    int lastIndex = fileName.indexOf("?");

                    if (lastIndex > 0) {
                        fileName = fileName.substring(0, lastIndex);
                    }

                    lastIndex = fileName.lastIndexOf(".");// 뒤에서 부터


                    String extension = "";
                    String fileName_text = "";
                    String new_fileName = "";


                    // With no dot, "mp4" is used as the extension: "video" becomes "video_1.mp4".
                    if (lastIndex < 0) {
                        lastIndex = fileName.length();
                        fileName_text = fileName.substring(0, lastIndex);

                        extension = "mp4";

                        new_fileName = fileName_text + "_" + i + "." + extension;

                    } else {
                        fileName_text = fileName.substring(0, lastIndex);

                        extension = fileName.substring(lastIndex + 1);

                        // An "action" extension also becomes "mp4", and dots in the base name
                        // become underscores: "watch.action" gives "watch_1.mp4", and "a.b.zip"
                        // gives "a_b_1.zip".
                        if (extension.equalsIgnoreCase("action")) {
                            extension = "mp4";
                        }

                        fileName_text = fileName_text.replace(".", "_");

                        new_fileName = fileName_text + "_" + i + "." + extension;
                    }

                    File new_file = new File(path, new_fileName);
                    if (new_file.exists()) {
                        // The loop ends only when it reaches a name that does not exist, so it
                        // tries i = 1, 2, 3 and so on.
                        i += 1;
                    } else {
                        this.file = new_file;
                        this.tempFile = new File(path, new_fileName + TEMP_SUFFIX);
                        this.filename = new_fileName;

                        // Appends i followed by the current time in seconds as parameter i. For
                        // example, i 2 at 5000 s turns "x?y=1" into "x?y=1&i=25000".
                        this.url = url + (url.contains("?") ? "&i=" : "?i=") + i + System.currentTimeMillis() / 1000;
                        break;

                    }

                }

            }
        }
    }


    /**
     * Takes an explicit file name. A name containing "/" is reduced by Util.getFileNameFromUrl2,
     * and in that case the renaming search below is skipped.
     */
    public DownloadTask(Context context, String url, String file_name, String path, DownloadTaskListener listener) throws MalformedURLException {
        // 다운로드 받는폴더 확인
        String downloadDirectory = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_directory", Environment.getExternalStorageDirectory()+"/"+"MultiDownloader");


        Log.e("test", file_name);
        File folder = new File(downloadDirectory);
        if(!folder.exists()) {
            folder.mkdir();
        }
        Log.e("test", downloadDirectory+"/"+file_name);
        // 경로를 제외한 파일이름만 추출하는 작업
        int fileIndex = file_name.lastIndexOf("/"); // 뒤에서 부터

        if (fileIndex >= 0){
            file_name = Util.getFileNameFromUrl2(file_name);
        }


        this.url = url;
        this.path = path;
        this.URL = new URL(url);
        this.listener = listener;
        String fileName = new File(this.URL.getFile()).getName();

        // 파일 경로를 제외한 이름으로 저장
        this.file = new File(path, file_name);

        this.status = "ready";
        this.tempFile = new File(path, file_name + TEMP_SUFFIX);

        this.context = context;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String overrideHandling = SP.getString("override_handling", "new_file");
        if (overrideHandling.equals("new_file")) {
            // The search runs only when the given name had no "/", and it builds new names from
            // the URL's last segment, not from file_name.
            if (fileName != null && fileIndex < 0 && file.exists()) {
                int i = 1;
                while (true) {
                    int lastIndex = fileName.indexOf("?");

                    if (lastIndex > 0) {
                        fileName = fileName.substring(0, lastIndex);
                    }

                    lastIndex = fileName.lastIndexOf(".");// 뒤에서 부터


                    String extension = "";
                    String fileName_text = "";
                    String new_fileName = "";


                    if (lastIndex < 0) {
                        lastIndex = fileName.length();
                        fileName_text = fileName.substring(0, lastIndex);

                        extension = "mp4";

                        new_fileName = fileName_text + "_" + i + "." + extension;

                    } else {
                        // Unlike the first constructor, dots are kept and "action" is not mapped:
                        // "a.b.zip" gives "a.b_1.zip".
                        fileName_text = fileName.substring(0, lastIndex);

                        extension = fileName.substring(lastIndex + 1);

                        new_fileName = fileName_text + "_" + i + "." + extension;
                    }

                    File new_file = new File(path, new_fileName);
                    if (new_file.exists()) {
                        i += 1;
                    } else {
                        this.file = new_file;
                        this.tempFile = new File(path, new_fileName + TEMP_SUFFIX);
                        this.filename = new_fileName;

                        this.url = url + (url.contains("?") ? "&i=" : "?i=") + i + System.currentTimeMillis() / 1000;
                        break;

                    }

                }

            }
        }
    }



    public DownloadTask(Context context, String url, String path) throws MalformedURLException {
        // With a null listener no callbacks are made, and progress is only visible through the
        // getters.
        this(context, url, path, null);
    }

    public String getUrl() {
        return url;
    }


    public void setStatus(String status) {
        this.status = status;

    }
    // 파일 이름 2
    public void setFilename(String filename) {
        this.filename = filename;
    }


    /**
     * 테스크의 상태를 가져옴 .
     */
    public String getStatusString() {
        // Any other status is returned with " a" appended: "pause" becomes "pause a".
        return status.equals("ready") ? "Ready"
                : status.equals("ing") ? "Downloading"
                : status.equals("complete") ? "Complete" : status + " a";
    }

    public String getStatus2() {
        return status;
    }

    // 파일 이름 2
    public String getFilename2() {
        // Set only by the renaming search or by setFilename, otherwise null. getFilename gives the
        // absolute final path instead.
        return filename;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /**
     * 获取当前进度百分比。
     *
     * @return 进度百分比。
     */
    public long getDownloadPercent() {
        return downloadPercent;
    }

    /**
     * 获取当前已经下载的文件大小。
     *
     * @return 当前已经下载的文件大小。
     */
    public long getDownloadSize() {
        // Counts the resumed bytes too: 300 already in the temp file plus 200 downloaded now
        // returns 500.
        return downloadSize + previousFileSize;
    }

    /**
     * 获取要下载的文件的大小。
     *
     * @return 要下载的文件的大小。
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * 获取要下载的文件的绝对路径。
     *
     * @return 要下载的文件的绝对路径。
     */
    public String getFilename() {
        return file.getAbsolutePath();
    }

    /**
     * 获取当前下载速度，bytes/millisecond。
     *
     * @return 当前下载速度。
     */
    public long getDownloadSpeed() {
        return networkSpeed;
    }

    /**
     * 获取总共花费的时间。
     *
     * @return 总共花费的时间。
     */
    public long getTotalTime() {
        return totalTime;
    }

    /**
     * 获取注册到DownloadTask中的listener。
     *
     * @return 注册到DownloadTask中的listener。
     */
    public DownloadTaskListener getListener() {
        return listener;
    }

    @Override
    protected void onPreExecute() {
        previousTime = System.currentTimeMillis();
        if (listener != null) {
            listener.preDownload(this);
        }
    }

    /**
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Long doInBackground(Void... params) {
        // Stays -1 when any caught exception occurs. The cause is kept in error for onPostExecute.
        long result = -1;
        try {

            result = download();
        } catch (NetworkErrorException e) {
            error = e;

        } catch (FileAlreadyExistException e) {
            error = e;

        } catch (NoMemoryException e){
            error = e;
        } catch (IllegalArgumentException e) {
            error = e;

        } catch (IOException e) {
            error = e;

        } finally {
            // copy closes the client and sets it to null, so this branch only closes a client left
            // open by a failure before copy.
            if (client != null) {
                client.close();
            }

        }

        return result;
    }

    /**
     * <br>updating：已下载的文件大小</br>
     * <br>preparing：0，文件大小</br>
     *
     * @see AsyncTask#onProgressUpdate(Object[])
     */
    @Override
    protected void onProgressUpdate(Long... progress) {

        // The two-value publish from download sets the total size. A total of -1 (no content
        // length) reports an error to the listener straight away.
        if (progress.length > 1) { // update the total length.
            this.totalSize = progress[1];
            if (this.totalSize == -1 && listener != null) {
                listener.errorDownload(this, error);
            }
        } else {
            totalTime = System.currentTimeMillis() - previousTime;
            this.downloadSize = progress[0];
            // Example: with 300 resumed bytes, 200 new bytes and a total of 1000, percent is 50
            // and speed is 200 divided by the elapsed milliseconds. A value of 100 or more sets
            // status to "complete".
            this.downloadPercent = (downloadSize + previousFileSize)
                    * 100 / totalSize;
            this.networkSpeed = downloadSize / totalTime;

            // 다운로드 퍼센트가 100이상이면 complete
             if(downloadPercent/100 >= 1){
                     status = "complete";

            } else{
                status = "ing";
            }

            if (listener != null) {
                listener.updateProcess(this);
            }
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        // The task counts as failed if no byte count came back, the task was cancelled, or an
        // exception was recorded.
        if (result == -1 || interrupt || error != null) {

            if (error != null) {
                Log.v(TAG, "Download failed." + error.getMessage());
            }

            if (listener != null) {
                listener.errorDownload(this, error);
            }

        } else {
            // The temp file takes the final name only on success, so a failed run leaves the
            // ".download" file to resume from.
            tempFile.renameTo(file);
            if (listener != null) {
                listener.finishDownload(this);
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Makes the copy loop stop before its next read.
        interrupt = true;
    }

    /**
     * 做下载操作。
     *
     * @throws NetworkErrorException 网络异常。
     * @throws IOException           SD卡异常。
     */
    private long download() throws NetworkErrorException, IOException,
            FileAlreadyExistException, NoMemoryException {

        Log.v(TAG, "totalSize: " + totalSize);
        // 1. check network.
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            throw new NetworkErrorException("Network blocked.");
        }

        client = AndroidHttpClient.newInstance("DownloadTask");
        httpGet = new HttpGet(url);
        Log.e("test", "url validation : "+url);
        if (!URLUtil.isValidUrl(url)) {
            Log.e("test", "url validation : false"+url);
        }else{Log.e("test", "url validation : ok"+url);}

        response = client.execute(httpGet);
        // The entity reports -1 when the server sends no length. That value then flows into the
        // size checks below.
        totalSize = response.getEntity().getContentLength();



        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String overrideHandling = SP.getString("override_handling", "new_file");
        // "override" deletes an existing final file, so the same-size check below cannot skip the
        // download.
        if (overrideHandling.equals("override")) {
            if (file.exists())//file 있으면 지우기
                file.delete();
        }


        // 2. check if output file already exists.
        if (file.exists() && totalSize == file.length()) {
            Log.v(null, "Output file already exists. Skipping download.");
            throw new FileAlreadyExistException("Output file already exists. Skipping download.");
        }

        // 3. check if need continue download.
        if (tempFile.exists()) {
            // Resumes from the temp length. The first response is dropped by closing its client,
            // and the request is sent again with the Range header. totalSize keeps the full length
            // from the first response.
            httpGet.addHeader("Range", "bytes=" + tempFile.length() + "-");
            previousFileSize = tempFile.length();
            client.close();
            client = AndroidHttpClient.newInstance("DownloadTask");
            response = client.execute(httpGet);
            Log.v(TAG, "File is not complete, download now.");
            Log.v(TAG, "File length:" + tempFile.length() + " totalSize:"
                    + totalSize);
            // Any code other than 206 Partial Content means the whole file is coming, so the temp
            // file is deleted and counting restarts at 0.
            if (response.getStatusLine().getStatusCode() != 206) { // the whole file came again
                previousFileSize = 0;
                tempFile.delete();
            }
        }

        // 4. check memory
        long storage = StorageUtils.getAvailableStorage();
        Log.i(null, "storage:" + storage + " totalSize:" + totalSize);

        // Example: a total of 1000 with 300 already in the temp file needs 700 bytes free.
        if ((this.totalSize - tempFile.length()) > storage) {
            throw new NoMemoryException("SD card no memory.");
        }

        // 5. start downloading file.

        outputStream = new ProgressReportingRandomAccessFile(tempFile, "rw");
        Log.e("test", "tempFile : "+tempFile);

        // Publishes 0 and the total before any data, so totalSize is set on the UI thread before
        // percentages are computed.
        publishProgress(0L, totalSize);

        final InputStream input = response.getEntity().getContent();

        long byteCopied = copy(input, outputStream);

        // Example: 300 resumed plus 700 copied matches a total of 1000. A mismatch with a known
        // size and no cancellation is treated as incomplete.
        if ((previousFileSize + byteCopied) != totalSize && totalSize != -1
                && !interrupt) {
            throw new IOException("Download incomplete: " + byteCopied
                    + " != " + totalSize);
        }

        Log.v(TAG, "Download completed successfully.");
        return byteCopied;
    }

    public long copy(final InputStream input, final RandomAccessFile out)
            throws IOException, NetworkErrorException {
        // Returns -1 for a null stream, which onPostExecute treats as failure.
        if (input == null || out == null) {
            return -1;
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);

        Log.v(TAG, "length" + out.length());

        long count = 0;
        int n = 0;
        long errorBlockTimePreviousTime = -1, expireTime = 0;

        try {
            // Seeks to the end so resumed bytes follow the existing ones. After a non-206 reply
            // the temp file was deleted, so this starts at 0.
            out.seek(out.length());
            while (!interrupt) {

                n = in.read(buffer, 0, BUFFER_SIZE);
                if (n == -1) {
                    break;
                }

                out.write(buffer, 0, n);
                count += n;

                // The network is rechecked after every buffer.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    throw new NetworkErrorException("Network blocked.");
                }

                // networkSpeed is updated on the UI thread. The first zero reading starts a clock,
                // and 30 s of zero readings throws ConnectTimeoutException, an IOException. Any
                // nonzero reading resets the clock.
                if (networkSpeed == 0) {
                    if (errorBlockTimePreviousTime > 0) {
                        expireTime = System.currentTimeMillis()
                                - errorBlockTimePreviousTime;
                        if (expireTime > TIME_OUT) {
                            throw new ConnectTimeoutException(
                                    "connection time out.");
                        }
                    } else {
                        errorBlockTimePreviousTime = System.currentTimeMillis();
                    }
                } else {
                    errorBlockTimePreviousTime = -1;
                }
            }
        } finally {

            // Closes the client and sets it to null, so doInBackground does not close it again.
            // The streams are closed even when the loop throws.
            client.close();
            client = null;
            out.close();
            in.close();
            input.close();
        }

        return count;
    }

    /**
     * Links file writes to AsyncTask progress. Its counter covers only this run, and
     * onProgressUpdate adds previousFileSize.
     */
    private final class ProgressReportingRandomAccessFile extends
            RandomAccessFile {

        private long progress = 0;

        public ProgressReportingRandomAccessFile(File file, String mode)
                throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count)
                throws IOException {
            super.write(buffer, offset, count);
            progress += count;
            // Publishes after each write, at most once per 8 KB buffer, with the running total for
            // this run.
            publishProgress(progress);
        }
    }

}
