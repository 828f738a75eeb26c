/*
 * Network helpers: whether the active network reports itself connected, and a url's file name
 * taken from Util.getFileNameFromUrl2.
 */
package com.multi.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.multi.downloader.Util;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and so false.
        return info != null && info.isConnected();
    }

    public static String getFileNameFromUrl(String url) {
        return Util.getFileNameFromUrl2(url);
    }
}
