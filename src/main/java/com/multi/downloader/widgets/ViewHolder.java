/*
 * Binds one row of a download list to its widgets and fills them from a key-indexed string map,
 * from separate strings, or from a DownloadTask. The constructor looks up every widget once and
 * sets hasInited, and each other instance method does nothing until that flag is true, so a holder
 * built from a null view stays inert. Button visibility marks three row states: pause shown while
 * running, continue shown when paused, and play shown when complete. getItemDataMap builds the map
 * shape that setData(HashMap) reads.
 */
package com.multi.downloader.widgets;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.multi.downloader.R;
import com.multi.downloader.services.DownloadTask;
import com.multi.downloader.utils.NetworkUtils;

import java.util.HashMap;

public class ViewHolder {

    /**
     * 对应的数据信息在map里的键
     */
    // 下载地址
    public static final int KEY_URL = 0;
    // 下载状态
    public static final int KEY_STATUS = 1;
    // 下载大小信息
    public static final int KEY_SIZE = 2;
    // 下载速度信息
    public static final int KEY_SPEED = 3;
    // 下载进度
    public static final int KEY_PROGRESS = 4;
    // 下载是否已暂停
    public static final int KEY_IS_PAUSED = 5;
    // 下载文件名称
    public static final int KEY_FILENAME = 6;

    // 文件名称
    public TextView titleText;

    // 文件大小
    public TextView sizeText;

    // 下载速度
    public TextView speedText;

    // 进度条
    public ProgressBar progressBar;

    // 暂停按钮
    public Button pauseButton;

    // 删除按钮
    public Button deleteButton;

    // 开始/继续按钮
    public Button continueButton;

    // 播放按钮
    public Button playButton;

    // 收藏按钮
    public Button favoriteButton;

    // 书签按钮
    public Button bookmarkButton;


    // 标记是否已初始化
    private boolean hasInited = false;

    /**
     * 设置控件对应的布局组件
     * @param view 下载条目对应的view
     */
    public ViewHolder(View view) {
        // With a null view the widget fields stay null and hasInited stays false, so later calls
        // skip their updates instead of touching null widgets.
        if (view != null) {
            titleText = (TextView) view.findViewById(R.id.title);
            sizeText = (TextView) view.findViewById(R.id.size);
            speedText = (TextView) view.findViewById(R.id.speed);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            pauseButton = (Button) view.findViewById(R.id.btn_pause);
            deleteButton = (Button) view.findViewById(R.id.btn_delete);
            continueButton = (Button) view.findViewById(R.id.btn_continue);
            playButton = (Button) view.findViewById(R.id.btn_play);
            favoriteButton = (Button) view.findViewById(R.id.btn_favorite);
            bookmarkButton = (Button) view.findViewById(R.id.btn_bookmark);
            hasInited = true;
        }
    }

    /**
     * 设置数据信息填充
     * @param map
     */
    public void setData(HashMap<Integer, String> map) {
        if (hasInited) {
            // A KEY_FILENAME entry takes priority over the URL for the title, but getItemDataMap
            // never sets it, so maps from that factory fall back to KEY_URL.
            if (map.get(KEY_FILENAME) != null) {
                titleText.setText(NetworkUtils.getFileNameFromUrl(map.get(KEY_FILENAME)));
            } else {
                titleText.setText(NetworkUtils.getFileNameFromUrl(map.get(KEY_URL)));
            }

            sizeText.setText(map.get(KEY_SIZE));
            speedText.setText(map.get(KEY_SPEED));
            String progress = map.get(KEY_PROGRESS);
            // Null or empty progress shows 0; any other value must parse as an integer or parseInt
            // throws NumberFormatException.
            if (TextUtils.isEmpty(progress)) {
                progressBar.setProgress(0);
            } else {
                progressBar.setProgress(Integer.parseInt(progress));
            }

            // parseBoolean is true only for "true" in any case, so null or any other text counts
            // as not paused.
            boolean isPause = Boolean.parseBoolean(map.get(KEY_IS_PAUSED));

            if (isPause) {
                onPause();
            }

            // KEY_STATUS must be present in the map. Completion wins over the paused layout set
            // just above, and a paused row that is not complete keeps the onPause layout.
            if (map.get(KEY_STATUS).equals("complete") || map.get(KEY_STATUS).equals("Complete")) {
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else if (!isPause) {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The pref argument fills the KEY_SIZE slot.
     */
    public static HashMap<Integer, String> getItemDataMap(String url, String status, String pref, String speed, String progress, String isPause) {
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        map.put(KEY_URL, url);
        map.put(KEY_STATUS, status);
        map.put(KEY_SIZE, pref);
        map.put(KEY_SPEED, speed);
        map.put(KEY_PROGRESS, progress);
        map.put(KEY_IS_PAUSED, isPause);
        return map;
    }

    /**
     * Paused layout with only continue visible; delete, favorite and bookmark buttons are never
     * changed by this class.
     */
    public void onPause() {
        if (hasInited) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    public void onPlay() {
        if (hasInited) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates with isPause set to "false".
     */
    public void setData(String url, String status, String pref, String speed, String progress) {
        setData(url, status, pref, speed, progress, "false");
    }



    /**
     * Maps raw status codes to labels, e.g. "ing" gives "Downloading". Any other value comes back
     * with " a" appended, e.g. "error" gives "error a". status must be non-null.
     */
    public String getStatusString(String status) {
        if (status.equals("ready")) {
            return "Ready";
        } else if (status.equals("ing")) {
            return "Downloading";
        } else if (status.equals("complete")) {
            return "Complete";
        } else {
            return status + " a";
        }
    }

    public void setData(String url, String status, String pref, String speed, String progress, String isPause) {
        if (hasInited) {
            HashMap<Integer, String> map = getItemDataMap(url, status, pref, speed, progress, isPause);

            // Because the map comes from getItemDataMap, KEY_FILENAME is absent and the title
            // always comes from the URL here.
            if (map.get(KEY_FILENAME) != null) {
                titleText.setText(NetworkUtils.getFileNameFromUrl(map.get(KEY_FILENAME)));
            } else {
                titleText.setText(NetworkUtils.getFileNameFromUrl(map.get(KEY_URL)));
            }

            String newStatus = status;
            // Progress of exactly 100 forces the label to "Complete" whatever status was passed,
            // e.g. status "ing" with progress "100". The emptiness check short-circuits so
            // parseInt never sees empty text.
            if (!TextUtils.isEmpty(progress) && Integer.parseInt(map.get(KEY_PROGRESS)) == 100) {
                newStatus = "complete";
            }

            // The size line is the status label, a space, then pref.
            sizeText.setText(getStatusString(newStatus) + " " + pref);
            speedText.setText(speed);
            // Unlike setData(HashMap), this overload leaves button visibility unchanged.
            if (TextUtils.isEmpty(progress)) {
                progressBar.setProgress(0);
            } else {
                progressBar.setProgress(Integer.parseInt(map.get(KEY_PROGRESS)));
            }
        }
    }

    /**
     * 根据下载任务，填入进度条、文件名等信息
     * @param task 下载任务
     */
    public void bindTask(DownloadTask task) {
        if (hasInited) {
            titleText.setText(NetworkUtils.getFileNameFromUrl(task.getUrl()));
            // The size line reads as the task status, a space, the downloaded size, " / ", then
            // the total size.
            sizeText.setText(task.getStatusString() + ' ' + task.getDownloadSize() + " / " + task.getTotalSize());
            // The speed has "kbps" appended as its unit.
            speedText.setText(task.getDownloadSpeed() + "kbps");
            progressBar.setProgress((int) task.getDownloadPercent());

            // Only interrupted tasks switch the buttons, to the paused layout; otherwise the
            // current visibility is kept, since nothing here resets it.
            if (task.isInterrupt()) {
                onPause();
            }
        }
    }
}
