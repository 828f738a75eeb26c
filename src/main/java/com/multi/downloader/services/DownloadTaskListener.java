package com.multi.downloader.services;

/**
 * 这个接口定义了一个DownloadTask监听器所需要提供的方法。
 * 
 */
public interface DownloadTaskListener {

    /**
     * 在下载任务之前调用，可以执行任务的初始化工作。
     * 
     * @param task
     *            当前下载任务。
     */
    public void preDownload(DownloadTask task);

    /**
     * 在下载过程中更新进度调用，可以用来做界面进度条的更新操作。
     * 
     * @param task
     *            当前下载任务。
     */
    public void updateProcess(DownloadTask task);

    /**
     * 在下载完成之后调用。
     * 
     * @param task
     *            当前下载任务。
     */
    public void finishDownload(DownloadTask task);

    /**
     * 在下载出错时调用。
     * 
     * @param task
     *            当前下载任务。
     * @param error
     *            下载出错的原因。
     */
    public void errorDownload(DownloadTask task, Throwable error);
}
