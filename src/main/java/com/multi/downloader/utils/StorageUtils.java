/*
 * Reports how many bytes this app may still write to the device's primary external storage volume.
 */
package com.multi.downloader.utils;

import android.os.Environment;

public class StorageUtils {

    /**
     * Free bytes on the external storage, where the download folder lies.
     */
    public static long getAvailableStorage() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
