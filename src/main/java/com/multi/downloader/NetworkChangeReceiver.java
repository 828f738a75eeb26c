/*
 * Handles connectivity broadcasts, but only when the "network" preference equals "wifi". In that
 * case it starts the download service with type 13 when Wi-Fi is connected, or type 12 when only
 * mobile data is connected. With the default "all" or any other value, the receiver only logs.
 */
package com.multi.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi  = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile  = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String network = sp.getString("network", "all");
        Log.d("Netowk Available ", "network : " + network);

        if (network.equals("wifi")) {
            Log.d("Netowk Available ", "network!!!!");
            // Wi-Fi is tested first, so when both networks are connected only the type 13 intent
            // is sent. The mobile info is null-checked because getNetworkInfo can return null for
            // a network type the device lacks.
            if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                Log.d("Netowk Available ", "Flag wifi");
                // The action string plus setPackage resolves the service inside this app. The two
                // branches differ only in the "type" extra.
                Intent i = new Intent("com.multi.downloader.services.IDownloadService");
                i.setPackage("com.multi.downloader");
                i.putExtra("type", 13);
                context.startService(i);
            }else if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                Log.d("Netowk Available ", "Flag mobile");
                Intent i = new Intent("com.multi.downloader.services.IDownloadService");
                i.setPackage("com.multi.downloader");
                i.putExtra("type", 12);
                context.startService(i);
            }
        }

    }
}
