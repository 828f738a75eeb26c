/*
 * Backs a download list with one string map per row. Each user action is sent to the download
 * service as an Intent that carries a numeric "type" extra and the row's url. Rows are added as
 * ready or complete, replaced by url when a download completes, and removed either by url or by
 * completed status. getView rebinds each row with a fresh ViewHolder and attaches a
 * DownloadBtnListener to each of its four buttons. Each change to the list calls
 * notifyDataSetChanged, and the remove and complete paths also call MainActivity's change_count.
 */
package com.multi.downloader.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.multi.downloader.MainActivity;
import com.multi.downloader.R;
import com.multi.downloader.preview.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each row is a map keyed by ViewHolder's KEY_ constants. KEY_URL holds the url that rows are
 * matched by, KEY_STATUS the status text and KEY_FILENAME the file name.
 */
public class DownloadListAdapter extends BaseAdapter {

    /**
     * getCount, getItem and getView read only this list.
     */
    public ArrayList<HashMap<Integer, String>> dataList;
    public ArrayList<HashMap<Integer, String>> datacompleteList;
    /**
     * Used to inflate rows, to start the download service and to open finished files.
     */
    private Context mContext;
    private ViewHolder mViewHolder;
    private String url;

    public DownloadListAdapter(Context c) {
        super();
        mContext = c;
        dataList = new ArrayList<HashMap<Integer, String>>();
        datacompleteList = new ArrayList<HashMap<Integer, String>>();
    }


    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when earlier rows are removed.
        return position;
    }

    public void addItem(String url, String fileName) {
        addItem(url, fileName, false);
    }

    /**
     * KEY_FILENAME is filled after the map is added. The list holds the same map object, so the row
     * has its file name before the refresh.
     */
    public void addItem(String url, String fileName, boolean isPaused) {
        //产生新的一行任务
        HashMap<Integer, String> hashMap = ViewHolder.getItemDataMap(url, "ready", "Ready"
                , null, null, "" + isPaused);
        dataList.add(hashMap);
        hashMap.put(ViewHolder.KEY_FILENAME, fileName);

        notifyDataSetChanged();
    }

    /**
     * Adds a row with the caller's status and progress "100". It sends no intent and does not
     * replace an existing row, so adding the same url twice gives two rows.
     */
    public void addItem(String url, String status, String fileName, boolean isPaused) {
        //产生新的一行任务
        HashMap<Integer, String> hashMap = ViewHolder.getItemDataMap(url, status, "Complete"
                , null, "100", "" + isPaused);
        dataList.add(hashMap);
        hashMap.put(ViewHolder.KEY_FILENAME, fileName);

        notifyDataSetChanged();
    }

    public void addcompleteItem(String url, String fileName) {
        addcompleteItem(url, fileName, false);
    }

    /**
     * Builds a completed row, sends type 1 with the url to the service, then puts this map in
     * place of every row whose url matches. If no row matches, the map is not added to the list at
     * all. For example, with rows [a, b] and url b, row 1 becomes the completed map and the count
     * stays 2.
     */
    public void addcompleteItem(String url, String fileName, boolean isPaused) {
        //产生新的一行任务
        HashMap<Integer, String> hashMap = ViewHolder.getItemDataMap(url, "Complete", "Complete"
                , null, "100", "" + isPaused);
        hashMap.put(ViewHolder.KEY_FILENAME, fileName);
        Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
        downloadService.setPackage("com.multi.downloader");
/**传递数据**/

        downloadService.putExtra("type", 1);
        downloadService.putExtra("url", url);
        mContext.startService(downloadService);

        notifyDataSetChanged();
        // set replaces in place, so indexes do not shift and no step-back is needed, unlike the
        // remove loops.
        for (int i = 0; i < dataList.size(); i++) {
            String tmp = dataList.get(i).get(ViewHolder.KEY_URL);

            if (tmp.equals(url)) {
                dataList.set(i, hashMap);
                notifyDataSetChanged();
            }

        }
        ((MainActivity) MainActivity.context).change_count();
    }

    /**
     * Removes every row whose url equals the given one. A row whose KEY_URL is null throws at
     * equals.
     */
    public void removeItem(String url) {
        // i-- after the removal makes the row that moved into slot i the next one checked. For
        // example, rows [x, x, y] with url x: index 0 is removed, i returns to 0, the second x is
        // removed, and y is kept.
        for (int i = 0; i < dataList.size(); i++) {
            String tmp = dataList.get(i).get(ViewHolder.KEY_URL);

            if (tmp.equals(url)) {

                dataList.remove(i--);

                notifyDataSetChanged();

            }

        }
        ((MainActivity) MainActivity.context).change_count();
    }

    /**
     * Removes rows whose status is "Complete" or "complete" and sends type 4 with each removed
     * url. The first pass steps back after each removal, and the second pass applies the same test
     * to the rows that remain.
     */
    public void removeItem2() {

        for (int i = 0; i < dataList.size(); i++) {


            String status = dataList.get(i).get(ViewHolder.KEY_STATUS);
            String url = dataList.get(i).get(ViewHolder.KEY_URL);

            // A row with a null status throws here.
            if (status.equals("Complete") || status.equals("complete")) {
                // The url was read before the removal, so the intent still carries it.
                dataList.remove(i--);

                Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
                downloadService.setPackage("com.multi.downloader");
/**传递数据**/
                downloadService.putExtra("type", 4);
                downloadService.putExtra("url", url);
                mContext.startService(downloadService);

                notifyDataSetChanged();
            }

        }



        for (int i = 0; i < dataList.size(); i++) {


            String status = dataList.get(i).get(ViewHolder.KEY_STATUS);
            String url = dataList.get(i).get(ViewHolder.KEY_URL);

            if (status.equals("Complete") || status.equals("complete")) {
                dataList.remove(i);

                Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
                downloadService.setPackage("com.multi.downloader");
/**传递数据**/
                downloadService.putExtra("type", 4);
                downloadService.putExtra("url", url);
                mContext.startService(downloadService);

                notifyDataSetChanged();
            }

        }


        ((MainActivity) MainActivity.context).change_count();
    }

    /**
     * Works like removeItem2 but matches only the exact text "Complete", so rows with "complete"
     * are kept.
     */
    public void removeItem3() {

        for (int i = 0; i < dataList.size(); i++) {


            String status = dataList.get(i).get(ViewHolder.KEY_STATUS);
            String url = dataList.get(i).get(ViewHolder.KEY_URL);

            if (status.equals("Complete")) {
                dataList.remove(i--);

                Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
                downloadService.setPackage("com.multi.downloader");
/**传递数据**/
                downloadService.putExtra("type", 4);
                downloadService.putExtra("url", url);
                mContext.startService(downloadService);

                notifyDataSetChanged();
            }

        }



        for (int i = 0; i < dataList.size(); i++) {


            String status = dataList.get(i).get(ViewHolder.KEY_STATUS);
            String url = dataList.get(i).get(ViewHolder.KEY_URL);

            if (status.equals("Complete")) {
                dataList.remove(i);

                Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
                downloadService.setPackage("com.multi.downloader");
/**传递数据**/
                downloadService.putExtra("type", 4);
                downloadService.putExtra("url", url);
                mContext.startService(downloadService);

                notifyDataSetChanged();
            }

        }


        ((MainActivity) MainActivity.context).change_count();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //LayoutInflater只加载布局，并不设置里面的内容，setData才真正的设置内容
        HashMap<Integer, String> data = dataList.get(position);
        // The url becomes the view's tag and the target of the pause, continue and delete buttons.
        String url = data.get(ViewHolder.KEY_URL);
        // The play button gets the file name from KEY_FILENAME; the other buttons get the url.
        String filename = data.get(ViewHolder.KEY_FILENAME);
        // A recycled row view is reused; a new one is inflated only when none is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.download_list_item, null);
        }
        //这句必须放置在convertView改变（重新赋值）之后
        convertView.setTag(url);

        // A new holder and new listeners are made on every bind, so a recycled view never keeps an
        // earlier row's url.
        ViewHolder viewHolder = new ViewHolder(convertView);
        viewHolder.setData(data);

        //设置各个子组件的监听器
        viewHolder.continueButton.setOnClickListener(
                new DownloadBtnListener(url, viewHolder));
        viewHolder.pauseButton.setOnClickListener(
                new DownloadBtnListener(url, viewHolder));
        viewHolder.deleteButton.setOnClickListener(
                new DownloadBtnListener(url, viewHolder));
        viewHolder.playButton.setOnClickListener(
                new DownloadBtnListener(filename, viewHolder));
        return convertView;

    }


    /**
     * One class serves all four buttons and chooses its action from the clicked view's id. The url
     * field holds the file name when the listener is attached to the play button.
     */
    private class DownloadBtnListener implements View.OnClickListener {

        private String url;
        private ViewHolder mViewHolder;

        public DownloadBtnListener(String url, ViewHolder viewHolder) {
            this.url = url;
            this.mViewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {

            Intent downloadService = new Intent("com.multi.downloader.services.IDownloadService");
            downloadService.setPackage("com.multi.downloader");


            // A click on any other id does nothing, and the prepared intent is not sent.
            switch(v.getId()){
                case R.id.btn_pause:
/**传递数据**/
                    downloadService.putExtra("type", 3);
                    downloadService.putExtra("url", url);
                    mContext.startService(downloadService);


                    // The buttons are switched at once rather than after the service replies; they
                    // stay this way until the row is bound again.
                    mViewHolder.continueButton.setVisibility(View.VISIBLE);
                    mViewHolder.pauseButton.setVisibility(View.GONE);
                    mViewHolder.playButton.setVisibility(View.GONE);
                    break;
                case R.id.btn_continue:

/**传递数据**/
                    downloadService.putExtra("type", 5);
                    downloadService.putExtra("url", url);
                    mContext.startService(downloadService);

                    //显示隐藏的组件
                    mViewHolder.continueButton.setVisibility(View.GONE);
                    mViewHolder.pauseButton.setVisibility(View.VISIBLE);
                    mViewHolder.playButton.setVisibility(View.GONE);
                    break;
                case R.id.btn_play:
                    Log.e("test", "play url : " + url);

                    // The stored value is used directly as a file path.
                    File mfile = new File(url);

                    String mime = MimeTypes.getMimeType(mfile);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    if (mime != null) {
                        i.setDataAndType(Uri.fromFile(mfile), mime);
                    } else {
                        i.setDataAndType(Uri.fromFile(mfile), "*/*");
                    }
                    mContext.startActivity(i);
                    break;
                case R.id.btn_delete:
/**传递数据**/
                    downloadService.putExtra("type", 4);
                    downloadService.putExtra("url", url);
                    mContext.startService(downloadService);

                    // The row is removed right after the service request, which removes every row
                    // with this url and updates the count.
                    removeItem(url);
                    break;

            }



        }
    }
}
