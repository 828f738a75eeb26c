package com.multi.downloader.services;

interface IDownloadService {
    void startManage();
    void addTask(String url);
    void pauseTask(String url);
    void deleteTask(String url);
    void continueTask(String url);
}
